/*
 * Shows the open queue lobbies for one round format as a paged chest menu and lets the player join
 * one, quick-join, leave, or start a new lobby, optionally by picking a terrain and then a
 * generation preset. Lobby list and preset list share the same inventory, and selectedTerrain
 * decides which one is drawn. Opening the menu draws it once and starts a one-second timer that
 * repaints only when the lobby list or the player's own lobby has changed; closing cancels the
 * timer. Each queue action is sent as an "ndg queue" command, after which the menu either closes
 * or repaints. Clicks run a tick later through RoundPickerGUI.afterClick.
 */
package obvotia.normalDiscGolf.impl.gui.round;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.common.button.Button;
import obvotia.normalDiscGolf.common.item.ItemBuilder;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationProfile;
import obvotia.normalDiscGolf.impl.course.grid.CourseGenerationSettings;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.course.grid.HoleArchetype;
import obvotia.normalDiscGolf.impl.gui.InventoryGUI;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.scheduler.BukkitTask;

final class CourseLobbiesGUI extends InventoryGUI {
    /**
     * Lobby and preset entries take slots 0–35 in the lobby view (9–44 in the preset view),
     * leaving the rows below for terrain buttons and the controls in slots 45–52.
     */
    private static final int ROOMS_PER_PAGE = 36;

    private final RoundFormat format;
    private final RoundQueueManager queue = NDGManager.getInstance().getRoundQueueManager();
    /**
     * Snapshot of what was last drawn, compared on each timer tick so an unchanged menu is not
     * rebuilt; currentLobby is null while the player is not queued.
     */
    private List<RoundQueueManager.Lobby> displayed;
    private String currentLobby;
    /**
     * Page indexes for the two views are kept apart, so returning from presets restores the lobby
     * page.
     */
    private int page;
    private CourseTerrain selectedTerrain;
    private int presetPage;
    /**
     * Handle of the repeating refresh task, held so onClose can cancel it.
     */
    private BukkitTask refresh;

    CourseLobbiesGUI(RoundFormat format) {
        super(MenuSkin.LOBBIES);
        this.format = format;
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // Forced first draw, then a repeat every 20 ticks (one second) after a one-second delay;
        // the timer passes force=false so it repaints only on change.
        redraw(player, true);
        refresh = Bukkit.getScheduler().runTaskTimer(
                NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class),
                () -> redraw(player, false), 20L, 20L);
    }

    @Override
    public void onClose(InventoryCloseEvent event) {
        if (refresh != null) {
            refresh.cancel();
        }
    }

    /**
     * Rebuilds the lobby view from a fresh queue read. With force false it returns early when both
     * the lobby list and the player's lobby id equal the last drawn values.
     */
    private void redraw(Player player, boolean force) {
        // While a terrain is selected the timer ticks do nothing, so the preset view is not
        // overwritten; a forced call repaints the presets instead.
        if (selectedTerrain != null) {
            if (force) {
                drawPresets();
            }
            return;
        }
        List<RoundQueueManager.Lobby> lobbies = queue.lobbies(format);
        String selectedLobby = lobbyId(player);
        if (!force && lobbies.equals(displayed) && java.util.Objects.equals(selectedLobby, currentLobby)) {
            return;
        }
        displayed = lobbies;
        currentLobby = selectedLobby;
        // Ceiling division with a floor of one page: 0 lobbies give 1 page, 36 give 1, 37 give
        // (37+35)/36 = 2.
        int pages = Math.max(1, (lobbies.size() + ROOMS_PER_PAGE - 1) / ROOMS_PER_PAGE);
        // Pulls the page back into range when lobbies disappear, e.g. page 1 with only 30 lobbies
        // left becomes page 0.
        page = Bounds.clamp(page, 0, pages - 1);
        // Buttons and items are wiped before redrawing so stale entries from a previous page or
        // view cannot be clicked.
        buttonMap.clear();
        getInventory().clear();
        // Only indexes of the current page are drawn, and i % 36 maps them onto slots 0–35; on
        // page 1, lobby 40 lands in slot 4.
        for (int i = page * ROOMS_PER_PAGE; i < Math.min(lobbies.size(), (page + 1) * ROOMS_PER_PAGE); i++) {
            RoundQueueManager.Lobby lobby = lobbies.get(i);
            List<String> lore = new ArrayList<>();
            lore.add("&7" + holeCount(lobby.holes()) + " · Seed " + lobby.seed());
            if (lobby.preset() != null) {
                lore.add("&bPreset: " + lobby.preset());
            }
            lore.add("&e" + lobby.status());
            lore.add("&f" + lobby.players().size() + " / " + lobby.capacity() + " queued");
            lobby.players().forEach(name -> lore.add("&7" + name));
            lore.add(lobby.id().equals(currentLobby) ? "&bYour current lobby" : "&aClick to join this lobby");
            // Clicking sends "ndg queue <format id> <lobby id>" through queue().
            button(i % ROOMS_PER_PAGE, icon(lobby.terrain()), "&a" + lobby.terrain().label() + " Lobby",
                    viewer -> queue(viewer, " " + lobby.id()), lore.toArray(String[]::new));
        }
        if (lobbies.isEmpty()) {
            getInventory().setItem(13, new ItemBuilder(Material.PAPER)
                    .setDisplayName("&7No open lobbies")
                    .setLore("&7Use Quick Join or create a course below.")
                    .build());
        }
        if (format != RoundFormat.DAILY) {
            List<CourseTerrain> terrains = queue.availableTerrains();
            for (int i = 0; i < terrains.size(); i++) {
                CourseTerrain terrain = terrains.get(i);
                // A terrain counts as having presets when any of its profiles has a non-null id; a
                // null id stands for the server's course settings.
                boolean hasPresets = queue.lobbyProfiles(terrain).stream().anyMatch(profile -> profile.id() != null);
                // Terrain buttons fill slots from 36 in the order availableTerrains returns them.
                button(36 + i, icon(terrain), "&bNew " + terrain.label() + " Lobby",
                        viewer -> selectTerrain(viewer, terrain),
                        hasPresets ? "&7Choose a generation preset." : "&7Use the server's course settings.");
            }
        }
        button(45, Material.ARROW, "&eBack to modes", viewer -> NDGManager.getInstance().getGuiManager()
                .openGUI(new RoundPickerGUI(), viewer));
        if (page > 0) {
            button(46, Material.ARROW, "&ePrevious page", viewer -> { page--; redraw(viewer, true); });
        }
        if (currentLobby != null) {
            button(47, Material.BARRIER, "&cLeave queue", viewer -> {
                viewer.performCommand("ndg leave");
                redraw(viewer, true);
            });
        }
        button(48, Material.EMERALD, "&aQuick Join", viewer -> queue(viewer, ""),
                "&7Join a match or create a lobby if needed.");
        button(49, Material.COMPASS, "&bNew Lobby", viewer -> queue(viewer, " new"),
                format == RoundFormat.DAILY ? "&7Start a new lobby on today's course." : "&7Use the server's course settings.");
        getInventory().setItem(50, new ItemBuilder(Material.BOOK).setDisplayName("&e" + format.label())
                .setLore("&7Page " + (page + 1) + " / " + pages).build());
        if (page + 1 < pages) {
            button(52, Material.ARROW, "&eNext page", viewer -> { page++; redraw(viewer, true); });
        }
        populateInventory();
    }

    /**
     * A terrain whose only profile has a null id skips the preset view and queues straight away
     * with " new <terrain id>". Otherwise it switches to the preset view from its first page.
     */
    private void selectTerrain(Player player, CourseTerrain terrain) {
        List<CourseGenerationProfile> profiles = queue.lobbyProfiles(terrain);
        if (profiles.size() == 1 && profiles.get(0).id() == null) {
            queue(player, " new " + terrain.id());
            return;
        }
        selectedTerrain = terrain;
        presetPage = 0;
        drawPresets();
    }

    /**
     * Draws the chosen terrain's profiles as slots 9–44, 36 per page, with the terrain header in
     * slot 4 and the same ceiling-and-clamp paging as the lobby view.
     */
    private void drawPresets() {
        CourseTerrain terrain = selectedTerrain;
        List<CourseGenerationProfile> profiles = queue.lobbyProfiles(terrain);
        int pages = Math.max(1, (profiles.size() + ROOMS_PER_PAGE - 1) / ROOMS_PER_PAGE);
        presetPage = Bounds.clamp(presetPage, 0, pages - 1);
        buttonMap.clear();
        getInventory().clear();
        getInventory().setItem(4, new ItemBuilder(icon(terrain))
                .setDisplayName("&b" + terrain.label() + " Presets")
                .setLore("&7Choose a preset for this lobby.")
                .build());
        if (profiles.isEmpty()) {
            getInventory().setItem(22, new ItemBuilder(Material.PAPER)
                    .setDisplayName("&7No presets available")
                    .build());
        }
        for (int index = presetPage * ROOMS_PER_PAGE; index < Math.min(profiles.size(), (presetPage + 1) * ROOMS_PER_PAGE); index++) {
            CourseGenerationProfile profile = profiles.get(index);
            CourseGenerationSettings settings = profile.settings(terrain);
            Long seed = profile.fixedSeed();
            // Builds " new <terrain id>" with the profile id appended only for named presets, so
            // the server-settings entry queues like the direct path in selectTerrain.
            String selection = " new " + terrain.id() + (profile.id() == null ? "" : " " + profile.id());
            List<String> types = settings.archetypes().stream().map(HoleArchetype::label).toList();
            // Up to three archetype labels are listed by name; four or more collapse to a count
            // such as "5 hole types".
            String holeTypes = types.size() <= 3 ? String.join(", ", types) : types.size() + " hole types";
            // Densities are shown as rounded percentages, e.g. 0.25 becomes "25%"; a null fixed
            // seed is shown as "Random seed".
            List<String> lore = new ArrayList<>(List.of(
                    "&7" + holeCount(queue.lobbyHoles(format, profile)) + " · " + (seed == null ? "Random seed" : "Seed " + seed),
                    "&7Fairway " + settings.fairwayWidth() + " blocks · Elevation " + settings.elevation(),
                    "&7Obstacles " + Math.round(settings.obstacleDensity() * 100.0) + "% · Hazards "
                            + Math.round(settings.hazardDensity() * 100.0) + "%",
                    "&7" + holeTypes));
            if (profile.id() != null) {
                lore.add("&8" + profile.id());
            }
            button(9 + index % ROOMS_PER_PAGE, profile.id() == null ? Material.COMPASS : Material.BOOK,
                    "&a" + profile.label(), viewer -> queue(viewer, selection), lore.toArray(String[]::new));
        }
        button(45, Material.ARROW, "&eBack to lobbies", viewer -> {
            // Clearing the terrain lets the forced redraw, and later timer ticks, draw the lobby
            // list again.
            selectedTerrain = null;
            redraw(viewer, true);
        });
        if (presetPage > 0) {
            button(46, Material.ARROW, "&ePrevious page", viewer -> { presetPage--; drawPresets(); });
        }
        if (pages > 1) {
            getInventory().setItem(50, new ItemBuilder(Material.PAPER)
                    .setDisplayName("&ePage " + (presetPage + 1) + " / " + pages).build());
        }
        if (presetPage + 1 < pages) {
            button(52, Material.ARROW, "&eNext page", viewer -> { presetPage++; drawPresets(); });
        }
        populateInventory();
    }

    private static String holeCount(int holes) { return holes + (holes == 1 ? " hole" : " holes"); }

    /**
     * Sends the queue command, then compares the player's lobby before and after it. A change
     * (joined, switched or left) closes the menu; no change, for example a failed join, repaints
     * it so status and buttons match the queue.
     */
    private void queue(Player player, String selection) {
        String before = lobbyId(player);
        player.performCommand("ndg queue " + format.id() + selection);
        if (!java.util.Objects.equals(before, lobbyId(player))) {
            player.closeInventory();
        } else {
            redraw(player, true);
        }
    }

    private String lobbyId(Player player) {
        // Null when the player is not in any queued round.
        return queue.getQueuedRound(player.getUniqueId()).map(GameRound::getId).orElse(null);
    }

    /**
     * Wraps an action so it runs through RoundPickerGUI.afterClick, which delays it a tick and
     * drops it if this menu is no longer open.
     */
    private void button(int slot, Material icon, String title, Consumer<Player> action, String... lore) {
        addButton(slot, new Button(new ItemBuilder(icon).setDisplayName(title).setLore(lore).build()) {
            @Override public void onClick(InventoryClickEvent event) { RoundPickerGUI.afterClick(event, action); }
        });
    }

    private static Material icon(CourseTerrain terrain) {
        // The switch has no default, so adding a CourseTerrain constant stops this from compiling
        // until it gets an icon.
        return switch (terrain) {
            case PARKLAND -> Material.GRASS_BLOCK;
            case WOODLAND -> Material.SPRUCE_SAPLING;
            case MOUNTAIN -> Material.SNOW_BLOCK;
            case DESERT -> Material.RED_SAND;
            case ISLAND -> Material.HEART_OF_THE_SEA;
            case NETHER -> Material.CRIMSON_FUNGUS;
            case SKY -> Material.FEATHER;
        };
    }
}
