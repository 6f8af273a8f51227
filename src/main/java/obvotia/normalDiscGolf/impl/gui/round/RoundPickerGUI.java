/*
 * Main round menu that turns each round format into a button, plus buttons for the clubhouse and
 * the guide. Clicking a format opens its CourseLobbiesGUI, except WEEKLY, and a right-clicked
 * DAILY, which close the menu and run a command instead. Every click action, here and in
 * CourseLobbiesGUI, goes through afterClick. That method moves the action to the next tick and
 * runs it only if the player still has the same menu open.
 */
package obvotia.normalDiscGolf.impl.gui.round;

import java.util.function.Consumer;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.common.button.Button;
import obvotia.normalDiscGolf.common.item.ItemBuilder;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.gui.ClubhouseMenu;
import obvotia.normalDiscGolf.impl.gui.InventoryGUI;
import obvotia.normalDiscGolf.impl.gui.PlayGuide;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.round.RoundFormat;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Mode picker: routes players into per-mode course lobbies or the daily/tournament commands.
 */
public final class RoundPickerGUI extends InventoryGUI {
    /**
     * All buttons are registered once in the constructor: clubhouse in slot 4, guide in 8, and
     * format buttons in slots 11–17 and 21–26.
     */
    public RoundPickerGUI() {
        super(MenuSkin.ROUNDS);

        addButton(4, new Button(new ItemBuilder(Material.SPRUCE_SIGN)
                .setDisplayName("&6Clubhouse")
                .setLore("&7Pro shop, Daily leaderboard, and practice.")
                .build()) {
            @Override public void onClick(InventoryClickEvent event) {
                afterClick(event, ClubhouseMenu::open);
            }
        });
        addButton(8, new Button(new ItemBuilder(Material.WRITTEN_BOOK)
                .setDisplayName("&bDisc Golf Guide")
                .setLore("&7Learn the controls and find practice.")
                .build()) {
            @Override public void onClick(InventoryClickEvent event) {
                afterClick(event, PlayGuide::open);
            }
        });

        addMode(11, Material.EMERALD, RoundFormat.FFA, "Play a free-for-all round.");
        addMode(12, Material.SLIME_BALL, RoundFormat.ONE_DISC, "Choose one disc for the whole round.");
        addMode(13, Material.GOLD_INGOT, RoundFormat.MATCH, "Play head-to-head. Win the most holes.");
        addMode(14, Material.AMETHYST_SHARD, RoundFormat.DISC_ROULETTE, "Draw a random disc for each throw.");
        addMode(15, Material.DIAMOND, RoundFormat.DOUBLES, "Play in two-player teams.");
        addMode(16, Material.LIME_DYE, RoundFormat.BEST_SHOT, "Both teammates throw, then choose a lie.");
        addMode(17, Material.ORANGE_DYE, RoundFormat.WORST_SHOT, "Both teammates throw. Play the worse result.");
        addMode(21, Material.CLOCK, RoundFormat.DAILY,
                "Same course for everyone today.", "&eRight-click for leaderboard");
        addMode(22, Material.BLAZE_POWDER, RoundFormat.ELIMINATION, "The highest score goes out after each hole.");
        addMode(23, Material.TARGET, RoundFormat.ACE_RACE, "One throw per short hole. Most aces wins.");
        addMode(24, Material.ENDER_EYE, RoundFormat.CLOSEST_TO_PIN, "One throw per hole. Land closest to the basket.");
        addMode(25, Material.FIREWORK_ROCKET, RoundFormat.ARCADE, "Stroke play with limited-use special discs.");
        addMode(26, Material.GOLDEN_HELMET, RoundFormat.WEEKLY, "See the next event and registration commands.");
    }

    /**
     * Lore is the description, then "Click to browse lobbies" unless the format is WEEKLY, then
     * any extra lines. DAILY with one extra gives three lines; WEEKLY with none gives one.
     */
    private void addMode(int slot, Material icon, RoundFormat format, String description, String... extra) {
        boolean scheduled = format == RoundFormat.WEEKLY;
        String[] lore = new String[extra.length + (scheduled ? 1 : 2)];
        lore[0] = "&7" + description;
        if (!scheduled) {
            lore[1] = "&eClick to browse lobbies";
        }
        // Extra lines are copied to the end of the array, so they follow the browse hint when
        // there is one and the description when there is not.
        System.arraycopy(extra, 0, lore, lore.length - extra.length, extra.length);
        addButton(slot, new Button(new ItemBuilder(icon)
                .setDisplayName("&a" + format.label())
                .setLore(lore)
                .build()) {
            @Override
            public void onClick(InventoryClickEvent event) {
                // Worked out on the click itself, so only a right-click on DAILY opens the
                // leaderboard command; a left-click on DAILY browses its lobbies like the other
                // formats.
                boolean leaderboard = format == RoundFormat.DAILY && event.isRightClick();
                afterClick(event, player -> {
                    if (scheduled || leaderboard) {
                        player.closeInventory();
                        player.performCommand(scheduled ? "ndg tournament" : "ndg daily");
                    } else {
                        NDGManager.getInstance().getGuiManager()
                                .openGUI(new CourseLobbiesGUI(format), player);
                    }
                });
            }
        });
    }

    /**
     * Runs the action on the next server tick instead of inside the click event, so opening or
     * closing inventories happens after the click has been handled. The top inventory is captured
     * now and compared then, so the action is dropped if the player logged off or moved to another
     * menu in the meantime.
     */
    static void afterClick(InventoryClickEvent event, Consumer<Player> action) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory source = event.getView().getTopInventory();
        Bukkit.getScheduler().runTask(
                NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class),
                () -> {
                    if (player.isOnline() && source.equals(player.getOpenInventory().getTopInventory())) {
                        action.accept(player);
                    }
                });
    }
}
