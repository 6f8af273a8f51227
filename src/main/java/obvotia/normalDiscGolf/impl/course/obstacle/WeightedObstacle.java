/*
 * Pairs an obstacle with a double weight; this record enforces no range.
 */
package obvotia.normalDiscGolf.impl.course.obstacle;

public record WeightedObstacle(ObstacleImpl obstacle, double weight) {
}
