package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.common.component.ComponentImpl;

public class TurnComponent extends ComponentImpl<Boolean>{
    /**
     * Creates a turn component that can be used by a round.
     *
     * @param id ID
     * @param name Component display name
     * @param component Component value
     */
    public TurnComponent(String id, String name, Boolean component) {
        // The superclass takes the value first, then the id and name.
        super(component, id, name);
    }
}
