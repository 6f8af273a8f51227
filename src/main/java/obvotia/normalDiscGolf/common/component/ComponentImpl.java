/*
 * Implements Component as an immutable trio of value, id and display name, with no logic beyond
 * returning what it was given.
 */
package obvotia.normalDiscGolf.common.component;

import obvotia.normalDiscGolf.api.component.Component;

/**
 * Plain named value holder. The value comes first, then the id and the display name.
 */
public class ComponentImpl<T> implements Component<T> {
    private final T component;
    private final String id;
    private final String name;

    /**
     * Stores the arguments as given; null is not rejected for any of them.
     */
    public ComponentImpl(T component, String id, String name) {
        this.component = component;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public T get() {
        return component;
    }
}
