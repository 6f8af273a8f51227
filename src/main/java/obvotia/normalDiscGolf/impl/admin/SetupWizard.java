/*
 * Drives the setup wizard's course-default and resource-pack steps by staging edits through
 * AdminSettings. choices reads the current profile, hole count and terrain; save and testRound
 * re-read the settings and refuse to proceed if the active profile no longer matches those
 * choices. save stages holes and terrain under the profile's root and applies them only when no
 * restart-only or unrelated staged edits are pending. verify downloads the pack asynchronously and
 * reports back on the main thread, and its verifying, verifiedUrl and lastResult fields feed
 * packStatus.
 */
package obvotia.normalDiscGolf.impl.admin;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationProfile;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class SetupWizard {
    private final NormalDiscGolfPlugin plugin;
    private final AdminSettings settings;
    /**
     * Written by verify and its main-thread callback; packStatus reads them to describe the check
     * for one URL.
     */
    private boolean verifying;
    private String verifiedUrl;
    private PackVerification.Result lastResult;

    public enum SaveResult { ACTIVE, REVIEW_PENDING, RESTART_REQUIRED, BUSY, INVALID }
    public record Choices(String profile, int holes, String terrain) {
        public Choices withHoles(int value) { return new Choices(profile, value, terrain); }
        public Choices withTerrain(String value) { return new Choices(profile, holes, value); }
    }

    public SetupWizard(NormalDiscGolfPlugin plugin, AdminSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    /**
     * A set profile that no longer resolves throws. Terrain comes from the profile, then
     * course.terrain, then random, and is lower-cased; holes come from the server default profile.
     */
    public Choices choices(YamlConfiguration saved) {
        String profile = saved.getString("course.profile", "").strip();
        ConfigurationSection active = CourseGenerationProfile.activeSection(saved);
        if (!profile.isEmpty() && active == null) {
            throw new IllegalArgumentException(
                "The default profile is missing. Correct course.profile in Server Settings.");
        }
        String baseTerrain = saved.getString("course.terrain", "random");
        String terrain = active == null ? baseTerrain : active.getString("terrain", baseTerrain);
        return new Choices(profile, CourseGenerationProfile.serverDefault(saved).holes(),
            terrain.strip().toLowerCase(Locale.ROOT));
    }

    /**
     * Stages holes and terrain under root(choices), e.g. course.profiles.pro.holes, then re-reads
     * the settings to see everything pending.
     */
    public SaveResult save(Choices choices) throws IOException {
        YamlConfiguration saved = settings.read();
        ensureProfile(saved, choices);
        String root = root(choices);
        Map<String, String> edits = Map.of(root + "holes", Integer.toString(choices.holes()),
            root + "terrain", choices.terrain());
        settings.stage(edits);
        YamlConfiguration candidate = settings.read();
        List<String> pending = settings.pending(candidate);
        // Restart-only pending keys take priority over every other outcome.
        if (pending.stream().anyMatch(settings.schema()::restartOnly)) {
            return SaveResult.RESTART_REQUIRED;
        }
        // A pending key that is neither one of these edits nor a parent of one, as
        // course.profiles.pro is of course.profiles.pro.holes, means other staged changes exist,
        // so the save is left for review.
        if (pending.stream().anyMatch(key -> !edits.containsKey(key) && edits.keySet().stream()
            .noneMatch(edited -> edited.startsWith(key + ".")))) {
            return SaveResult.REVIEW_PENDING;
        }
        return switch (settings.apply(candidate)) {
            case APPLIED, NOTHING_PENDING -> SaveResult.ACTIVE;
            case INVALID -> SaveResult.INVALID;
            case RESTART_REQUIRED -> SaveResult.RESTART_REQUIRED;
            case BUSY, BACKUP_BUSY -> SaveResult.BUSY;
        };
    }

    public void setPackUrl(String input) throws IOException {
        // The URL is normalized through PackVerification.endpoint, and serve is turned off
        // alongside it.
        String url = PackVerification.endpoint(input).toString();
        settings.stage(Map.of("resource-pack.url", url, "resource-pack.serve", "false",
            "resource-pack.enabled", "true"));
    }

    public String packStatus(String url) {
        if (url.isBlank()) return "Enter the HTTPS URL for the exported ZIP.";
        // A stored result is shown only for the URL last verified; any other URL gets the ready
        // message.
        if (url.equals(verifiedUrl)) {
            if (verifying) return "Checking the HTTPS download…";
            if (lastResult != null) return lastResult.message();
        }
        return "Ready to verify the saved HTTPS URL.";
    }

    public void verify(CommandSender sender, Runnable refresh) throws IOException {
        // Only one check runs at a time.
        if (verifying) {
            sender.sendMessage(ChatColor.YELLOW + "A pack verification is already running.");
            return;
        }
        String url = settings.read().getString("resource-pack.url", "").strip();
        if (url.isBlank()) {
            throw new IllegalArgumentException("Set the HTTPS pack URL first.");
        }
        URI endpoint = PackVerification.endpoint(url);
        // The current packed bytes are what the downloaded file is compared against.
        byte[] expected = NDGManager.getInstance().getPacked().getBytes();
        Path export = plugin.getDataFolder().toPath().resolve("NormalDiscGolfPack.zip");
        // Set before scheduling, so a second call is refused and packStatus shows the check as
        // running.
        verifying = true;
        verifiedUrl = url;
        lastResult = null;
        sender.sendMessage(ChatColor.AQUA + "Checking the HTTPS download…");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PackVerification.Result result = PackVerification.check(endpoint, export, expected);
            // Results return to the main thread, and the state updates even if the sender cannot
            // be told.
            Bukkit.getScheduler().runTask(plugin, () -> {
                verifying = false;
                lastResult = result;
                // Skips the message and refresh if the sender lost permission or logged off.
                if (!sender.hasPermission("ndg.admin.config")) return;
                if (sender instanceof Player player && !player.isOnline()) return;
                sender.sendMessage((result.matches() ? ChatColor.GREEN : ChatColor.YELLOW) + result.message());
                refresh.run();
            });
        });
    }

    public RoundQueueManager.QueueResult testRound(Player player, Choices choices) throws IOException {
        YamlConfiguration saved = settings.read();
        ensureProfile(saved, choices);
        String key = root(choices) + "terrain";
        // Only the terrain is set, after parse validates it (throwing on bad input); nothing is
        // staged, and the seed comes from the resulting profile.
        saved.set(key, settings.schema().parse(key, choices.terrain()));
        CourseGenerationProfile profile = CourseGenerationProfile.serverDefault(saved);
        long seed = profile.nextSeed();
        return NDGManager.getInstance().getRoundQueueManager()
            .addSetupTest(player.getUniqueId(), profile.settings(seed), seed);
    }

    private void ensureProfile(YamlConfiguration saved, Choices choices) {
        // Guards against the profile changing between choices and this call, since root(choices)
        // would otherwise target the wrong path.
        if (!choices(saved).profile().equals(choices.profile())) {
            throw new IllegalArgumentException(
                "The active generation profile changed. Reopen the wizard and choose the defaults again.");
        }
    }

    private static String root(Choices choices) {
        // An empty profile writes to the base course settings.
        return choices.profile().isEmpty() ? "course." : "course.profiles." + choices.profile() + ".";
    }
}
