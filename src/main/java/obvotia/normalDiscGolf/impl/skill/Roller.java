/*
 * Adds no state of its own; Skill keeps the level and XP.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Roller curve and ground roll. */
public class Roller extends Skill {
    public Roller(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
