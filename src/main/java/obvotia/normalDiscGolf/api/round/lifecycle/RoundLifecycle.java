/*
 * Gives rounds start, end and cancel calls that each report a RoundResult, plus a state that can
 * be read and set.
 */
package obvotia.normalDiscGolf.api.round.lifecycle;

import obvotia.normalDiscGolf.impl.round.RoundState;

/**
 * Start a round once, then end or cancel it once.
 */
public interface RoundLifecycle {

    RoundResult start();

    RoundResult end();

    RoundResult cancel();

    boolean isOver();

    RoundState getState();

    void setState(RoundState state);

}
