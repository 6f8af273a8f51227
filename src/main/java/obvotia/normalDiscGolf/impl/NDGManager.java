/*
 * Builds and holds the single set of shared managers and stores, created on the first getInstance
 * call and then handed out by plain getters. createParts constructs them in dependency order and
 * starts the once-a-second timer that drives the round queue. initializeOnlinePlayers replays join
 * handling for players already online. The pack integration is kept apart from the other parts:
 * getPacked creates it on demand and closeResourcePack stops it. Apart from packed, every part
 * field is assigned once, by createParts.
 */
package obvotia.normalDiscGolf.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.common.invite.InviteService;
import obvotia.normalDiscGolf.impl.clubhouse.Clubhouse;
import obvotia.normalDiscGolf.impl.competition.DailyCompetition;
import obvotia.normalDiscGolf.impl.competition.RankedSeasons;
import obvotia.normalDiscGolf.impl.competition.WeeklyTournaments;
import obvotia.normalDiscGolf.impl.course.custom.CustomCourseStore;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryStore;
import obvotia.normalDiscGolf.impl.course.library.CourseRecords;
import obvotia.normalDiscGolf.impl.course.library.FeaturedChallenge;
import obvotia.normalDiscGolf.impl.course.library.FileCourseLibraryStore;
import obvotia.normalDiscGolf.impl.disc.DiscCatalog;
import obvotia.normalDiscGolf.impl.manager.gui.GuiManager;
import obvotia.normalDiscGolf.impl.manager.party.PartyManager;
import obvotia.normalDiscGolf.impl.manager.round.lifecycle.RoundHandler;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;
import obvotia.normalDiscGolf.impl.manager.task.TaskManager;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.player.session.PlayerSessionManager;
import obvotia.normalDiscGolf.impl.registry.ThrowTechniqueRegistry;
import obvotia.normalDiscGolf.impl.resourcepack.PackedIntegration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The one place every part reaches the plug-in's managers and stores through. It is first obtained
 * in onEnable, after the config is loaded and any restore has been applied.
 */
public final class NDGManager {
    /**
     * Private and assigned only in getInstance, never cleared. This means createParts runs at most
     * once per loaded class, and so does its timer registration.
     */
    private static NDGManager instance;

    /**
     * Looked up by class in getInstance. Parts that need the data folder, config or scheduler are
     * given this same plugin.
     */
    private final NormalDiscGolfPlugin plugin;
    /**
     * Each part stays null until createParts assigns it. A constructor that calls getInstance
     * during the build gets null from the getters of every part created after it.
     */
    private DiscCatalog discCatalog;
    private ThrowTechniqueRegistry throwTechniqueRegistry;
    private PlayerSessionManager playerSessionManager;
    private PlayerDataManager playerDataManager;
    private CustomCourseStore customCourses;
    private CourseLibraryStore courseLibrary;
    private CourseRecords courseRecords;
    private FeaturedChallenge featuredChallenge;
    private DailyCompetition dailyCompetition;
    private WeeklyTournaments weeklyTournaments;
    private RankedSeasons rankedSeasons;
    private RoundHandler roundHandler;
    private RoundQueueManager roundQueueManager;
    private PartyManager partyManager;
    private InviteService inviteService;
    private GuiManager guiManager;
    private Clubhouse clubhouse;
    /** Created on the first getPacked call; null again after closeResourcePack. */
    private PackedIntegration packed;

    /**
     * Private, so getInstance is the only way to get one. The constructor keeps only the plugin
     * and leaves all parts to createParts.
     */
    private NDGManager(NormalDiscGolfPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The instance is stored before its parts are created, so a constructor that reaches back
     * through getInstance sees the parts created before it instead of starting a second manager.
     */
    public static NDGManager getInstance() {
        if (instance == null) {
            // JavaPlugin.getPlugin finds the running plug-in instance by its class, so no caller
            // has to pass it in.
            instance = new NDGManager(NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class));
            // instance is already set when this runs. If a part's constructor throws, the
            // exception surfaces once, and later calls return this same partly built manager
            // without retrying.
            instance.createParts();
        }
        return instance;
    }

    /**
     * The order follows the constructors: catalog and registries first, then player data and
     * the course and competition stores, then the round handler the queue needs, and the
     * clubhouse last because it uses discs, players and queues.
     */
    private void createParts() {
        // Only the disc catalog is given a path, the custom-discs child of the data folder; the
        // other stores are handed the plugin itself.
        Path data = plugin.getDataFolder().toPath();
        discCatalog = DiscCatalog.load(data.resolve("custom-discs"), plugin.getLogger());
        throwTechniqueRegistry = new ThrowTechniqueRegistry();
        playerSessionManager = new PlayerSessionManager();
        playerDataManager = new PlayerDataManager(plugin);
        customCourses = new CustomCourseStore(plugin);
        courseLibrary = new FileCourseLibraryStore(plugin);
        courseRecords = new CourseRecords(plugin);
        featuredChallenge = new FeaturedChallenge(plugin);
        dailyCompetition = new DailyCompetition(plugin);
        weeklyTournaments = new WeeklyTournaments(plugin);
        rankedSeasons = new RankedSeasons(plugin);
        roundHandler = new RoundHandler(plugin);
        // Takes roundHandler and playerDataManager, so it must come after both.
        roundQueueManager = new RoundQueueManager(roundHandler, playerDataManager);
        // Nothing else drives the lobby countdown, which counts whole seconds: first run after
        // one second, then every 20 ticks. Cancelled with the other tasks on disable.
        TaskManager.register(Bukkit.getScheduler().runTaskTimer(plugin, roundQueueManager::tickRoundQueue, 20L, 20L));
        partyManager = new PartyManager();
        inviteService = new InviteService();
        guiManager = new GuiManager();
        clubhouse = new Clubhouse(plugin);
    }

    /**
     * What PlayerJoinListener does on a join, for players already online when the plug-in
     * enables (a reload): load the profile, warn about a read-only one and restore any saved
     * session. The pack is offered to them by onEnable right after.
     */
    public void initializeOnlinePlayers() {
        // On a fresh start nobody is online yet and the loop does nothing; only a reload finds
        // players here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // Creates the profile when none exists. That must happen before isProfileReadOnly
            // reads the state this call leaves.
            playerDataManager.getOrCreatePlayerData(id);
            if (playerDataManager.isProfileReadOnly(id)) {
                player.sendMessage("" + ChatColor.YELLOW + "NDG could not load your profile. Profile progress is temporary until a server admin restores it.");
            }
            playerSessionManager.restorePlayer(player);
        }
    }

    /**
     * Builds the pack integration on first use; it starts the pack's web server. After a failure
     * nothing is kept, so the next call tries again.
     */
    public PackedIntegration getPacked() throws IOException {
        if (packed == null) {
            packed = new PackedIntegration(plugin, discCatalog);
        }
        return packed;
    }

    /** Stops the pack's web server if the integration was ever created. */
    public void closeResourcePack() {
        if (packed != null) {
            packed.close();
            // Cleared so a later getPacked builds and starts a new integration rather than
            // returning the closed one.
            packed = null;
        }
    }

    /**
     * Plain getters with no lazy creation: each returns what createParts assigned, or null before
     * that.
     */
    public DiscCatalog getDiscCatalog() { return discCatalog; }

    public ThrowTechniqueRegistry getThrowTechniqueRegistry() { return throwTechniqueRegistry; }

    public PlayerSessionManager getPlayerSessionManager() { return playerSessionManager; }

    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }

    public CustomCourseStore getCustomCourses() { return customCourses; }

    public CourseLibraryStore getCourseLibrary() { return courseLibrary; }

    public CourseRecords getCourseRecords() { return courseRecords; }

    public FeaturedChallenge getFeaturedChallenge() { return featuredChallenge; }

    public DailyCompetition getDailyCompetition() { return dailyCompetition; }

    public WeeklyTournaments getWeeklyTournaments() { return weeklyTournaments; }

    public RankedSeasons getRankedSeasons() { return rankedSeasons; }

    public RoundHandler getRoundHandler() { return roundHandler; }

    public RoundQueueManager getRoundQueueManager() { return roundQueueManager; }

    public PartyManager getPartyManager() { return partyManager; }

    public InviteService getInviteService() { return inviteService; }

    public GuiManager getGuiManager() { return guiManager; }

    public Clubhouse getClubhouse() { return clubhouse; }
}
