package obvotia.normalDiscGolf.api.mechanic;

/**
 * A throw being aimed and released. Discs receive it in handleThrow and read everything through
 * ThrowMechanicImpl.
 */
public interface ThrowMechanic {
}
