/*
 * Shows a player's clubhouse statistics in one chest inventory that switches between two views.
 * The main view shows the daily challenge, basket stats, medals and buttons into other menus and
 * commands. The records view pages through the player's best scorecards. showingRecords picks the
 * view and recordsPage picks the records page. Opening the menu, and every click that changes that
 * state, calls refresh, which wipes the inventory and redraws the current view from the player's
 * stored data.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseMedal;
import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseProgress;
import obvotia.normalDiscGolf.impl.player.clubhouse.DailyChallenge;
import obvotia.normalDiscGolf.impl.player.score.PDGARating;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.round.RoundFormat;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

public final class ClubhouseMenu extends InventoryGUI {
    /**
     * Groups the round formats listed together on one records page; the icon is used on the button
     * that leads to this page.
     */
    private record RecordPage(String title, Material icon, List<RoundFormat> formats) {}

    private static final List<RecordPage> RECORD_PAGES = List.of(
            new RecordPage("FFA and Doubles Scorecards", Material.BOOK, List.of(RoundFormat.FFA, RoundFormat.DOUBLES)),
            new RecordPage("Best and Worst Shot Scorecards", Material.LIME_DYE, List.of(RoundFormat.BEST_SHOT, RoundFormat.WORST_SHOT)),
            new RecordPage("One Disc and Roulette Scorecards", Material.SLIME_BALL, List.of(RoundFormat.ONE_DISC, RoundFormat.DISC_ROULETTE))
    );

    /**
     * Toggled by slot 16 in the main view and by slot 45 in the records view.
     */
    private boolean showingRecords;
    /**
     * Index into RECORD_PAGES; it advances with wraparound on slot 53 and is kept when leaving and
     * re-entering the records view.
     */
    private int recordsPage;

    public static void open(Player player) {
        NDGManager.getInstance().getGuiManager().openGUI(new ClubhouseMenu(), player);
    }

    /**
     * Private, so menus are only created through open, which hands them to the GUI manager.
     */
    private ClubhouseMenu() {
        super(MenuSkin.CLUBHOUSE);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            refresh(player);
        }
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (event.getClick() != ClickType.LEFT || !(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        // Because && binds tighter than ||, slot 16 toggles only from the main view and slot 45
        // only from the records view. In the main view, slot 45 falls through to the Pro Shop case
        // instead.
        if (!showingRecords && slot == 16 || showingRecords && slot == 45) {
            showingRecords = !showingRecords;
            refresh(player);
            return;
        }
        if (showingRecords && slot == 53) {
            // With three pages, page 2 becomes (2 + 1) % 3 = 0 and wraps back to the first page.
            recordsPage = (recordsPage + 1) % RECORD_PAGES.size();
            refresh(player);
            return;
        }
        // The records view reuses main-view slot numbers for its own items, so its other clicks
        // must stop here, before the main-view switch.
        if (showingRecords) return;
        switch (slot) {
            // Clicking the daily challenge redraws the menu so its progress count is current.
            case 4 -> refresh(player);
            case 31 -> ShopItems.navigate(player, getInventory(), () -> {
                player.closeInventory();
                player.performCommand("ndg career");
            });
            case 33 -> ShopItems.navigate(player, getInventory(), () -> FeaturedCoursesMenu.open(player));
            case 37 -> ShopItems.navigate(player, getInventory(), () -> {
                player.closeInventory();
                player.performCommand("ndg clubhouse visit");
            });
            case 39 -> ShopItems.navigate(player, getInventory(), () -> {
                player.closeInventory();
                player.performCommand("ndg daily");
            });
            case 41 -> ShopItems.navigate(player, getInventory(),
                    () -> NDGManager.getInstance().getClubhouse().openPractice(player));
            case 43 -> ShopItems.navigate(player, getInventory(), () -> CourseLibraryMenu.open(player));
            case 45 -> ShopItems.navigate(player, getInventory(), () -> DiscShop.open(player));
            case 47 -> ShopItems.navigate(player, getInventory(), () -> BagMenu.open(player));
            case 49 -> ShopItems.navigate(player, getInventory(), () -> player.performCommand("ndg menu"));
            case 51 -> ShopItems.navigate(player, getInventory(), () -> PlayGuide.open(player));
            case 53 -> ShopItems.navigate(player, getInventory(), () -> DecalShop.open(player));
            default -> {
            }
        }
    }

    private void refresh(Player player) {
        Inventory menu = getInventory();
        // Both views use different slots, so the old view's items must be cleared before drawing
        // the new one.
        menu.clear();
        PlayerData playerData = NDGManager.getInstance().getPlayerDataManager().getOrCreatePlayerData(player.getUniqueId());
        ClubhouseProgress progress = playerData.getClubhouse();
        if (showingRecords) {
            showRecords(menu, progress);
            return;
        }
        // The day is taken in UTC, so the chosen challenge and its progress key change at midnight
        // UTC, as the lore says.
        LocalDate day = LocalDate.now(ZoneOffset.UTC);
        DailyChallenge daily = DailyChallenge.forDay(day);
        int count = progress.dailyProgress(day);
        // The challenge shows as complete only when the count equals the target; otherwise it
        // shows count, target and reward.
        menu.setItem(4, ShopItems.icon(Material.CLOCK, ChatColor.GOLD + daily.title(), ChatColor.GRAY + daily.description(),
                count == daily.target()
                        ? ChatColor.GREEN + "Complete · reward earned"
                        : ChatColor.AQUA + "" + count + " / " + daily.target() + " · " + daily.credits() + " credits",
                ChatColor.GRAY + "Rotates daily at midnight UTC"));
        menu.setItem(10, ShopItems.icon(Material.IRON_BARS, ChatColor.AQUA + "Personal Baskets",
                ChatColor.GRAY + "Baskets: " + progress.baskets(),
                ChatColor.GRAY + "Under par: " + progress.underPar(),
                ChatColor.GRAY + "Aces: " + progress.aces()));
        // A longest basket of zero shows a prompt instead. Locale.ROOT keeps a dot as the decimal
        // separator, for example "12.5 blocks".
        menu.setItem(12, ShopItems.icon(Material.SPYGLASS, ChatColor.AQUA + "Longest Basket",
                ChatColor.GRAY + (progress.longestBasket() > 0
                        ? String.format(Locale.ROOT, "%.1f blocks", progress.longestBasket())
                        : "Sink a basket to set a record.")));
        menu.setItem(14, ShopItems.icon(Material.BLAZE_POWDER, ChatColor.GOLD + "Best Basket Streak",
                ChatColor.GRAY + "" + progress.bestStreak() + " consecutive holes"));
        menu.setItem(16, ShopItems.icon(Material.WRITTEN_BOOK, ChatColor.AQUA + "Best Scorecards",
                ChatColor.GRAY + "Click for your round records"));

        PDGARating rating = playerData.getRating();
        menu.setItem(31, ShopItems.icon(Material.EXPERIENCE_BOTTLE, ChatColor.GOLD + "Career",
                ChatColor.AQUA + rating.getCareerDivision().label(),
                ChatColor.GRAY + (rating.getRating() == 0 ? "Unrated" : "Rating " + rating.getRating()),
                ChatColor.GRAY + "Click to view skills and rating progress"));
        menu.setItem(33, ShopItems.icon(Material.WRITTEN_BOOK, ChatColor.GOLD + "Featured Courses",
                ChatColor.GRAY + "Preview and play courses pinned by this server"));

        // Medals fill consecutive slots from 19 in enum order; earned ones get a gold icon, the
        // rest show their credit reward.
        int slot = 19;
        for (ClubhouseMedal medal : ClubhouseMedal.values()) {
            boolean earned = progress.medals().contains(medal);
            menu.setItem(slot++, ShopItems.icon(earned ? Material.GOLD_INGOT : Material.IRON_NUGGET,
                    (earned ? ChatColor.GOLD : ChatColor.GRAY) + medal.title(),
                    ChatColor.GRAY + medal.description(),
                    earned ? ChatColor.GREEN + "Earned" : ChatColor.YELLOW + "" + medal.credits() + " credits"));
        }

        menu.setItem(45, ShopItems.icon(Material.EMERALD, ChatColor.GREEN + "Pro Shop"));
        // The clubhouse visit and practice buttons are drawn only when the clubhouse reports it is
        // available.
        if (NDGManager.getInstance().getClubhouse().available()) {
            menu.setItem(37, ShopItems.icon(Material.SPRUCE_SIGN, ChatColor.GOLD + "Visit the Clubhouse"));
            menu.setItem(41, ShopItems.icon(Material.TARGET, ChatColor.GREEN + "Practice Lanes",
                    ChatColor.GRAY + "Try a disc while you queue"));
        }
        menu.setItem(39, ShopItems.icon(Material.CLOCK, ChatColor.AQUA + "Daily Leaderboard"));
        menu.setItem(43, ShopItems.icon(Material.MAP, ChatColor.AQUA + "Course Library",
                ChatColor.GRAY + "Browse and replay your saved courses"));
        menu.setItem(47, ShopItems.icon(Material.BUNDLE, ChatColor.AQUA + "Your Bag"));
        menu.setItem(49, ShopItems.icon(Material.COMPASS, ChatColor.GREEN + "Play a Round",
                ChatColor.GRAY + "Balance: " + playerData.getDiscBag().credits() + " credits"));
        menu.setItem(51, ShopItems.icon(Material.WRITTEN_BOOK, ChatColor.AQUA + "Disc Golf Guide",
                ChatColor.GRAY + "Controls, scoring, and shortcuts"));
        menu.setItem(53, ShopItems.icon(Material.FIREWORK_STAR, ChatColor.LIGHT_PURPLE + "Score Decals"));
    }

    private void showRecords(Inventory menu, ClubhouseProgress progress) {
        RecordPage page = RECORD_PAGES.get(recordsPage);
        menu.setItem(4, ShopItems.icon(Material.WRITTEN_BOOK, ChatColor.AQUA + page.title(),
                ChatColor.GRAY + "Hole out on every hole to qualify.",
                ChatColor.GRAY + "Records are separate by format and round length."));
        // Each format on the page gets one item per round length from 1 to 18 holes that has a
        // best score, keyed "<format id>-<holes>". Lengths with no record are skipped without
        // leaving a gap. Two formats give at most 36 items in slots 9 to 44, clear of the buttons
        // at 45 and 53.
        int slot = 9;
        for (RoundFormat format : page.formats()) {
            for (int holes = 1; holes <= 18; holes++) {
                Integer score = progress.bestCards().get(format.id() + "-" + holes);
                if (score == null) continue;
                // Scores are relative to par: 0 reads "Even par", 3 reads "+3", and -2 keeps its
                // own sign as "-2".
                String relative = score == 0 ? "Even par" : (score > 0 ? "+" : "") + score;
                menu.setItem(slot++, ShopItems.icon(Material.PAPER,
                        ChatColor.AQUA + format.label() + " · " + holes + (holes == 1 ? " hole" : " holes"),
                        ChatColor.GRAY + relative));
            }
        }
        menu.setItem(45, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Back to Clubhouse"));
        // The next button shows the title and icon of the page a click on slot 53 moves to,
        // wrapping from the last page to the first.
        RecordPage next = RECORD_PAGES.get((recordsPage + 1) % RECORD_PAGES.size());
        menu.setItem(53, ShopItems.icon(next.icon(), ChatColor.YELLOW + next.title()));
    }
}
