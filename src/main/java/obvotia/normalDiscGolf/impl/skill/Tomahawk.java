/*
 * Adds nothing of its own; both levels go straight to Skill's constructor.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Release control of the tomahawk stance. */
public class Tomahawk extends Skill {
    public Tomahawk(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
