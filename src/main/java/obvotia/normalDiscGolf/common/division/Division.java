/*
 * Lists the divisions; JUNIOR is the only one defined.
 */
package obvotia.normalDiscGolf.common.division;

/**
 * The PDGA division a round is played in. Profiles store it by name().
 */
public enum Division {
    JUNIOR
}
