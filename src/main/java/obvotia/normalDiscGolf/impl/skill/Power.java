/*
 * Forwards the starting and maximum level to Skill; progress rules are inherited unchanged.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Launch speed; shown as Driving in the career view. */
public class Power extends Skill {
    public Power(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
