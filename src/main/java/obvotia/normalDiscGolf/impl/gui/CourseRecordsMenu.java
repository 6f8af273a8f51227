/*
 * Displays ranked stroke-play standings for one course layout, 36 rows per page, in three modes
 * picked by which static opener is used: a saved course, the live Featured Challenge, or an
 * archived week. Each opener fixes the back and chat-text commands, the challenge definition, the
 * archived flag and the personal best, and the constructor derives the skin and title from them.
 * onOpen and the paging clicks redraw through render, which highlights the viewer's own rows and
 * adds challenge-only buttons when a challenge is set and not archived. Navigation buttons run
 * chat commands rather than opening other screens directly.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.competition.StrokeStandings;
import obvotia.normalDiscGolf.impl.course.library.CourseLibraryEntry;
import obvotia.normalDiscGolf.impl.course.library.FeaturedChallenge;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.util.Bounds;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/**
 * Paginated stroke-play records for one saved or Featured course layout.
 *
 * <p>Rows arrive already ranked. Saved courses, the current Featured Challenge
 * and archived challenges share this screen, differing only in navigation,
 * replay controls, and week-specific context.</p>
 */
public final class CourseRecordsMenu extends InventoryGUI {
    private static final int FIRST_ENTRY = 9;
    private static final int PAGE_SIZE = 36;
    private final CourseLibraryEntry entry;
    private final List<StrokeStandings.Standing> standings;
    /**
     * Command run by the back button in slot 45.
     */
    private final String backCommand;
    /**
     * Command run by the "Show in Chat" button in slot 53.
     */
    private final String textCommand;
    /**
     * Null for a saved course; when set, render adds the layout lore, the week lines and the
     * weekly wording.
     */
    private final FeaturedChallenge.Definition challenge;
    /**
     * True only from openArchivedChallenge; it hides the play, archive and challenge-best buttons
     * and turns off their clicks.
     */
    private final boolean archived;
    /**
     * Only openChallenge passes a value; when it is null on a live challenge, slot 51 reads
     * "Personal best unavailable".
     */
    private final FeaturedChallenge.PersonalBest personalBest;
    private int page;

    private CourseRecordsMenu(
            CourseLibraryEntry entry,
            List<StrokeStandings.Standing> standings,
            String backCommand,
            String textCommand,
            FeaturedChallenge.Definition challenge,
            boolean archived,
            FeaturedChallenge.PersonalBest personalBest
    ) {
        // Title priority is archived, then saved course, then live challenge; the skin only tells
        // saved courses from challenges.
        super(
                challenge == null ? MenuSkin.SCORECARD : MenuSkin.CHALLENGE,
                archived ? "Archived Challenge" : challenge == null ? "Course Records" : "Featured Challenge"
        );
        this.entry = entry;
        this.standings = standings;
        this.backCommand = backCommand;
        this.textCommand = textCommand;
        this.challenge = challenge;
        this.archived = archived;
        this.personalBest = personalBest;
    }

    public static void open(
            Player player,
            CourseLibraryEntry entry,
            List<StrokeStandings.Standing> standings,
            String backCommand,
            String textCommand
    ) {
        NDGManager.getInstance().getGuiManager().openGUI(
                new CourseRecordsMenu(entry, standings, backCommand, textCommand, null, false, null),
                player
        );
    }

    public static void openChallenge(
            Player player,
            FeaturedChallenge.Definition challenge,
            List<StrokeStandings.Standing> standings,
            FeaturedChallenge.PersonalBest personalBest
    ) {
        // The back button returns to "ndg featured" and the text button prints the same records in
        // chat.
        NDGManager.getInstance().getGuiManager().openGUI(
                new CourseRecordsMenu(
                        challenge.entry(),
                        standings,
                        "ndg featured",
                        "ndg featured challenge records",
                        challenge,
                        false,
                        personalBest
                ),
                player
        );
    }

    public static void openArchivedChallenge(
            Player player,
            FeaturedChallenge.Definition challenge,
            List<StrokeStandings.Standing> standings
    ) {
        // The archive command is the back target, and appending the week and "text" forms the chat
        // version of that week's records.
        String archive = "ndg featured challenge archive";
        NDGManager.getInstance().getGuiManager().openGUI(
                new CourseRecordsMenu(
                        challenge.entry(),
                        standings,
                        archive,
                        archive + " " + challenge.week() + " text",
                        challenge,
                        true,
                        null
                ),
                player
        );
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        // The viewer's UUID lets render highlight that player's rows and best score.
        render(event.getPlayer().getUniqueId());
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Anything but a left click from a player is ignored, including right and shift clicks on
        // buttons.
        if (event.getClick() != ClickType.LEFT
                || !(event.getWhoClicked() instanceof Player player)) return;

        switch (event.getRawSlot()) {
            case 45 -> ShopItems.navigate(
                    player,
                    getInventory(),
                    () -> player.performCommand(backCommand)
            );
            case 46 -> {
                // Slots 46 and 47 hold buttons only for a live challenge, so the same check makes
                // clicks on those empty slots do nothing in the other modes.
                if (challenge != null && !archived) {
                    ShopItems.navigate(
                            player,
                            getInventory(),
                            () -> player.performCommand("ndg featured challenge play " + challenge.week())
                    );
                }
            }
            case 47 -> {
                if (challenge != null && !archived) {
                    ShopItems.navigate(
                            player,
                            getInventory(),
                            () -> player.performCommand("ndg featured challenge archive")
                    );
                }
            }
            case 48 -> {
                // Both paging guards use the same conditions under which render draws the arrows.
                if (page > 0) {
                    page--;
                    render(player.getUniqueId());
                }
            }
            case 50 -> {
                if (page + 1 < pages()) {
                    page++;
                    render(player.getUniqueId());
                }
            }
            case 53 -> ShopItems.navigate(
                    player,
                    getInventory(),
                    () -> player.performCommand(textCommand)
            );
            // Slots 49 and 51 and every standing row are display-only.
            default -> {
            }
        }
    }

    private void render(UUID viewer) {
        Inventory menu = getInventory();
        menu.clear();
        // Saved courses start from an empty lore list; challenges start from the layout lore,
        // which the next lines extend.
        List<String> details = challenge == null ? new ArrayList<>() : CourseDetailsMenu.layoutLore(entry);
        if (challenge != null) {
            // The archived wording treats nextWeek as the day that week ended, the live wording as
            // the day the next layout arrives.
            details.add(ChatColor.GRAY + "Week of " + challenge.week() + " UTC");
            details.add(ChatColor.GRAY + (archived
                    ? "Week ended on " + challenge.nextWeek() + " at 00:00 UTC"
                    : "Next layout on " + challenge.nextWeek() + " at 00:00 UTC"));
        }
        // Added last in every mode, so the page counter is always the final header line.
        details.add(ChatColor.GRAY + "Stroke play \u2022 Page " + (page + 1) + "/" + pages());
        menu.setItem(4, ShopItems.icon(
                Material.WRITTEN_BOOK,
                ChatColor.GOLD + entry.displayName(),
                details.toArray(String[]::new)
        ));
        // The empty-state text names what would create a record in each mode.
        if (standings.isEmpty()) {
            menu.setItem(22, ShopItems.icon(
                    Material.BOOK,
                    ChatColor.YELLOW + "No completed cards yet",
                    ChatColor.GRAY + (archived
                                    ? "Nobody posted a score that week."
                                    : challenge == null
                                    ? "Hole out on every hole in a saved-layout stroke round."
                                    : "Hole out on every hole in the Featured Challenge.")
            ));
        }
        int start = page * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, standings.size()); index++) {
            StrokeStandings.Standing row = standings.get(index);
            // Rows belonging to the viewer get a gold nugget and a gold name so they stand out on
            // any page.
            boolean own = viewer.equals(row.entry().player());
            // Integer.toString makes the right operand a String, which Java needs to treat + as
            // concatenation after the ChatColor operand; a bare int there would not compile.
            menu.setItem(FIRST_ENTRY + index - start, ShopItems.icon(
                    own ? Material.GOLD_NUGGET : Material.PAPER,
                    (own ? ChatColor.GOLD : ChatColor.AQUA)
                            + Integer.toString(row.place()) + ". " + row.entry().name(),
                    ChatColor.WHITE + row.entry().score()
            ));
        }

        // Takes the viewer's first row in list order, which with ranked input is their best place;
        // it searches all standings, not just the shown page.
        StrokeStandings.Standing best = standings.stream()
                .filter(row -> viewer.equals(row.entry().player()))
                .findFirst()
                .orElse(null);
        // Slot 49 comes from the standings list in every mode, while slot 51 below comes from the
        // separately supplied personal best.
        menu.setItem(49, ShopItems.icon(
                Material.FIREWORK_STAR,
                ChatColor.GOLD + (challenge == null ? "Your Course Best" : "Your Weekly Best"),
                ChatColor.WHITE + (best == null
                        ? "No completed card yet"
                        : best.entry().score() + " \u2022 Place " + best.place())
        ));
        menu.setItem(45, ShopItems.icon(
                Material.ARROW,
                ChatColor.YELLOW + (archived
                        ? "Back to Archive"
                        : challenge == null ? "Back to Course" : "Back to Featured Courses")
        ));
        if (challenge != null && !archived) {
            menu.setItem(46, ShopItems.icon(
                    Material.EMERALD,
                    ChatColor.GREEN + "Play Featured Challenge",
                    ChatColor.GRAY + "Queue solo or with your party.",
                    ChatColor.GRAY + "Starter discs, equal skills, and calm wind.",
                    ChatColor.AQUA + "Replay your personal-best ghost from the scorecard."
            ));
            menu.setItem(47, ShopItems.icon(
                    Material.WRITTEN_BOOK,
                    ChatColor.AQUA + "Past Featured Challenges"
            ));
            // Three outcomes for the score line: null personalBest is "unavailable", a personal
            // best without a score means no completed card, otherwise the score itself; the ghost
            // line depends only on hasGhost.
            StrokeStandings.Entry score = personalBest == null ? null : personalBest.score();
            menu.setItem(51, ShopItems.icon(
                    Material.SPYGLASS,
                    ChatColor.GOLD + "Your Challenge Best",
                    ChatColor.WHITE + (personalBest == null
                            ? "Personal best unavailable"
                            : score == null ? "No completed challenge card on this layout"
                            : score.score()),
                    personalBest != null && personalBest.hasGhost()
                            ? ChatColor.GREEN + "Personal ghost ready"
                            : ChatColor.GRAY + "No personal ghost available"
            ));
        }
        if (page > 0) {
            menu.setItem(48, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Previous Page"));
        }
        if (page + 1 < pages()) {
            menu.setItem(50, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Next Page"));
        }
        menu.setItem(53, ShopItems.icon(
                Material.PAPER,
                ChatColor.AQUA + "Show in Chat"
        ));
    }

    private int pages() {
        // At least one page, so an empty board reads "Page 1/1" and never shows a Next arrow.
        return Math.max(1, Bounds.ceilDiv(standings.size(), PAGE_SIZE));
    }
}
