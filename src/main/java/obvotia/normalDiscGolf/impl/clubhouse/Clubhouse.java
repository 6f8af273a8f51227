/*
 * Places the clubhouse and its practice lanes once, records their coordinates in a YAML file, and
 * rebuilds from that file on later starts. After placement it drives the station panels, which
 * respawn as chunks load and carry a daily board refreshed each minute. It also runs per-player
 * practice sessions. aim opens a throw meter and launch flies the released disc. The landing
 * callback records the throw, then either finishes the lesson or reopens the range menu after a
 * short delay. The sessions map and each Session's flying flag are shared state. Every delayed
 * step checks them, so a player who left or re-aimed is never acted on by stale callbacks.
 */
package obvotia.normalDiscGolf.impl.clubhouse;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.common.mechanic.ThrowMechanicImpl;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.DailyCompetition;
import obvotia.normalDiscGolf.impl.competition.DailyLeaderboard;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.disc.DiscFlightEngine;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.disc.ThrowFeedback;
import obvotia.normalDiscGolf.impl.gui.CourseLibraryMenu;
import obvotia.normalDiscGolf.impl.gui.DiscShop;
import obvotia.normalDiscGolf.impl.gui.PracticeMenu;
import obvotia.normalDiscGolf.impl.gui.PuttingLessonMenu;
import obvotia.normalDiscGolf.impl.gui.RangeTrialMenu;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.round.DiscFollowCamera;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

/**
 * The clubhouse near spawn: places and keeps the site and its practice lanes, renders the station
 * panels, and runs practice throws, range trials and the putting lesson. It is started on the
 * first tick after enabling, once worlds are loaded and the aim listener is registered.
 */
public final class Clubhouse implements Listener {
    /**
     * Stored in the plugin data folder with keys world, x, y, z and lanes.<tee id>.x/y/z.
     */
    private static final String SITE_FILE = "clubhouse-site.yml";
    /**
     * Only these tees get their own lanes; putting tees use spots at the clubhouse site itself.
     */
    private static final PracticeTee[] LANES = {PracticeTee.DRIVE, PracticeTee.GAP};
    /** How long a landed disc stays on screen before the lesson or range menu opens again. */
    private static final long MENU_DELAY_TICKS = 30L;

    /** One player's practice: the tee and disc in use, the throw history and any live flight. */
    private static final class Session {
        /**
         * The tee last aimed from, kept after landing so repeat and compare reuse it.
         */
        PracticeTee tee;
        DiscModel disc;
        PracticeHistory history;
        /**
         * True from launch until the flight callback runs; while set, new aims are refused and
         * delayed menu steps are skipped.
         */
        boolean flying;
        /**
         * Set only while a lane flight is followed by the camera, so leavePractice and
         * skipRangeCamera can reach it.
         */
        DiscFollowCamera camera;
    }

    private final NormalDiscGolfPlugin plugin;
    /**
     * A session is created on the first aim and lives until leavePractice, which quit and stop
     * also call.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /** Players who opted into the disc camera for lane throws. */
    private final Set<UUID> rangeCamera = new HashSet<>();
    /** Only lanes that found room are kept, so a missing key means that lane is unavailable. */
    private final Map<PracticeTee, PracticeLaneSite> lanes = new EnumMap<>(PracticeTee.class);
    /**
     * Null means the clubhouse is unavailable; every available check and the block protection rest
     * on it.
     */
    private ClubhouseSite site;
    /**
     * Null until start succeeds and again after stop, which is why every event handler checks it
     * first.
     */
    private ClubhouseDisplays displays;
    private BukkitTask boardTimer;
    /** The daily panel body last built, pushed again whenever the panel is spawned anew. */
    private String boardText;
    /**
     * The day boardText was built for; the minute timer rebuilds when today's date differs.
     */
    private LocalDate boardDate;

    public Clubhouse(NormalDiscGolfPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("clubhouse.enabled", true)) return;
        try {
            place();
        } catch (IOException | RuntimeException failure) {
            plugin.getLogger().log(Level.WARNING, "The clubhouse could not be placed. Practice is unavailable.", failure);
            site = null;
            lanes.clear();
            return;
        }
        if (site == null) {
            plugin.getLogger().warning("No spot near spawn fits the clubhouse. Practice is unavailable.");
            return;
        }
        // Site panels are registered before lane panels, and both before showLoaded spawns those
        // in loaded chunks.
        displays = new ClubhouseDisplays(site.world());
        site.addDisplays(displays);
        lanes.values().forEach(lane -> lane.addDisplays(displays));
        displays.showLoaded();
        refreshBoard();
        // Once a minute, so the board turns over soon after midnight UTC.
        boardTimer = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!NDGManager.getInstance().getDailyCompetition().todayDate().equals(boardDate)) refreshBoard();
        }, 1200L, 1200L);
    }

    /**
     * Reuses the site and lanes recorded in clubhouse-site.yml, or finds them near spawn and
     * records them before building. Building again only fills empty blocks, so a kept site is
     * repaired, while finding it again would stack a second clubhouse on top of the first.
     */
    private void place() throws IOException {
        File file = new File(plugin.getDataFolder(), SITE_FILE);
        YamlConfiguration saved = new YamlConfiguration();
        if (file.exists()) {
            try {
                saved.load(file);
            } catch (InvalidConfigurationException invalid) {
                throw new IOException("Invalid " + SITE_FILE, invalid);
            }
        }
        // The recorded world must be loaded under the same name; otherwise a new spot is searched.
        World world = saved.isString("world") ? Bukkit.getWorld(saved.getString("world")) : null;
        boolean changed = false;
        // All three coordinates must be integers to reuse the record; a partial record counts as
        // none.
        if (world != null && saved.isInt("x") && saved.isInt("y") && saved.isInt("z")) {
            site = new ClubhouseSite(world, saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
        } else {
            world = Bukkit.getWorlds().get(0);
            site = ClubhouseSite.find(world);
            // No spot found: nothing is saved, site stays null, and start logs that practice is
            // unavailable.
            if (site == null) return;
            // Lanes recorded around an older site are dropped with it.
            saved = new YamlConfiguration();
            saved.set("world", world.getName());
            saved.set("x", site.x());
            saved.set("y", site.y());
            saved.set("z", site.z());
            changed = true;
        }
        for (PracticeTee tee : LANES) {
            String path = "lanes." + tee.id();
            PracticeLaneSite lane;
            // A recorded lane is reused as is, with no check that it still has room.
            if (saved.isInt(path + ".x") && saved.isInt(path + ".y") && saved.isInt(path + ".z")) {
                lane = new PracticeLaneSite(tee, world, saved.getInt(path + ".x"), saved.getInt(path + ".y"),
                        saved.getInt(path + ".z"));
            } else {
                lane = PracticeLaneSite.find(site, tee);
                // A lane with no room is looked for again on the next start.
                if (lane == null) continue;
                saved.set(path + ".x", lane.x());
                saved.set(path + ".y", lane.y());
                saved.set(path + ".z", lane.z());
                changed = true;
            }
            lanes.put(tee, lane);
        }
        // The file is written only when a site or lane was newly found, and it is written before
        // building.
        if (changed) saved.save(file);
        site.build();
        lanes.values().forEach(PracticeLaneSite::build);
    }

    public void stop() {
        if (boardTimer != null) boardTimer.cancel();
        boardTimer = null;
        // A copy of the keys is iterated because leavePractice removes each entry from sessions.
        for (UUID id : List.copyOf(sessions.keySet())) leavePractice(id);
        if (displays != null) displays.clear();
        displays = null;
    }

    public boolean available() {
        return site != null;
    }

    public boolean available(PracticeTee tee) {
        // Putting tees need only the site, while DRIVE and GAP need a lane that found room.
        return tee.putting() ? available() : lanes.containsKey(tee);
    }

    public boolean rangeAvailable() {
        return available(PracticeTee.DRIVE) || available(PracticeTee.GAP);
    }

    /** Pushes the top three of today's Daily Course onto the daily panel. */
    public void refreshBoard() {
        // Before start succeeds or after stop, there is no panel to update.
        if (displays == null) return;
        DailyCompetition daily = NDGManager.getInstance().getDailyCompetition();
        LocalDate today = daily.todayDate();
        List<StrokeStandings.Standing> standings;
        try {
            DailyLeaderboard board = daily.board(today);
            // A day with no board yet is shown as "No scores yet".
            standings = board == null ? List.of() : board.standings();
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not read today's Daily Course board", failure);
            // boardDate is left unchanged, so the minute timer tries again on its next run.
            return;
        }
        boardDate = today;
        StringBuilder text = new StringBuilder();
        if (standings.isEmpty()) text.append(ChatColor.GRAY).append("No scores yet\n");
        // Shows at most three lines; five standings show the first three, and two standings show
        // both.
        for (StrokeStandings.Standing standing : standings.subList(0, Math.min(3, standings.size()))) {
            text.append(ChatColor.WHITE).append(standing.line()).append('\n');
        }
        // Kept in a field so that a panel respawned by chunkLoad can receive the same text again.
        boardText = text + "" + ChatColor.AQUA + "Right-click for standings";
        displays.dailyScores(boardText);
    }

    public void visit(Player player) {
        if (!available()) {
            player.sendMessage(ChatColor.RED + "The clubhouse is unavailable on this server.");
            return;
        }
        // Leaving a round's world mid-round would strand the round.
        if (DiscFlightResolver.findActiveRound(player) != null) {
            player.sendMessage(ChatColor.RED + "Finish your round before visiting the clubhouse.");
            return;
        }
        player.teleport(site.entrance());
        player.sendMessage(ChatColor.GREEN + "Welcome to the clubhouse. Right-click a panel to shop, practice or find a round.");
    }

    public void openPractice(Player player) {
        if (!available()) {
            player.sendMessage(ChatColor.RED + "The clubhouse is unavailable on this server.");
            return;
        }
        Session session = sessions.get(player.getUniqueId());
        // With no session, the menu opens on the eight-block putting tee; otherwise it opens on
        // the tee last used.
        PracticeMenu.open(player, session == null ? PracticeTee.PUTT_8 : session.tee);
    }

    /**
     * Ends the player's practice: the open aim, the comparison replay and the disc camera stop
     * now, and a disc still in the air stops on its next tick. False when they were not practicing.
     */
    public boolean leavePractice(UUID id) {
        Session session = sessions.remove(id);
        if (session == null) return false;
        // Closes any open throw meter the player had for practice.
        plugin.cancelMeter(id);
        session.history.stop();
        // Detached at once, while the viewer is still where the camera found them; a round start
        // teleports them away right after this.
        if (session.camera != null) session.camera.close();
        return true;
    }

    /** A tee panel or /ndg practice tee: the same tee keeps its history, another starts fresh. */
    public void takeTee(Player player, PracticeTee tee) {
        Session session = sessions.get(player.getUniqueId());
        // An existing session keeps its disc; otherwise a starter disc matching the tee is lent,
        // with the putter for putting tees, the driver for DRIVE and the midrange for GAP.
        DiscModel disc = session != null ? session.disc : tee.putting() ? DiscModel.STARTER_PUTTER
                : tee == PracticeTee.DRIVE ? DiscModel.STARTER_DRIVER : DiscModel.STARTER_MIDRANGE;
        // Passing the session's own offer on the same tee lets aim keep the history; any other tee
        // starts fresh with no offer.
        aim(player, disc, tee, session != null && session.tee == tee ? session.history.offer() : null, false);
    }

    /** From the shop: the current practice tee, or the tee that suits the disc. */
    public void tryDisc(Player player, DiscModel disc) {
        Session session = sessions.get(player.getUniqueId());
        PracticeTee tee = session != null ? session.tee : switch (disc.type()) {
            case PUTTER -> PracticeTee.PUTT_8;
            case DRIVER -> PracticeTee.DRIVE;
            default -> PracticeTee.GAP;
        };
        // If the chosen lane has no room, the throw falls back to the twelve-block putting tee,
        // which needs only the site.
        aim(player, disc, available(tee) ? tee : PracticeTee.PUTT_12, null, false);
    }

    public void tryDisc(Player player, DiscModel disc, PracticeTee tee) {
        aim(player, disc, tee, null, false);
    }

    public void repeat(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            player.sendMessage(ChatColor.YELLOW + "Choose a trial disc with /ndg practice.");
            return;
        }
        // Re-aims with the same disc, tee and offer, so the history continues.
        aim(player, session.disc, session.tee, session.history.offer(), false);
    }

    public void compare(Player player) {
        Session session = sessions.get(player.getUniqueId());
        // The hint depends on whether the session is a shop trial with an offer or plain practice.
        if (session == null || !session.history.ready()) {
            player.sendMessage(ChatColor.YELLOW + (session != null && session.history.offer() != null
                    ? "Throw the shop loaner and a bag disc from this tee to compare them."
                    : "Take two throws from the same tee to compare them."));
            return;
        }
        session.history.show(player, plugin, basket(session.tee));
    }

    public void openRange(Player player, DiscModel offer) {
        if (!rangeAvailable()) {
            player.sendMessage(ChatColor.RED + "The practice range is unavailable on this server.");
            return;
        }
        RangeTrialMenu.open(player, offer, available(PracticeTee.DRIVE) ? PracticeTee.DRIVE : PracticeTee.GAP);
    }

    public void tryRangeDisc(Player player, DiscModel offer, DiscModel disc, PracticeTee tee) {
        aim(player, disc, tee, offer, false);
    }

    /** Read while the range menu renders, so it only looks at what is held. */
    public boolean hasRangeComparison(Player player, DiscModel offer, PracticeTee tee) {
        Session session = sessions.get(player.getUniqueId());
        // True only when the session's history is from this tee with this same offer and holds
        // enough throws to compare.
        return session != null && session.tee == tee && offer.equals(session.history.offer())
                && session.history.ready();
    }

    /** The range camera follows the same server switch as the round disc camera. */
    public boolean rangeCameraAvailable() {
        return plugin.getConfig().getBoolean("spectating.disc-camera", true);
    }

    public void rangeCameraEnabled(UUID id, boolean enabled) {
        // This opt-in survives leavePractice; it is dropped only when the player quits.
        if (enabled) rangeCamera.add(id); else rangeCamera.remove(id);
    }

    public boolean rangeCameraEnabled(UUID id) {
        return rangeCamera.contains(id);
    }

    public void skipRangeCamera(UUID id) {
        Session session = sessions.get(id);
        if (session != null && session.camera != null) session.camera.skip(id);
    }

    public void openLesson(Player player) {
        if (!available()) {
            player.sendMessage(ChatColor.RED + "The clubhouse is unavailable on this server.");
            return;
        }
        PuttingLessonMenu.intro(player);
    }

    /** The lesson is one timed putt with a borrowed starter putter from the four-block tee. */
    public void startLesson(Player player) {
        aim(player, DiscModel.STARTER_PUTTER, PracticeTee.PUTT_4, null, true);
    }

    public void skipLesson(Player player) {
        dismissLesson(player.getUniqueId());
        player.sendMessage(ChatColor.GRAY + "Putting lesson skipped. You can replay it from /ndg guide.");
    }

    private void dismissLesson(UUID id) {
        var players = NDGManager.getInstance().getPlayerDataManager();
        PlayerData data = players.getOrCreatePlayerData(id);
        // Already dismissed, so the player data is not saved again.
        if (data.isPuttingLessonDismissed()) return;
        data.setPuttingLessonDismissed(true);
        players.savePlayerData(id);
    }

    /**
     * Opens a practice aim from the tee. A different tee or trial disc starts a fresh history, so
     * a comparison only ever sets throws from one tee side by side.
     */
    private void aim(Player player, DiscModel disc, PracticeTee tee, DiscModel offer, boolean lesson) {
        // Also guards the lane lookups below; a lane tee reaches them only when its lane exists.
        if (!available(tee)) {
            player.sendMessage(ChatColor.RED + "That practice tee is unavailable on this server.");
            return;
        }
        if (DiscFlightResolver.findActiveRound(player) != null) {
            player.sendMessage(ChatColor.RED + "Finish your round before practicing.");
            return;
        }
        UUID id = player.getUniqueId();
        // A session is created here before the flying check; a new one is never flying, so it
        // always continues.
        Session session = sessions.computeIfAbsent(id, ignored -> new Session());
        if (session.flying) {
            player.sendMessage(ChatColor.YELLOW + "Wait for your practice disc to land.");
            return;
        }
        // History restarts when none exists, the tee changes, or the trial offer differs, with
        // null equal only to null.
        if (session.history == null || session.tee != tee || !Objects.equals(session.history.offer(), offer)) {
            if (session.history != null) session.history.stop();
            session.history = new PracticeHistory(offer);
        }
        session.tee = tee;
        session.disc = disc;
        // The tee, basket and bounds are captured once for the preview closure during this aim.
        Location from = tee(tee);
        Location target = basket(tee);
        BoundingBox frame = bounds(tee);
        player.teleport(from);
        ShotSetup setup = ShotSetup.DEFAULT;
        boolean putter = disc.type() == DiscType.PUTTER;
        // The putt stance is used only for a putter from a putting tee; a driver thrown at a
        // putting basket keeps the default stance.
        if (tee.putting() && putter) setup = setup.withStance(ShotSetup.Stance.PUTT);
        // The lesson teaches the timing bar, so its putt always uses it.
        if (lesson) setup = setup.withTiming(true);
        // Whether this throw counts as a putt is decided by the setup from the disc type and the
        // tee distance.
        ThrowMechanicImpl mechanic = ThrowMechanicImpl.practice(player, disc, session.history.technique(), setup,
                setup.usesPutting(putter, tee.distance()),
                aiming -> DiscFlightEngine.previewPractice(player, aiming, from, target, frame),
                released -> launch(player, session, released, tee, lesson));
        // Any other open aim of the player's is replaced.
        plugin.trackPracticeMeter(mechanic);
        mechanic.announce(disc.displayName(), tee.label());
    }

    private void launch(Player player, Session session, ThrowMechanicImpl mechanic, PracticeTee tee, boolean lesson) {
        UUID id = player.getUniqueId();
        // The aim can release just as the player leaves practice; nothing flies then.
        if (sessions.get(id) != session || session.flying) return;
        // The history and disc are captured now, so the landing is recorded against what was
        // actually thrown.
        PracticeHistory history = session.history;
        DiscModel disc = session.disc;
        // The camera is created only for lane throws, when the server allows it and the player
        // opted in.
        DiscFollowCamera camera = !tee.putting() && rangeCameraAvailable() && rangeCamera.contains(id)
                // A viewer is sent back across worlds only while not in a round.
                ? new DiscFollowCamera(viewer -> NDGManager.getInstance().getPlayerSessionManager()
                        .getRoundId(viewer).isEmpty())
                : null;
        // Set before launching so a second release or a new aim during the flight is refused.
        session.flying = true;
        session.camera = camera;
        try {
            DiscFlightEngine.launchPractice(player, mechanic, tee(tee), basket(tee), bounds(tee), camera,
                    () -> sessions.get(id) == session && player.isOnline(),
                    result -> {
                        session.flying = false;
                        session.camera = null;
                        // Null when the flight was stopped early.
                        if (result == null) return;
                        history.record(disc, mechanic.getThrowTechnique(), result);
                        if (lesson) finishLesson(player, session, result, mechanic.releaseQuality());
                        else if (history.offer() != null) reopenRange(player, session, history.offer(), tee);
                    });
        } catch (RuntimeException failure) {
            session.flying = false;
            session.camera = null;
            throw failure;
        }
    }

    private void finishLesson(Player player, Session session, DiscFlightEngine.PracticeResult result,
                              ThrowFeedback.Release release) {
        // Done once means the join reminder is no longer needed.
        dismissLesson(player.getUniqueId());
        // The result menu waits for the landing to be seen and is dropped if the player has moved
        // on.
        later(player, session, () -> PuttingLessonMenu.result(player, result, release));
    }

    /** Back to the range menu, so the next disc, or the comparison, is one click away. */
    private void reopenRange(Player player, Session session, DiscModel offer, PracticeTee tee) {
        later(player, session, () -> RangeTrialMenu.open(player, offer, tee));
    }

    /** Runs a menu step after the landing has shown, unless the player moved on meanwhile. */
    private void later(Player player, Session session, Runnable step) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Example: if the player left practice, started a new session, or threw again within
            // the 30 ticks, the step does nothing.
            if (player.isOnline() && sessions.get(player.getUniqueId()) == session && !session.flying) step.run();
        }, MENU_DELAY_TICKS);
    }

    private Location tee(PracticeTee tee) {
        // Lane tees reach here only after available(tee) passed, so lanes.get finds a lane.
        return tee.putting() ? site.tee(tee.distance()) : lanes.get(tee).tee();
    }

    private Location basket(PracticeTee tee) {
        return tee.putting() ? site.basket() : lanes.get(tee).basket();
    }

    private BoundingBox bounds(PracticeTee tee) {
        return tee.putting() ? site.flightBounds() : lanes.get(tee).flightBounds();
    }

    /** Panels are not saved with chunks, so they are spawned as their chunk loads. */
    @EventHandler public void chunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        // Returns early for other worlds and for chunks that hold no clubhouse panels.
        if (displays == null || !chunk.getWorld().equals(site.world()) || !displays.hasPanels(chunk.getX(), chunk.getZ())) return;
        int x = chunk.getX();
        int z = chunk.getZ();
        // Spawned a tick later, once the chunk has finished loading; show skips it if it unloaded.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Only a panel that was actually spawned gets the board text again; before the first
            // board there is no text to push.
            if (displays != null && displays.show(x, z) && boardText != null) displays.dailyScores(boardText);
        });
    }

    @EventHandler public void chunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        // Panels in the unloading chunk are dropped along with it, ready for chunkLoad to spawn
        // them again.
        if (displays != null && chunk.getWorld().equals(site.world())) displays.unload(chunk.getX(), chunk.getZ());
    }

    @EventHandler public void station(PlayerInteractEntityEvent event) {
        if (displays == null) return;
        ClubhouseDisplays.Panel panel = displays.target(event.getRightClicked());
        if (panel == null) return;
        // Both hands' events are cancelled, so the off-hand event does not act on the panel
        // either.
        event.setCancelled(true);
        // A right-click arrives once per hand; only the main hand acts.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        switch (panel.station()) {
            case SHOP -> DiscShop.open(player);
            case DAILY -> player.performCommand("ndg daily");
            case PRACTICE -> {
                // A tee panel starts that tee directly, and the general practice panel opens the
                // menu.
                if (panel.tee() != null) takeTee(player, panel.tee());
                else openPractice(player);
            }
            case LIBRARY -> CourseLibraryMenu.open(player);
            case QUEUE -> player.performCommand("ndg menu");
        }
    }

    /** The clubhouse and lanes are kept as built; only settings admins may change their blocks. */
    @EventHandler(ignoreCancelled = true) public void breakBlock(BlockBreakEvent event) {
        if (protects(event.getPlayer(), event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true) public void placeBlock(BlockPlaceEvent event) {
        if (protects(event.getPlayer(), event.getBlock())) event.setCancelled(true);
    }

    private boolean protects(Player player, Block block) {
        // Before placement nothing is protected, and holders of ndg.admin.config may always change
        // blocks.
        if (site == null || player.hasPermission("ndg.admin.config")) return false;
        return site.owns(block) || lanes.values().stream().anyMatch(lane -> lane.owns(block));
    }

    /** Points new players at the lesson until they take or skip it. */
    @EventHandler public void join(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Looking up the player data creates it for a first-time player, who has not yet dismissed
        // the lesson.
        if (available() && !NDGManager.getInstance().getPlayerDataManager()
                .getOrCreatePlayerData(player.getUniqueId()).isPuttingLessonDismissed()) {
            player.sendMessage(ChatColor.AQUA + "New to disc golf? Take a first putt with /ndg guide lesson.");
        }
    }

    @EventHandler public void quit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        leavePractice(id);
        // Quitting also clears the camera opt-in, which leavePractice keeps.
        rangeCamera.remove(id);
    }
}
