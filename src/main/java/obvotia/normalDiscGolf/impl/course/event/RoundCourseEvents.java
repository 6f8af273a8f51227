/*
 * Applies one CourseEvent per hole to the round's world and undoes it when the event changes or
 * the round is disposed. startHole picks the event, tears down the previous one, sets weather,
 * time, light blocks or fog, and returns the hole's wind; tick renews fog and fires lightning
 * effects. Placed lights and fogged players are recorded, so only what this instance changed is
 * restored.
 */
package obvotia.normalDiscGolf.impl.course.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.disc.HoleWind;
import obvotia.normalDiscGolf.impl.round.CompetitionRound;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPresentation;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Light;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Resolves between-hole conditions for one round and owns all fixtures it creates.
 * Weather and night-lighting are dimension-global; generated fog is scoped to the playing
 * team so players on another course cannot inherit it.
 */
public final class RoundCourseEvents {
    /**
     * Sixty ticks is three seconds, so fog lapses soon after tick stops renewing it.
     */
    private static final int FOG_EFFECT_TICKS = 60;

    private final RoundImpl round;
    /**
     * Light blocks placed here, mapped to the block data they replaced.
     */
    private final Map<Block, BlockData> lights = new HashMap<>();
    /**
     * Players given darkness by this instance; darkness from elsewhere is never removed.
     */
    private final Set<UUID> fogged = new HashSet<>();
    /**
     * Read on the first event hole and kept for the rest of the round.
     */
    private CourseEventSettings settings;
    private CourseEvent current = CourseEvent.CLEAR;
    private World world;
    private Location stormFlash;
    private int stormSeconds;

    public RoundCourseEvents(RoundImpl round) {
        this.round = round;
    }

    public CourseEvent current() {
        return current;
    }

    /** Applies hole conditions and returns the wind selected for team play. */
    public HoleWind startHole(ConfigurationSection config, World world, int holeIndex) {
        long courseSeed = round.getCourse().seed();
        // Competition rounds and custom courses get no events and leave current unchanged; only
        // wind is decided.
        if (round instanceof CompetitionRound competition) {
            return competition.wind() ? HoleWind.forHole(courseSeed, holeIndex) : HoleWind.CALM;
        }
        if (round.getCourse().isCustom()) {
            return config.getBoolean("flight.wind", true)
                    ? HoleWind.forHole(courseSeed, holeIndex) : HoleWind.CALM;
        }
        if (settings == null) settings = CourseEventSettings.read(config);
        RoundFormat format = RoundFormat.of(round);
        CourseEvent selected = settings.forHole(courseSeed, holeIndex,
                format != null && format.countsForStrokeRating());
        CourseEvent previous = current;
        // Runs before current is reassigned because clearVisuals uses the old event to choose what
        // to reset.
        if (selected != previous) clearVisuals();
        this.world = world;
        current = selected;

        switch (current) {
            case THUNDERSTORM -> {
                // Weather is set only on entering a storm, so consecutive storm holes keep it and
                // the flash countdown.
                if (previous != current) {
                    world.setClearWeatherDuration(0);
                    world.setStorm(true);
                    world.setThundering(true);
                    world.setWeatherDuration(Integer.MAX_VALUE);
                    world.setThunderDuration(Integer.MAX_VALUE);
                    // The first lightning effect comes on the third tick call, then every twelfth.
                    stormSeconds = 3;
                }
                if (settings.lightningFlashes()) stormFlash = round.getCourse().basket(world, holeIndex).add(8, 1, 8);
            }
            case NIGHT_GOLF -> {
                // clearVisuals does not run while night continues, so the previous hole's lights
                // are restored here before new ones are placed.
                clearLights();
                // 18000 is midnight; leaving night golf sets 6000, midday.
                world.setTime(18_000L);
                light(round.getCourse().tee(world, holeIndex).add(0, 2.1, 0));
                light(round.getCourse().basket(world, holeIndex).add(0, 2.3, 0));
            }
            case FOG -> forEachPlayer(this::refreshFog);
            case CLEAR -> {
            }
        }
        // Announces any event and the return to clear, but stays silent between two clear holes.
        if (current != CourseEvent.CLEAR || previous != CourseEvent.CLEAR) {
            round.play().message(ChatColor.AQUA + current.status());
        }
        // Disabled wind overrides the storm wind too.
        if (!config.getBoolean("flight.wind", true)) return HoleWind.CALM;
        if (current == CourseEvent.THUNDERSTORM) {
            return HoleWind.thunderstorm(courseSeed, holeIndex, settings.stormWindScale());
        }
        return HoleWind.forHole(courseSeed, holeIndex);
    }

    /** Reapplies the finite fog effect and strikes periodic lightning. */
    public void tick() {
        if (current == CourseEvent.FOG) forEachPlayer(this::refreshFog);
        if (stormFlash != null && --stormSeconds <= 0) {
            world.strikeLightningEffect(stormFlash);
            stormSeconds = 12;
        }
    }

    private void forEachPlayer(Consumer<Player> action) {
        for (Team team : round.getTeams()) {
            for (UUID id : team.getTeamMembers()) {
                Player player = Bukkit.getPlayer(id);
                if (player != null && player.getWorld().equals(world)) action.accept(player);
            }
        }
    }

    private void refreshFog(Player player) {
        PotionEffect effect = player.getPotionEffect(PotionEffectType.DARKNESS);
        // Darkness from another source, or ours once it no longer matches the fog signature, is
        // left alone and untracked. Otherwise the effect is added or renewed, and the player is
        // tracked if the server accepts it.
        if (effect != null && (!fogged.contains(player.getUniqueId()) || !isFogEffect(effect))) {
            fogged.remove(player.getUniqueId());
        } else if (player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS,
                FOG_EFFECT_TICKS, 0, true, false, false))) {
            fogged.add(player.getUniqueId());
        }
        if (!RoundPresentation.isPreviewing(player)) {
            player.spawnParticle(Particle.CLOUD, player.getLocation().add(0, 0.35, 0),
                    5, 4.0, 0.35, 4.0, 0.006);
        }
    }

    /**
     * Fog signature used to tell this class's darkness apart from any other.
     */
    private static boolean isFogEffect(PotionEffect effect) {
        return effect != null && !effect.isInfinite() && effect.getDuration() <= FOG_EFFECT_TICKS
                && effect.getAmplifier() == 0 && effect.isAmbient() && !effect.hasParticles() && !effect.hasIcon();
    }

    /** Removes this round's finite vision effect from one departing player. */
    public void removePlayer(UUID id) {
        // A tracked player in another world is only untracked; their effect expires on its own.
        if (!fogged.remove(id)) return;
        Player player = Bukkit.getPlayer(id);
        if (player != null && player.getWorld().equals(world)) {
            if (isFogEffect(player.getPotionEffect(PotionEffectType.DARKNESS))) player.removePotionEffect(PotionEffectType.DARKNESS);
        }
    }

    private void light(Location where) {
        Block block = where.getBlock();
        // Only air is replaced, and the replaced data is recorded before the light goes in so
        // clearLights can restore it.
        if (!block.getType().isAir()) return;
        Light data = (Light) Material.LIGHT.createBlockData();
        data.setLevel(15);
        lights.put(block, block.getBlockData());
        block.setBlockData(data, false);
    }

    private void clearVisuals() {
        // Iterates a copy because removePlayer removes from fogged.
        for (UUID id : List.copyOf(fogged)) removePlayer(id);
        clearLights();
        if (world != null && current == CourseEvent.THUNDERSTORM) {
            world.setThundering(false);
            world.setStorm(false);
        }
        if (world != null && current == CourseEvent.NIGHT_GOLF) world.setTime(6_000L);
        stormFlash = null;
    }

    private void clearLights() {
        lights.forEach((block, original) -> {
            // Blocks no longer holding light were changed by something else and are not
            // overwritten.
            if (block.getType() == Material.LIGHT) block.setBlockData(original, false);
        });
        lights.clear();
    }

    public void dispose() {
        clearVisuals();
        // With current back at CLEAR, the next startHole treats any event as new and reapplies it.
        current = CourseEvent.CLEAR;
        world = null;
    }
}
