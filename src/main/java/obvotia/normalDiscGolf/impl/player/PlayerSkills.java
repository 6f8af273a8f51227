/*
 * Holds one player's fourteen skill levels and turns them into two things: experience awards after
 * a throw, and multipliers that shape the next throw. Each practice overload fills in one default
 * and passes on, ending in the six-argument version. That version hands xp to the skills a throw
 * exercised through award and reports each change as a Gain. The tuning methods read the current
 * levels on every call, so xp from practice affects later calls at once. All skills share the
 * starting and maximum level given to the constructor.
 */
package obvotia.normalDiscGolf.impl.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.disc.ShotSetup.Stance;
import obvotia.normalDiscGolf.impl.skill.Accuracy;
import obvotia.normalDiscGolf.impl.skill.Backhand;
import obvotia.normalDiscGolf.impl.skill.Flex;
import obvotia.normalDiscGolf.impl.skill.Forehand;
import obvotia.normalDiscGolf.impl.skill.Form;
import obvotia.normalDiscGolf.impl.skill.Power;
import obvotia.normalDiscGolf.impl.skill.Roller;
import obvotia.normalDiscGolf.impl.skill.SCurve;
import obvotia.normalDiscGolf.impl.skill.Skill;
import obvotia.normalDiscGolf.impl.skill.Thumber;
import obvotia.normalDiscGolf.impl.skill.Tomahawk;
import obvotia.normalDiscGolf.impl.util.Bounds;

public class PlayerSkills {
    /**
     * One xp award: the skill's key, the xp passed to addXp, the level read after adding it, and
     * whether that level rose.
     */
    public record Gain(String skill, int xp, int level, boolean leveledUp) {}

    /**
     * Flags for situational skills; each set flag adds one more award in practice, and OPEN_LIE
     * sets none, so only the core skills gain.
     */
    public record PracticeContext(boolean recovery, boolean windy, boolean pressure) {
        public static final PracticeContext OPEN_LIE = new PracticeContext(false, false, false);
    }

    /**
     * Defaults to a non-roller throw, which the next overload maps to Stance.NORMAL.
     */
    public List<Gain> practice(DiscType disc, String technique, boolean hazard, boolean goal) {
        return practice(disc, technique, hazard, goal, false);
    }

    public List<Gain> practice(DiscType disc, String technique, boolean hazard, boolean goal, boolean rollerShot) {
        return practice(disc, technique, hazard, goal, rollerShot ? Stance.ROLLER : Stance.NORMAL);
    }

    public List<Gain> practice(DiscType disc, String technique, boolean hazard, boolean goal, Stance stance) {
        return practice(disc, technique, hazard, goal, stance, PracticeContext.OPEN_LIE);
    }

    /**
     * Hazard takes precedence over goal, so a hazard landing that also counts as a goal gets the
     * hazard amount. Gains come back in award order. A skill that is null or already at its
     * maximum level adds no entry, so the list can be shorter than the set of skills touched.
     */
    public List<Gain> practice(DiscType disc, String technique, boolean hazard, boolean goal, Stance stance, PracticeContext context) {
        var gains = new ArrayList<Gain>();
        int releaseXp = hazard ? 1 : goal ? 10 : 5;
        // Overhand stances skip the technique award; technique names other than forehand and
        // backhand map to no skill and are skipped inside award.
        if (!stance.isOverhand()) award(gains, technique, technique(technique), releaseXp);
        Skill special = stanceSkill(stance);
        // Only roller, flex, tomahawk and thumber stances have a skill of their own; the stance id
        // becomes the gain name.
        if (special != null) award(gains, stance.id(), special, releaseXp);
        award(gains, "form", form, hazard ? 1 : goal ? 6 : 3);
        // Accuracy and power gain nothing on a hazard result. Example: a driver throw that reaches
        // the goal awards accuracy 10 and power 5, while any disc type other than driver or
        // mid-range gives power 1.
        if (!hazard) {
            award(gains, "accuracy", accuracy, goal ? 10 : 3);
            int powerXp = switch (disc) {
                case DRIVER -> 5;
                case MID_RANGE -> 3;
                default -> 1;
            };
            award(gains, "power", power, powerXp);
        }
        if (stance == Stance.PUTT) award(gains, "putting", putting, hazard ? 1 : goal ? 10 : 5);
        // Recovery has no separate goal amount: it gets 6 whenever the throw avoids a hazard.
        if (context.recovery()) award(gains, "recovery", recovery, hazard ? 2 : 6);
        if (context.windy()) award(gains, "wind-reading", windReading, hazard ? 1 : 3);
        if (context.pressure()) award(gains, "mental-focus", mentalFocus, hazard ? 1 : goal ? 8 : 4);
        return gains;
    }

    /**
     * Stances without their own skill report level 1, whatever the starting level.
     */
    public int stanceLevel(Stance stance) {
        Skill skill = stanceSkill(stance);
        return skill == null ? 1 : skill.getLevel();
    }

    private Skill stanceSkill(Stance stance) {
        return switch (stance) {
            case ROLLER -> roller;
            case FLEX -> flex;
            case TOMAHAWK -> tomahawk;
            case THUMBER -> thumber;
            default -> null;
        };
    }

    /**
     * Skills at their cap are skipped before addXp, so a maxed skill never produces a Gain;
     * leveledUp compares the level read before and after addXp.
     */
    private static void award(List<Gain> gains, String name, Skill skill, int xp) {
        if (skill == null || skill.getLevel() >= skill.getMaxLevel()) return;
        int before = skill.getLevel();
        skill.addXp(xp);
        gains.add(new Gain(name, xp, skill.getLevel(), skill.getLevel() > before));
    }

    /**
     * Rises 0.025 per power level above 1: level 1 gives 1.07, level 5 gives 1.17.
     */
    public double launchSpeedMultiplier() { return 1.07 + 0.025 * (power.getLevel() - 1); }
    public double releaseSpreadDegrees() { return releaseSpreadDegrees(false); }

    /**
     * Shrinks by 0.17 degrees per accuracy level above 1, so level 3 gives 0.86. On a rough lie,
     * recovery scales it down a further 4.5% per level above 1: recovery 3 gives a factor of 0.91,
     * for 0.7826 degrees.
     */
    public double releaseSpreadDegrees(boolean roughLie) {
        double spread = 1.2 - 0.17 * (accuracy.getLevel() - 1);
        return roughLie ? spread * (1 - 0.045 * (recovery.getLevel() - 1)) : spread;
    }

    /**
     * Only putts benefit from putting level, and only pressured throws from mental focus; the two
     * bonuses add. Example: a putt with putting 3 under pressure with focus 2 gives 0.024 + 0.009
     * = 0.033, passed on with the accuracy level to ShotSetup.timingError.
     */
    public double timingError(double position, Stance stance, boolean pressure) {
        double improvement = stance == Stance.PUTT ? 0.012 * (putting.getLevel() - 1) : 0;
        if (pressure) improvement += 0.009 * (mentalFocus.getLevel() - 1);
        return ShotSetup.timingError(position, accuracy.getLevel(), improvement);
    }

    /**
     * 0.98 at form level 1, plus 0.002 per level above it.
     */
    public double flightDrag() { return 0.98 + 0.002 * (form.getLevel() - 1); }
    /**
     * Form gains stop mattering after level 5: the excess over level 1 is clamped to 0..4, so the
     * multiplier falls 0.08 per level from 1.0 to a floor of 0.68.
     */
    public double turnMultiplier() { return 1 - 0.08 * Bounds.clamp(form.getLevel() - 1, 0, 4); }

    /**
     * Ids other than forehand and backhand leave fade at 1; each level above 1 cuts fade by 5%, so
     * level 3 gives 0.9.
     */
    public double fadeMultiplier(String id) {
        Skill skill = technique(id);
        return skill == null ? 1 : 1 - 0.05 * (skill.getLevel() - 1);
    }

    /**
     * Switching on a null String throws NullPointerException, so callers must pass a non-null
     * technique id.
     */
    private Skill technique(String id) {
        return switch (id) {
            case "forehand" -> forehand;
            case "backhand" -> backhand;
            default -> null;
        };
    }

    /**
     * The map built in the constructor is unmodifiable, but it holds the live skill objects, so xp
     * added later shows through it. Its keys match the Gain names used by practice.
     */
    public Map<String, Skill> asMap() { return skills; }

    private final Accuracy accuracy;
    private final Backhand backhand;
    private final Flex flex;
    private final Forehand forehand;
    private final Form form;
    private final Power power;
    private final Roller roller;
    private final SCurve sCurve;
    private final Thumber thumber;
    private final Tomahawk tomahawk;
    /**
     * These four have no dedicated subclass and use the base Skill.
     */
    private final Skill putting;
    private final Skill recovery;
    private final Skill windReading;
    private final Skill mentalFocus;
    private final Map<String, Skill> skills;

    /**
     * Map.ofEntries rejects duplicate keys, so any new skill needs a key distinct from the
     * fourteen here.
     */
    public PlayerSkills(int startingLevel, int maxLevel) {
        this.accuracy = new Accuracy(startingLevel, maxLevel);
        this.backhand = new Backhand(startingLevel, maxLevel);
        this.flex = new Flex(startingLevel, maxLevel);
        this.forehand = new Forehand(startingLevel, maxLevel);
        this.form = new Form(startingLevel, maxLevel);
        this.power = new Power(startingLevel, maxLevel);
        this.roller = new Roller(startingLevel, maxLevel);
        this.sCurve = new SCurve(startingLevel, maxLevel);
        this.thumber = new Thumber(startingLevel, maxLevel);
        this.tomahawk = new Tomahawk(startingLevel, maxLevel);
        this.putting = new Skill(startingLevel, maxLevel);
        this.recovery = new Skill(startingLevel, maxLevel);
        this.windReading = new Skill(startingLevel, maxLevel);
        this.mentalFocus = new Skill(startingLevel, maxLevel);

        this.skills = Map.ofEntries(
                Map.entry("accuracy", accuracy),
                Map.entry("backhand", backhand),
                Map.entry("flex", flex),
                Map.entry("forehand", forehand),
                Map.entry("form", form),
                Map.entry("power", power),
                Map.entry("roller", roller),
                Map.entry("s-curve", sCurve),
                Map.entry("thumber", thumber),
                Map.entry("tomahawk", tomahawk),
                Map.entry("putting", putting),
                Map.entry("recovery", recovery),
                Map.entry("wind-reading", windReading),
                Map.entry("mental-focus", mentalFocus)
        );
    }

    public Accuracy getAccuracy() {
        return accuracy;
    }

    public Backhand getBackhand() {
        return backhand;
    }

    public Flex getFlex() {
        return flex;
    }

    public Forehand getForehand() {
        return forehand;
    }

    public Form getForm() {
        return form;
    }

    public Power getPower() {
        return power;
    }

    public Roller getRoller() {
        return roller;
    }

    public SCurve getSCurve() {
        return sCurve;
    }

    public Thumber getThumber() {
        return thumber;
    }

    public Tomahawk getTomahawk() {
        return tomahawk;
    }

    public Skill getWindReading() { return windReading; }
}
