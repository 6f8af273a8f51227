/*
 * Builds a live scorecard inventory for the viewer's team in one round. redraw gathers a header,
 * one tile per hole, standings lines and ghost controls into a Card record, and it only repaints
 * when that Card differs from the last one drawn. Opening the menu draws once and starts a
 * repeating task that redraws every second, or closes the menu once the player's active round is
 * no longer this round. Closing the menu cancels that task. Checks on the round's subtype choose
 * the wording of totals, hole details and standings.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.round.AceRaceRound;
import obvotia.normalDiscGolf.impl.round.ClosestToPinRound;
import obvotia.normalDiscGolf.impl.round.EliminationRound;
import obvotia.normalDiscGolf.impl.round.MatchPlayRound;
import obvotia.normalDiscGolf.impl.round.RoundFormat;
import obvotia.normalDiscGolf.impl.round.RoundGhosts;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.SingleThrowRound;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/** GUI scorecard for the player's active round. */
public final class RoundScorecardMenu extends InventoryGUI {
    private final RoundImpl round;
    /**
     * The last Card painted. It starts as null, and card.equals(null) is false, so the first
     * redraw always paints.
     */
    private Card shown;
    /**
     * The handle of the repeating task started in onOpen. It stays null when the opener is not a
     * Player, because onOpen returns before scheduling.
     */
    private BukkitTask refresh;

    private RoundScorecardMenu(RoundImpl round) {
        super(MenuSkin.SCORECARD);
        this.round = round;
    }

    public static void open(Player player, RoundImpl round) {
        NDGManager.getInstance().getGuiManager().openGUI(new RoundScorecardMenu(round), player);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        redraw(player);
        NormalDiscGolfPlugin plugin = NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class);
        // The task first runs after 20 ticks and then every 20 ticks. The round check uses
        // reference identity, so a new round object for the same player also closes the menu.
        refresh = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (DiscFlightResolver.findActiveRound(player) != round) {
                player.closeInventory();
            } else {
                redraw(player);
            }
        }, 20L, 20L);
    }

    @Override
    public void onClose(InventoryCloseEvent event) {
        // Needs the null check because onOpen may return before the task is created.
        if (refresh != null) refresh.cancel();
    }

    private void redraw(Player player) {
        UUID viewer = player.getUniqueId();
        Team team = round.play().team(viewer);
        ScoreCard score = team == null ? null : round.getScoreCardByTeam(team);
        // Does nothing when the viewer has no team in this round or the team has no scorecard, so
        // the inventory keeps whatever it showed before.
        if (score == null) return;
        RoundFormat format = RoundFormat.of(round);
        String mode = format == null ? "Disc Golf" : format.label();
        // getCurrentHole is zero-based, so index 2 on a 9-hole course shows "Hole 3 / 9".
        List<String> header = List.of(mode + " · Hole " + (round.getCurrentHole() + 1)
            + " / " + round.getCourse().holes(), total(team, score),
            "Holes finished: " + finishedHoles(team, score) + " / "
                + round.getCourse().holes());
        List<Hole> holes = new ArrayList<>();
        RoundGhosts ghosts = round.play().ghosts();
        for (int hole = 0; hole < round.getCourse().holes(); hole++) {
            holes.add(hole(team, score, hole,
                ghosts == null ? null : ghosts.bestOnHole(viewer, hole)));
        }
        Card card = new Card(header, holes, standings(),
            round instanceof MatchPlayRound,
            ghosts == null ? null : ghosts.controls(viewer));
        // A record's equals compares each component, including the nested Hole records and lists.
        // When nothing visible has changed, the clear and repaint are skipped.
        if (card.equals(shown)) return;
        shown = card;
        Inventory menu = getInventory();
        menu.clear();
        menu.setItem(4, ShopItems.icon(Material.WRITTEN_BOOK,
            ChatColor.AQUA + "Your Scorecard", header.stream()
                .map(line -> ChatColor.GRAY + line).toArray(String[]::new)));
        for (int i = 0; i < holes.size(); i++) {
            Hole hole = holes.get(i);
            ItemStack item = ShopItems.icon(hole.icon(), hole.title(),
                hole.detail().toArray(String[]::new));
            // The stack size is the 1-based hole number. Hole tiles fill consecutive slots from 9
            // onward, and the same index sets their count.
            item.setAmount(i + 1);
            menu.setItem(9 + i, item);
        }
        // The standings book appears only with at least two lines. Match play always yields
        // exactly two, so it always gets a "Hole Wins" book.
        if (card.standings().size() > 1) menu.setItem(31, ShopItems.icon(
            Material.BOOK, ChatColor.GOLD + (card.match()
                ? "Hole Wins" : "Standings"), card.standings().stream()
                .map(line -> ChatColor.GRAY + line).toArray(String[]::new)));
        menu.setItem(45, ShopItems.icon(Material.ARROW,
            ChatColor.YELLOW + "Return to Round"));
        menu.setItem(49, ShopItems.icon(Material.PAPER,
            ChatColor.AQUA + "Show in Chat"));
        // Ghost controls are drawn only when the round has ghosts and they return controls for
        // this viewer.
        if (card.ghost() != null) drawGhostControls(card.ghost());
        // Runs after every slot has been set, so it sees the final contents of the inventory.
        applyTextures();
    }

    private void drawGhostControls(RoundGhosts.Controls ghost) {
        Inventory menu = getInventory();
        // Without a recording, only the informational clock goes in slot 53, and slots 47 and 51
        // stay empty. onClick ignores ghost slots in this state because recorded() is false.
        if (!ghost.recorded()) {
            menu.setItem(53, ShopItems.icon(Material.CLOCK,
                ChatColor.GRAY + "No Personal Ghost Yet", ChatColor.GRAY
                    + "Hole out on every hole to record your best."));
            return;
        }
        menu.setItem(47, ShopItems.icon(Material.SPYGLASS,
            ChatColor.AQUA + "Replay Ghost", ChatColor.GRAY
                + "Watch your best throws on this hole"));
        // visible outranks playing. This matches onClick, which sends "off" when either flag is
        // set and "on" otherwise.
        String toggle = ghost.visible() ? "Hide Ghost Paths"
            : ghost.playing() ? "Stop Ghost Replay" : "Show Ghost Paths";
        menu.setItem(51, ShopItems.icon(Material.AMETHYST_SHARD,
            ChatColor.AQUA + toggle));
        menu.setItem(53, ShopItems.icon(Material.CLOCK,
            ChatColor.AQUA + "Compare " + ghost.label() + " Ghost"));
    }

    private int finishedHoles(Team team, ScoreCard card) {
        // Single-throw rounds count every hole before the current one, plus the current hole once
        // the team has finished it. For example, index 3 finished gives 4. Other formats count the
        // recorded hole scores.
        if (round instanceof SingleThrowRound single) {
            return round.getCurrentHole() + (single.hasFinishedHole(team) ? 1 : 0);
        }
        return card.getHoleScores().size();
    }

    private String total(Team team, ScoreCard score) {
        if (round instanceof MatchPlayRound match) return match.scoreLine();
        if (round instanceof EliminationRound elimination) return elimination.stageLine();
        if (round instanceof AceRaceRound) return AceRaceRound.aceCount(score.getHoledOutCount());
        if (round instanceof ClosestToPinRound closest) return closest.total(team).label();
        // Stroke play shows the total relative to par, then the stroke count. For example, a total
        // score of 2 starts with "+2".
        return relative(score.getTotalScore()) + " · "
            + MatchPlayRound.strokeCount(score.getTotalStrokes());
    }

    private Hole hole(Team team, ScoreCard card, int hole, Integer ghostTarget) {
        boolean current = hole == round.getCurrentHole();
        String name = "Hole " + (hole + 1) + (current ? " · Current" : "");
        Material color = current ? Material.YELLOW_STAINED_GLASS_PANE
            : Material.GRAY_STAINED_GLASS_PANE;
        ArrayList<String> details = new ArrayList<>();
        // Single-throw colouring works like this: "Ace" is green, "Miss" or "No score" is red,
        // "Pending" keeps the yellow or gray of current versus other holes, and any other result
        // is green.
        if (round instanceof SingleThrowRound single) {
            String result = single.holeResult(team, hole);
            color = result.equals("Ace") ? Material.GREEN_STAINED_GLASS_PANE
                : result.equals("Miss") || result.equals("No score")
                ? Material.RED_STAINED_GLASS_PANE
                : result.equals("Pending") ? color : Material.GREEN_STAINED_GLASS_PANE;
            details.add(ChatColor.WHITE + result);
        } else {
            // holePars and getHoleScores are both looked up by the zero-based hole index.
            int par = round.getCourse().holePars().get(hole);
            details.add(ChatColor.GRAY + "Par " + par);
            Integer strokes = card.getHoleScores().get(hole);
            // A hole without a recorded score shows live strokes only if it is the current hole.
            // Otherwise it shows "Awaiting score".
            if (strokes == null) {
                details.add(ChatColor.WHITE + (current
                    ? MatchPlayRound.strokeCount(card.getCurrentStrokes()) + " so far"
                    : "Awaiting score"));
            } else {
                // With par 3, two strokes give -1, which is green "-1". Four strokes give +1 in
                // red, and three give yellow "Even par".
                int difference = strokes - par;
                color = difference < 0 ? Material.GREEN_STAINED_GLASS_PANE
                    : difference > 0 ? Material.RED_STAINED_GLASS_PANE
                    : Material.YELLOW_STAINED_GLASS_PANE;
                details.add(ChatColor.WHITE + MatchPlayRound.strokeCount(strokes)
                    + " · " + relative(difference));
                details.add(ChatColor.GRAY + (card.getBaskets().containsKey(hole)
                    ? "Basket" : "Recorded without a basket"));
            }
            if (round instanceof MatchPlayRound match) {
                // Adds the match-play description of this hole's result when a result with a
                // matching index exists.
                match.score().holes().stream().filter(result -> result.index() == hole)
                    .findFirst().ifPresent(result -> details.add(
                        ChatColor.AQUA + match.describe(result)));
            }
        }
        // The ghost target is the viewer's best recorded stroke count on this hole, if the ghosts
        // supply one.
        if (ghostTarget != null) details.add(ChatColor.AQUA + "Ghost target: "
            + MatchPlayRound.strokeCount(ghostTarget));
        return new Hole(color,
            (current ? ChatColor.GOLD : ChatColor.AQUA).toString() + name, details);
    }

    private List<String> standings() {
        if (round instanceof AceRaceRound ace) {
            return ace.standings().stream().map(AceRaceRound.Standing::line).toList();
        }
        if (round instanceof ClosestToPinRound closest) {
            return closest.standings().stream().map(ClosestToPinRound.Standing::line).toList();
        }
        if (round instanceof MatchPlayRound match) {
            return List.of(match.scoreLine(), match.resultsLine());
        }
        // Default standings sort by total score, then total strokes, then team name, so ties have
        // a stable order. In elimination rounds, safe teams show "Safe". Other teams show their
        // recorded strokes on the current hole, or their in-progress strokes when that hole has no
        // score yet.
        return round.getScoreCards().entrySet().stream()
            .sorted(Comparator.comparingInt(
                    (Map.Entry<Team, ScoreCard> row) -> row.getValue().getTotalScore())
                .thenComparingInt(row -> row.getValue().getTotalStrokes())
                .thenComparing(row -> teamName(row.getKey())))
            .map(row -> teamName(row.getKey()) + " · "
                + (round instanceof EliminationRound elimination
                ? (elimination.isSafe(row.getKey()) ? "Safe"
                : MatchPlayRound.strokeCount(row.getValue().getHoleScores()
                    .getOrDefault(round.getCurrentHole(),
                        row.getValue().getCurrentStrokes())))
                : relative(row.getValue().getTotalScore()) + " · "
                    + MatchPlayRound.strokeCount(row.getValue().getTotalStrokes())))
            .toList();
    }

    private static String teamName(Team team) {
        return team.getTeamMembers().stream().map(RoundScorecardMenu::playerName)
            .collect(Collectors.joining(", "));
    }

    private static String playerName(UUID id) {
        Player player = Bukkit.getPlayer(id);
        // Uses the online name first, then the offline player's name, and falls back to the UUID
        // text when neither is known.
        String name = player == null ? Bukkit.getOfflinePlayer(id).getName() : player.getName();
        return name == null ? id.toString() : name;
    }

    private static String relative(int score) {
        // 0 gives "Even par", 3 gives "+3" and -2 gives "-2", because Integer.toString already
        // includes the minus sign.
        return score == 0 ? "Even par" : score > 0 ? "+" + score : Integer.toString(score);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Only left clicks by players count. Raw slots below 54 refer to this menu's own
        // inventory.
        if (!event.isLeftClick() || !(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        RoundGhosts ghosts = round.play().ghosts();
        boolean ghostControl = slot == 47 || slot == 51 || slot == 53;
        // Continues only for return (45), chat (49), or a ghost slot (47, 51, 53) when the round
        // has ghosts.
        if (slot != 45 && slot != 49 && (!ghostControl || ghosts == null)) return;
        ShopItems.navigate(player, getInventory(), () -> {
            // The round is checked again inside the callback because it may have ended between
            // drawing and clicking.
            if (DiscFlightResolver.findActiveRound(player) != round) {
                player.closeInventory();
                return;
            }
            if (ghostControl) {
                RoundGhosts.Controls control = ghosts.controls(player.getUniqueId());
                // Makes a click on the "No Personal Ghost Yet" clock in slot 53, or on an empty
                // ghost slot, a no-op.
                if (!control.recorded()) return;
                if (slot == 51) {
                    ghosts.command(player, control.visible() || control.playing()
                        ? "off" : "on");
                    // The toggle in slot 51 stays in the menu and redraws so its label flips.
                    // Slots 47 and 53 close the menu first, then send "play" or "compare".
                    redraw(player);
                } else {
                    player.closeInventory();
                    ghosts.command(player, slot == 47 ? "play" : "compare");
                }
                return;
            }
            // Slot 45 only closes the menu. Slot 49 also runs the text scorecard command after
            // closing.
            player.closeInventory();
            if (slot == 49) player.performCommand("ndg score text");
        });
    }

    private record Hole(Material icon, String title, List<String> detail) {}

    /**
     * Holds everything redraw would paint, so equality on it decides whether a repaint is needed.
     */
    private record Card(List<String> header, List<Hole> holes, List<String> standings,
                        boolean match, RoundGhosts.Controls ghost) {}
}
