/*
 * Lists the three disc kinds: driver, mid-range and putter.
 */
package obvotia.normalDiscGolf.api.disc;

public enum DiscType {
    DRIVER,
    MID_RANGE,
    PUTTER
}
