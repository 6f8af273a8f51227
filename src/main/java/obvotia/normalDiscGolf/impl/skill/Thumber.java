/*
 * A Skill subtype that only forwards its starting and maximum level.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Release control of the thumber stance. */
public class Thumber extends Skill {
    public Thumber(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
