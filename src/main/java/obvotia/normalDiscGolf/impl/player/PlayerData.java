/*
 * Holds one player's mutable saved state. The skills and rating objects are fixed at construction,
 * while the immutable values such as the disc bag and decal locker can be swapped. To change one
 * of those values, build a new instance and pass it to the setter; DiscBag and DecalLocker methods
 * already return new copies.
 */
package obvotia.normalDiscGolf.impl.player;

import java.util.Set;

import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseProgress;
import obvotia.normalDiscGolf.impl.player.score.PDGARating;
import obvotia.normalDiscGolf.impl.player.score.RoundSummary;

public class PlayerData {

    private final PlayerSkills skills;
    private final PDGARating rating;
    private DiscBag discBag = new DiscBag();
    private DecalLocker decalLocker = new DecalLocker();
    /**
     * Both string sets start empty, and their setters store an immutable copy. Later changes to
     * the caller's set do not reach this object, and a null set or element makes the setter throw.
     */
    private Set<String> unavailableDiscIds = Set.of();
    private ClubhouseProgress clubhouse = new ClubhouseProgress();
    private boolean puttingLessonDismissed;
    /**
     * This stays null until a summary is set, so readers must handle the missing case.
     */
    private RoundSummary latestRoundSummary;
    private Set<String> competitionRewards = Set.of();

    public PlayerData() {
        // Skills start from the values 1 and 5 passed to PlayerSkills.
        this.skills = new PlayerSkills(1, 5);
        this.rating = new PDGARating();
    }

    public PlayerSkills getSkills() {
        return skills;
    }

    public PDGARating getRating() {
        return rating;
    }

    public DiscBag getDiscBag() {
        return discBag;
    }

    /**
     * The bag is stored as given, with no null check or copy, unlike the string set setters.
     */
    public void setDiscBag(DiscBag discBag) {
        this.discBag = discBag;
    }

    public DecalLocker getDecalLocker() {
        return decalLocker;
    }

    public void setDecalLocker(DecalLocker decalLocker) {
        this.decalLocker = decalLocker;
    }

    public Set<String> getUnavailableDiscIds() {
        return unavailableDiscIds;
    }

    public void setUnavailableDiscIds(Set<String> unavailableDiscIds) {
        this.unavailableDiscIds = Set.copyOf(unavailableDiscIds);
    }

    public ClubhouseProgress getClubhouse() {
        return clubhouse;
    }

    public void setClubhouse(ClubhouseProgress clubhouse) {
        this.clubhouse = clubhouse;
    }

    public boolean isPuttingLessonDismissed() {
        return puttingLessonDismissed;
    }

    public void setPuttingLessonDismissed(boolean puttingLessonDismissed) {
        this.puttingLessonDismissed = puttingLessonDismissed;
    }

    public RoundSummary getLatestRoundSummary() {
        return latestRoundSummary;
    }

    public void setLatestRoundSummary(RoundSummary latestRoundSummary) {
        this.latestRoundSummary = latestRoundSummary;
    }

    public Set<String> getCompetitionRewards() {
        return competitionRewards;
    }

    public void setCompetitionRewards(Set<String> competitionRewards) {
        this.competitionRewards = Set.copyOf(competitionRewards);
    }
}
