/*
 * A distinct Skill type whose constructor only forwards both level bounds.
 */
package obvotia.normalDiscGolf.impl.skill;

/** Flight drag and turn control. */
public class Form extends Skill {
    public Form(int startingLevel, int maxLevel) {
        super(startingLevel, maxLevel);
    }
}
