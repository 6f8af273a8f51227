/*
 * Only a named Skill type; levelling and XP come entirely from Skill.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Release control of the flex stance. */
public class Flex extends Skill {
    public Flex(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
