/*
 * Inherits all level and XP handling from Skill without changes.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Forehand release XP and fade control. */
public class Forehand extends Skill {
    public Forehand(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
