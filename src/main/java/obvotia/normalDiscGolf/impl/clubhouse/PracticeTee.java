/*
 * Lists the practice lanes, each with a command id, a display label and a basket distance in
 * blocks. putting() is true for the three lanes of 12 blocks or less.
 */
package obvotia.normalDiscGolf.impl.clubhouse;

import java.util.Arrays;

public enum PracticeTee {
    PUTT_4("4", "4-block Putt", 4),
    PUTT_8("8", "8-block Putt", 8),
    PUTT_12("12", "12-block Putt", 12),
    DRIVE("drive", "Driving Lane", 96),
    GAP("gap", "Wooded Gap", 44);

    private final String id;
    private final String label;
    private final int distance;

    PracticeTee(String id, String label, int distance) {
        this.id = id;
        this.label = label;
        this.distance = distance;
    }

    public String id() { return id; }
    public String label() { return label; }
    public int distance() { return distance; }
    public boolean putting() { return distance <= 12; }

    /**
     * Matches ids ignoring case. An unknown or null id gives null.
     */
    public static PracticeTee parse(String id) {
        return Arrays.stream(values())
                .filter(tee -> tee.id.equalsIgnoreCase(id))
                .findFirst()
                .orElse(null);
    }
}
