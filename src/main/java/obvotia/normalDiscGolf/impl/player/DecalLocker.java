/*
 * Holds an immutable record of the score decals a player has unlocked and the one equipped; unlock
 * and equip return new instances and throw on invalid requests. The compact constructor copies the
 * set and falls back to NONE when the equipped decal is null or not unlocked.
 */
package obvotia.normalDiscGolf.impl.player;

import java.util.EnumSet;
import java.util.Set;

import obvotia.normalDiscGolf.impl.cosmetic.ScoreDecal;

public record DecalLocker(Set<ScoreDecal> unlocked, ScoreDecal equipped) {

    public DecalLocker {
        unlocked = Set.copyOf(unlocked);
        if (equipped == null || !unlocked.contains(equipped)) {
            equipped = ScoreDecal.NONE;
        }
    }

    public DecalLocker() {
        this(Set.of(), ScoreDecal.NONE);
    }

    public boolean owns(ScoreDecal decal) {
        // NONE counts as owned without ever being in the set, so it can always be equipped and can
        // never be unlocked.
        return decal == ScoreDecal.NONE || unlocked.contains(decal);
    }

    public DecalLocker unlock(ScoreDecal decal) {
        if (owns(decal)) {
            throw new IllegalArgumentException("Decal already owned");
        }
        // The EnumSet is only a working set; the constructor turns it into an unmodifiable copy.
        EnumSet<ScoreDecal> next = EnumSet.noneOf(ScoreDecal.class);
        next.addAll(unlocked);
        next.add(decal);
        return new DecalLocker(next, equipped);
    }

    public DecalLocker equip(ScoreDecal decal) {
        if (!owns(decal)) {
            throw new IllegalArgumentException("Decal is locked");
        }
        return new DecalLocker(unlocked, decal);
    }
}
