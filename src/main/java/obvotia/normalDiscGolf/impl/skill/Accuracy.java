/*
 * A Skill with no added behaviour; both levels go straight to Skill.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Release spread and the timing window. */
public class Accuracy extends Skill {
    public Accuracy(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
