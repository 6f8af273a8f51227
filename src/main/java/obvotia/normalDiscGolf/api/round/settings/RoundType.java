/*
 * Names the kinds of round; RECREATIONAL is the only one defined.
 */
package obvotia.normalDiscGolf.api.round.settings;

/**
 * Queued rounds only match requests of the same type.
 */
public enum RoundType {
    RECREATIONAL
}
