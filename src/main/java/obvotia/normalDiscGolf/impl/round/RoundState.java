/*
 * Declares four round states: PREPARING, START, CANCEL and END.
 */
package obvotia.normalDiscGolf.impl.round;

public enum RoundState {
    PREPARING,
    START,
    CANCEL,
    END
}
