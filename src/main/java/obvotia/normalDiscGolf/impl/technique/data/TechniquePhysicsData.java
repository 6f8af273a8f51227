package obvotia.normalDiscGolf.impl.technique.data;

/**
 * One airborne tick of a normal throw: the tick (from 1) and the flight's tick budget, plus the
 * thrower's per-tick drag and the skill multipliers for the disc's turn and fade.
 */
public record TechniquePhysicsData(int tick, int maxTicks, double drag, double turn, double fade) {
}
