/*
 * Boots and shuts down the disc golf plugin. onEnable rejects Minecraft 1.19 through 1.19.3 and
 * settles backup or restore state before reading config. It then loads and checks settings, starts
 * the shared NDGManager, and registers commands and listeners. Last, it schedules the clubhouse
 * and the once-a-second tournament and season ticks and sends the resource pack to online players.
 * onDisable tears these down in a fixed order. The public accessors give commands and listeners
 * the admin helpers and the throw meter listener, which stay null until onEnable reaches them.
 */
package obvotia.normalDiscGolf;

import java.io.IOException;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.admin.AdminSettings;
import obvotia.normalDiscGolf.impl.admin.BackupTasks;
import obvotia.normalDiscGolf.impl.admin.DataBackups;
import obvotia.normalDiscGolf.impl.admin.DataRestore;
import obvotia.normalDiscGolf.impl.admin.DiagnosticReports;
import obvotia.normalDiscGolf.impl.admin.SettingsSchema;
import obvotia.normalDiscGolf.impl.admin.SetupWizard;
import obvotia.normalDiscGolf.impl.command.DiscGolfCommand;
import obvotia.normalDiscGolf.impl.command.ThrowDiscCommand;
import obvotia.normalDiscGolf.impl.listener.DiscThrowListener;
import obvotia.normalDiscGolf.impl.listener.GoalScoreListener;
import obvotia.normalDiscGolf.impl.listener.GuiListener;
import obvotia.normalDiscGolf.impl.listener.PlayerJoinListener;
import obvotia.normalDiscGolf.impl.listener.PlayerRoundQueueListener;
import obvotia.normalDiscGolf.impl.listener.RoundPlayerListener;
import obvotia.normalDiscGolf.impl.listener.ThrowMechanicListener;
import obvotia.normalDiscGolf.impl.manager.flight.DiscFlightManager;
import obvotia.normalDiscGolf.impl.manager.task.TaskManager;
import obvotia.normalDiscGolf.impl.round.RoundPresentation;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NormalDiscGolfPlugin extends JavaPlugin {
    /**
     * Set only once restore and settings have succeeded; onDisable treats null as "enable stopped
     * early" and skips all manager teardown.
     */
    private NDGManager manager;
    private AdminSettings adminSettings;
    private SetupWizard setupWizard;
    private DataBackups dataBackups;
    private DataRestore dataRestore;
    private BackupTasks backupTasks;
    private DiagnosticReports diagnosticReports;
    /**
     * Assigned in registerListeners; trackPracticeMeter calls it without a null check, so it may
     * only be used after onEnable has registered listeners.
     */
    private ThrowMechanicListener throwMechanicListener;

    public AdminSettings adminSettings() { return adminSettings; }

    public SetupWizard setupWizard() { return setupWizard; }

    public DataBackups dataBackups() { return dataBackups; }

    public DataRestore dataRestore() { return dataRestore; }

    public BackupTasks backupTasks() { return backupTasks; }

    public DiagnosticReports diagnosticReports() { return diagnosticReports; }

    /**
     * Returns false when the listener does not exist yet, so callers see no release instead of a
     * failure.
     */
    public boolean released(org.bukkit.event.player.PlayerInteractEvent event) {
        return throwMechanicListener != null && throwMechanicListener.released(event);
    }

    public boolean cancelMeter(java.util.UUID id) {
        return throwMechanicListener != null && throwMechanicListener.cancelMechanic(id);
    }

    public void trackPracticeMeter(obvotia.normalDiscGolf.common.mechanic.ThrowMechanicImpl mechanic) {
        throwMechanicListener.track(mechanic);
    }

    @Override
    public void onEnable() {
        // Created first so onDisable can close it even when onEnable returns early below.
        diagnosticReports = new DiagnosticReports(this);
        // Matches strings such as "1.19-R0.1-SNAPSHOT" or "1.19.3-R0.1-SNAPSHOT";
        // "1.19.4-R0.1-SNAPSHOT" fails the [1-3] class and continues, and other minor versions are
        // not matched at all.
        if(Bukkit.getBukkitVersion().matches("1\\.19(?:\\.[1-3])?-.*")) {
            getLogger().severe("NormalDiscGolf requires Minecraft 1.19.4 or newer for display entities.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        java.nio.file.Path data = getDataFolder().toPath();
        dataBackups = new DataBackups(data, getDescription().getVersion());
        dataRestore = new DataRestore(data, dataBackups);
        // Runs before any config or data store is read; on failure the plugin disables with
        // manager still null, so onDisable only closes diagnostics.
        try { dataRestore.applyOnStartup(getLogger()); } catch(IOException failure) { getLogger().log(java.util.logging.Level.SEVERE, "NDG could not resolve the restore state. Data stores will stay closed. See restore metadata and backups in the plugin directory.", failure); getServer().getPluginManager().disablePlugin(this); return; }
        // Must be computed before saveDefaultConfig, which creates the file and would make this
        // always false.
        boolean firstStart=!new java.io.File(getDataFolder(),"config.yml").exists();
        saveDefaultConfig();
        reloadConfig();
        adminSettings=new AdminSettings(this);
        setupWizard=new SetupWizard(this,adminSettings);
        if(firstStart) getLogger().info("Operators can open /ndg admin wizard to set up the first round.");
        // Schema errors are logged as warnings and schema warnings as info; a read failure is
        // logged but does not stop startup.
        try{SettingsSchema.Check c=adminSettings.schema().check(adminSettings.read());for(String error:c.errors())getLogger().warning(error);for(String warning:c.warnings())getLogger().info(warning);}catch(IOException failure){getLogger().warning("Cannot check the settings file. "+failure.getMessage());}
        manager = NDGManager.getInstance();
        manager.initializeOnlinePlayers();
        // Needs the player data manager, so it is built after the manager and its online players
        // are initialized.
        backupTasks = new BackupTasks(this, manager.getPlayerDataManager());
        registerCommands();
        registerListeners();
        // Deferred to the next server tick with runTask instead of being started inside onEnable.
        getServer().getScheduler().runTask(this, NDGManager.getInstance().getClubhouse()::start);
        // 20 ticks is one second, used as both the first delay and the period; the next line does
        // the same for ranked seasons.
        getServer().getScheduler().runTaskTimer(this, NDGManager.getInstance().getWeeklyTournaments()::tick, 20L, 20L);
        getServer().getScheduler().runTaskTimer(this, NDGManager.getInstance().getRankedSeasons()::tick, 20L, 20L);

        try {
            // Called once before the loop so an initialization failure is caught even with no
            // players online; failures are logged and the plugin stays enabled.
            NDGManager.getInstance().getPacked();
            for(Player player : getServer().getOnlinePlayers())
                NDGManager.getInstance().getPacked().send(player);
        } catch(IOException | RuntimeException exception) {
            getLogger().log(java.util.logging.Level.SEVERE, "Resource pack initialization failed", exception);
        }
    }

    private void registerCommands() {
        // Neither command object is kept; only ThrowDiscCommand receives this plugin.
        new DiscGolfCommand(
                "ndg",
                new String[]{"discGolf","normalDiscGolf","dg"},
                "NormalDiscGolf gameplay commands",
                null
        );
        new ThrowDiscCommand(
                "throwdisc",
                new String[]{"tdisc"},
                "Throw a disc in the active round",
                null,
                this
        );
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new GoalScoreListener(), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(), this);
        getServer().getPluginManager().registerEvents(new PlayerRoundQueueListener(), this);
        getServer().getPluginManager().registerEvents(new GuiListener(NDGManager.getInstance().getGuiManager()), this);
        getServer().getPluginManager().registerEvents(new DiscThrowListener(), this);
        getServer().getPluginManager().registerEvents(new RoundPlayerListener(), this);
        // The clubhouse object itself handles events, so it is registered directly instead of
        // through a wrapper.
        getServer().getPluginManager().registerEvents(NDGManager.getInstance().getClubhouse(), this);
        // Kept in the field so released, cancelMeter and trackPracticeMeter can reach the same
        // instance that receives events.
        throwMechanicListener=new ThrowMechanicListener();
        getServer().getPluginManager().registerEvents(throwMechanicListener,this);
    }

    @Override
    public void onDisable() {
        // Diagnostics and meters are cleaned first because they may exist even when enable stopped
        // before the manager was set.
        if(diagnosticReports != null) diagnosticReports.close();
        if(throwMechanicListener!=null)throwMechanicListener.cancelAll();
        if(manager == null) return;
        manager.getClubhouse().stop();
        RoundPresentation.cancelAll();
        // Players are restored before rounds shut down and sessions are cleared; data is saved
        // before it is cleared, and the resource pack closes last.
        manager.getPlayerSessionManager().restoreAllOnlinePlayers();
        manager.getRoundHandler().shutdown();
        manager.getRankedSeasons().shutdown();
        manager.getPlayerSessionManager().clear();
        manager.getPlayerDataManager().saveAll();
        manager.getPlayerDataManager().clear();
        DiscFlightManager.cleanupAll();
        TaskManager.unregisterAll();
        manager.closeResourcePack();
    }
}
