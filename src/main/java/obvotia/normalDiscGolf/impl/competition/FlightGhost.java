package obvotia.normalDiscGolf.impl.competition;

import java.util.ArrayList;
import java.util.List;

/**
 * A recorded round replayed as a ghost: one entry per course hole, indexed from 0, each with its
 * strokes and the resampled paths of its throws.
 */
public record FlightGhost(List<Hole> holes) {
    /** Stored points keep two decimals and must lie inside the world border. */
    private static final double LIMIT = 30_000_000;

    public FlightGhost {
        holes = List.copyOf(holes);
    }

    public int totalStrokes() {
        return holes.stream().mapToInt(Hole::strokes).sum();
    }

    public record Hole(int strokes, List<List<Point>> throwsInOrder) {
        public Hole {
            throwsInOrder = throwsInOrder.stream().map(List::copyOf).toList();
        }
    }

    public record Point(double x, double y, double z) {
        /**
         * Rounds to hundredths, so a point reads back from storage unchanged. Non-finite values
         * and values past the world border cannot be stored and throw IllegalArgumentException.
         */
        public static Point at(double x, double y, double z) {
            return new Point(coordinate(x), coordinate(y), coordinate(z));
        }

        private static double coordinate(double value) {
            if (!Double.isFinite(value) || Math.abs(value) > LIMIT) {
                throw new IllegalArgumentException("Ghost point outside the course: " + value);
            }
            return Math.round(value * 100) / 100.0;
        }
    }

    /**
     * One line per hole: the strokes, then each throw after a '|' as "x,y,z" points joined by
     * ';'. For example "3|0.5,64.0,2.0;4.0,65.25,9.0" for a hole with one
     * recorded throw.
     */
    public List<String> encode() {
        List<String> lines = new ArrayList<>(holes.size());
        for (Hole hole : holes) {
            StringBuilder line = new StringBuilder().append(hole.strokes());
            for (List<Point> path : hole.throwsInOrder()) {
                line.append('|');
                for (int i = 0; i < path.size(); i++) {
                    Point point = path.get(i);
                    if (i > 0) line.append(';');
                    line.append(point.x()).append(',').append(point.y()).append(',').append(point.z());
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Reads what encode wrote. Malformed lines throw IllegalArgumentException (NumberFormatException
     * included), as do holes with more throws than strokes or throws with fewer than two points,
     * which a recorded round never has.
     */
    public static FlightGhost decode(List<String> lines) {
        if (lines.isEmpty()) throw new IllegalArgumentException("A ghost needs at least one hole.");
        List<Hole> holes = new ArrayList<>(lines.size());
        for (String line : lines) {
            String[] parts = line.split("\\|", -1);
            int strokes = Integer.parseInt(parts[0]);
            if (strokes < 1 || parts.length - 1 > strokes) {
                throw new IllegalArgumentException("Invalid ghost hole: " + parts[0] + " strokes.");
            }
            List<List<Point>> paths = new ArrayList<>(parts.length - 1);
            for (int i = 1; i < parts.length; i++) {
                String[] points = parts[i].split(";", -1);
                if (points.length < 2) throw new IllegalArgumentException("A ghost throw needs two points.");
                List<Point> path = new ArrayList<>(points.length);
                for (String point : points) {
                    String[] xyz = point.split(",", -1);
                    if (xyz.length != 3) throw new IllegalArgumentException("Invalid ghost point: " + point);
                    path.add(Point.at(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
                            Double.parseDouble(xyz[2])));
                }
                paths.add(path);
            }
            holes.add(new Hole(strokes, paths));
        }
        return new FlightGhost(holes);
    }
}
