/*
 * Holds a level and XP through Skill alone, with nothing overridden or added.
 */
package obvotia.normalDiscGolf.impl.skill;

/** S-curve shots; kept in the profile, not used by any stance. */
public class SCurve extends Skill {
    public SCurve(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
