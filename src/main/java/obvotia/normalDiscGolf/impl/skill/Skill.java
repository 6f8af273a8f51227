/*
 * Tracks a level and the XP toward the next one. addXp is the only path that levels up, looping
 * through thresholds that grow with the level. restoreProgress writes both values unchecked.
 */
package obvotia.normalDiscGolf.impl.skill;

/**
 * One trait's level and XP. XP fills toward the current level's threshold, and reaching it moves
 * up one level, carrying the rest over. Nothing is gained at the cap.
 */
public class Skill {
    /** Each level needs this much XP times the level, so level 1 needs 100 and level 4 needs 400. */
    private static final double XP_PER_LEVEL = 100.0D;

    private final int maxLevel;
    private int level;
    private double xp;

    public Skill(int startingLevel, int maxLevel) {
        this.maxLevel = maxLevel;
        // XP starts at 0 whatever the starting level.
        this.level = startingLevel;
    }

    public int getLevel() {
        return level;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public double getXp() {
        return xp;
    }

    /**
     * The threshold of the current level. It stays above 0 at the max level, where XP is held at
     * 0, so "max level, 0 XP" still counts as valid progress.
     */
    public double getXpToNext() {
        return XP_PER_LEVEL * level;
    }

    /** A large award can cross several levels; the cap drops whatever is left. */
    public void addXp(int amount) {
        if (level >= maxLevel) return;
        xp += amount;
        // Worked through: at level 1 of 5 with 50 XP, adding 300 gives 350. That becomes 250 at
        // level 2, then 50 at level 3, where 50 is below 300 and the loop ends.
        while (level < maxLevel && xp >= getXpToNext()) {
            xp -= getXpToNext();
            level++;
        }
        // Reaching the cap mid-loop discards the remainder, keeping XP at zero at the max level.
        if (level >= maxLevel) xp = 0;
    }

    /** Sets saved or admin-given progress as it is; callers check the bounds first. */
    public void restoreProgress(int level, double xp) {
        this.level = level;
        this.xp = xp;
    }
}
