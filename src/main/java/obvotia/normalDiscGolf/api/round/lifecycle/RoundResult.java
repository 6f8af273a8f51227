/*
 * Lists the outcomes that start, end and cancel can report.
 */
package obvotia.normalDiscGolf.api.round.lifecycle;

/**
 * The outcome of a lifecycle call.
 */
public enum RoundResult {
    SUCCESS,
    ALREADY_STARTED,
    NOT_ENOUGH_TEAMS,
    INVALID,
    ENDED,
    CANCELED
}
