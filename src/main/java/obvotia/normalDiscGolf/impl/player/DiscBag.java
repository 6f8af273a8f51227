/*
 * Holds the immutable state of a player's disc bag: the credit balance, the bought discs, the
 * ordered discs packed for play, and the bag capacity. Every change returns a new bag built
 * through the canonical constructor, which normalises all four values. Each operation therefore
 * checks only its own precondition and relies on the constructor for clamping, deduplication and
 * the starter fallback. Requests that are not allowed throw IllegalArgumentException instead of
 * returning the bag unchanged.
 */
package obvotia.normalDiscGolf.impl.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.impl.disc.DiscModel;

public record DiscBag(long credits, Set<DiscModel> unlocked,
                      List<DiscModel> packed, int capacity) {

    public static final int STARTING_CAPACITY = 5;
    private static final List<DiscType> STARTER_ORDER =
            List.of(DiscType.PUTTER, DiscType.MID_RANGE, DiscType.DRIVER);

    public DiscBag {
        credits = Math.max(0, credits);
        unlocked = Set.copyOf(unlocked);
        // Capacity snaps down to one of three tiers: 9 or more gives 9, 7 or 8 gives 7, and
        // anything lower gives STARTING_CAPACITY. For example, 6 becomes 5.
        capacity = capacity >= 9 ? 9 : capacity >= 7 ? 7 : STARTING_CAPACITY;
        List<DiscModel> valid = new ArrayList<>();
        for (DiscModel disc : packed) {
            if (valid.size() == capacity) {
                break;
            }
            // Null, unowned and repeated discs are skipped, and the rest keep their order up to
            // capacity. With capacity 5 and seven valid discs, the last two are dropped.
            if (disc != null
                    && (disc.price() == 0 || unlocked.contains(disc))
                    && !valid.contains(disc)) {
                valid.add(disc);
            }
        }
        // If nothing valid remains, the bag falls back to the putter, mid-range and driver
        // starters, so it never ends up with zero packed discs.
        packed = valid.isEmpty()
                ? STARTER_ORDER.stream().map(DiscModel::starter).toList()
                : List.copyOf(valid);
    }

    public DiscBag() {
        this(0, Set.of(), List.of(), STARTING_CAPACITY);
    }

    /**
     * Converts an older per-type loadout into a bag. Each of the three starter types takes its
     * loadout disc or the starter, and the constructor then drops any disc that is not owned.
     */
    public static DiscBag migrate(long credits,
                                  Set<DiscModel> ownedDiscs,
                                  Map<DiscType, DiscModel> loadout) {
        return new DiscBag(credits, ownedDiscs,
                STARTER_ORDER.stream()
                        .map(type -> loadout.getOrDefault(type, DiscModel.starter(type)))
                        .toList(), STARTING_CAPACITY);
    }

    public boolean owns(DiscModel disc) {
        // A disc priced at zero counts as owned even though it is not in the unlocked set.
        return disc.price() == 0 || unlocked.contains(disc);
    }

    public DiscBag unlock(DiscModel disc) {
        // For example, a disc priced 150 is refused with 100 credits; with 200 credits the new bag
        // keeps 50.
        if (owns(disc) || credits < disc.price()) {
            throw new IllegalArgumentException("Disc cannot be unlocked");
        }
        Set<DiscModel> next = new HashSet<>(unlocked);
        next.add(disc);
        return new DiscBag(credits - disc.price(), next, packed, capacity);
    }

    public DiscBag spend(long amount) {
        // A negative amount is rejected with the same message as a shortfall.
        if (amount < 0 || amount > credits) {
            throw new IllegalArgumentException("Insufficient credits");
        }
        return new DiscBag(credits - amount, unlocked, packed, capacity);
    }

    public DiscBag pack(DiscModel disc) {
        if (!owns(disc) || packed.contains(disc) || packed.size() >= capacity) {
            throw new IllegalArgumentException("Disc cannot be packed");
        }
        List<DiscModel> next = new ArrayList<>(packed);
        next.add(disc);
        return new DiscBag(credits, unlocked, next, capacity);
    }

    public DiscBag unpack(DiscModel disc) {
        // The last packed disc cannot be removed, which keeps the bag from ever being empty.
        if (!packed.contains(disc) || packed.size() == 1) {
            throw new IllegalArgumentException("Disc cannot be removed");
        }
        List<DiscModel> next = new ArrayList<>(packed);
        next.remove(disc);
        return new DiscBag(credits, unlocked, next, capacity);
    }

    public DiscBag moveToFront(DiscModel disc) {
        if (!packed.contains(disc)) {
            throw new IllegalArgumentException("Disc must be packed");
        }
        List<DiscModel> next = new ArrayList<>(packed);
        next.remove(disc);
        next.add(0, disc);
        return new DiscBag(credits, unlocked, next, capacity);
    }

    public int upgradeCost() {
        // Upgrading from 5 to 7 costs 180 and from 7 to 9 costs 320. A cost of 0 at 9 marks the
        // top tier and makes upgrade refuse.
        return switch (capacity) {
            case STARTING_CAPACITY -> 180;
            case 7 -> 320;
            default -> 0;
        };
    }

    public DiscBag upgrade() {
        int cost = upgradeCost();
        if (cost == 0 || credits < cost) {
            throw new IllegalArgumentException("Bag cannot be upgraded");
        }
        return new DiscBag(credits - cost, unlocked, packed, capacity + 2);
    }

    public DiscBag earn(long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Credit reward must be nonnegative");
        }
        // Credits cap at Long.MAX_VALUE instead of wrapping, and comparing the amount with the
        // remaining headroom avoids computing an overflowing sum.
        long next = amount > Long.MAX_VALUE - credits ? Long.MAX_VALUE : credits + amount;
        return new DiscBag(next, unlocked, packed, capacity);
    }
}
