/*
 * A round lifecycle that forwards start, end, cancel, isOver, getState and setState to the object
 * from getRoundLifecycle. An implementer supplies only that getter and the Wirable methods.
 */
package obvotia.normalDiscGolf.api.round.delegate.lifecycle;

import obvotia.normalDiscGolf.api.round.delegate.Wirable;
import obvotia.normalDiscGolf.api.round.lifecycle.RoundLifecycle;
import obvotia.normalDiscGolf.api.round.lifecycle.RoundResult;
import obvotia.normalDiscGolf.common.round.DefaultRoundLifecycle;
import obvotia.normalDiscGolf.impl.round.RoundState;

public interface DelegateRoundLifecycle extends RoundLifecycle, Wirable{

    /**
     * Called again on every forwarded method, so it must return the same non-null lifecycle each
     * time for setState changes to be seen by getState.
     */
    RoundLifecycle getRoundLifecycle();

    @Override
    default RoundResult start(){
        return getRoundLifecycle().start();
    }

    @Override
    default RoundResult end(){
        return getRoundLifecycle().end();
    }

    @Override
    default RoundResult cancel(){
        return getRoundLifecycle().cancel();
    }

    @Override
    default boolean isOver(){
        return getRoundLifecycle().isOver();
    }

    @Override
    default RoundState getState(){
        return getRoundLifecycle().getState();
    }

    @Override
    default void setState(RoundState state){
        getRoundLifecycle().setState(state);
    }

    /**
     * Each call builds a new DefaultRoundLifecycle, which an implementer stores and returns from
     * getRoundLifecycle.
     */
    static RoundLifecycle createDefault(){
        return new DefaultRoundLifecycle();
    }

}
