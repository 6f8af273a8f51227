/*
 * A generic item with a string id, a name and a value of type T.
 */
package obvotia.normalDiscGolf.api.component;

public interface Component<T>{
    String getId();
    String getName();
    T get();
}
