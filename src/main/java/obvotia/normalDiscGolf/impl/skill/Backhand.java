/*
 * Passes its starting and maximum level unchanged to Skill and adds nothing.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Backhand release XP and fade control. */
public class Backhand extends Skill {
    public Backhand(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
