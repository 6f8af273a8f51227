/*
 * Shows each player in a live round a private sidebar and an action-bar hint, refreshed on every
 * call to update. Round-wide data is gathered once per call: the mode casts, the title and the
 * shared standings rows. Then, for each online team member, a Sidebar is created on first sight,
 * fed the seven fixed rows plus the standings, and a single hint is sent to that player. The
 * boards map holds each player's Sidebar until remove or dispose gives back the scoreboard the
 * player had before.
 */
package obvotia.normalDiscGolf.impl.round;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import obvotia.normalDiscGolf.api.team.Team;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.player.score.ScoreCard;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.resourcepack.RoundHudSkin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Sidebar plus private action-bar HUD for a live round.
 */
public final class RoundHud {
    /**
     * Row cap. Row i is scored MAX_LINES - i, so row 0 scores 15 and row 14 scores 1, and the
     * sidebar's descending sort keeps list order. Each row's entry is one hex digit, 0 to e.
     */
    private static final int MAX_LINES = 15;
    /**
     * Badges by row index. They line up with the seven fixed rows built in update: hole, par and
     * distance, strokes, score, turn, time, and the standings header. Standings rows past index 6
     * get no badge.
     */
    private static final RoundHudSkin[] ROW_BADGES = {
            RoundHudSkin.HOLE, RoundHudSkin.DISTANCE, RoundHudSkin.STROKES, RoundHudSkin.SCORE,
            RoundHudSkin.TURN, RoundHudSkin.TIME, RoundHudSkin.STANDINGS
    };

    private final RoundImpl round;
    /**
     * Keyed by player UUID. An entry is added on the first update that finds the player online.
     */
    private final Map<UUID, Sidebar> boards = new HashMap<>();

    /**
     * One player's private scoreboard. It keeps the scoreboard that was replaced so remove can put
     * it back.
     */
    private static final class Sidebar {
        private final Scoreboard original;
        private final Scoreboard board;
        private final Objective objective;
        private int visibleRows;
        private boolean textured;

        private Sidebar(Player player, String title, boolean textured) {
            // Captured before setScoreboard below, otherwise the private board would be saved as
            // the one to restore.
            this.original = player.getScoreboard();
            this.board = Bukkit.getScoreboardManager().getNewScoreboard();
            this.textured = textured;
            this.objective = board.registerNewObjective("ndg", Criteria.DUMMY, displayTitle(title, textured));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            player.setScoreboard(board);
        }

        /**
         * In textured mode, colour codes are stripped and the title is recoloured bold green
         * inside the banner label. Otherwise the title passes through unchanged.
         */
        private static String displayTitle(String title, boolean textured) {
            return textured
                    ? RoundHudSkin.BANNER.label("§a§l" + ChatColor.stripColor(title))
                    : title;
        }

        private void update(List<String> lines, String title, boolean textured) {
            // The display name is rewritten only when the textured state flips. A new title string
            // by itself leaves the name as first set.
            if (this.textured != textured) {
                this.textured = textured;
                objective.setDisplayName(displayTitle(title, textured));
            }
            int count = Math.min(MAX_LINES, lines.size());
            for (int i = 0; i < count; i++) {
                // A fixed entry per row. The visible text lives in the team prefix, so changing a
                // row never touches its score entry.
                String entry = "§" + Integer.toHexString(i);
                String rowId = "ndg" + i;
                org.bukkit.scoreboard.Team team = board.getTeam(rowId);
                // Each row's team is registered once and bound to its entry, then reused on later
                // calls.
                if (team == null) {
                    team = board.registerNewTeam(rowId);
                    team.addEntry(entry);
                }
                String text = textured && i < ROW_BADGES.length
                        ? ROW_BADGES[i].label(lines.get(i))
                        : lines.get(i);
                // Skips the call when the prefix is unchanged.
                if (!text.equals(team.getPrefix())) team.setPrefix(text);
                // Only rows that were not shown before get a score; older rows already hold
                // MAX_LINES - i. Example: going from 8 to 10 rows scores rows 8 and 9 as 7 and 6.
                if (i >= visibleRows) objective.getScore(entry).setScore(MAX_LINES - i);
            }
            // Rows left over from a longer previous list are reset so they disappear. Their teams
            // stay registered for reuse.
            for (int i = count; i < visibleRows; i++) {
                board.resetScores("§" + Integer.toHexString(i));
            }
            visibleRows = count;
        }
    }

    public RoundHud(RoundImpl round) {
        this.round = round;
    }

    /**
     * seconds appears in the Time row. Everything before the player loop is computed once and
     * shared by all players.
     */
    public void update(long seconds) {
        RoundPlayState play = round.play();
        // active is null when the current team has no thrower, which leads to the "Waiting" texts.
        UUID active = play.thrower(play.currentTeam());
        Player thrower = active == null ? null : org.bukkit.Bukkit.getPlayer(active);
        // Each mode cast is null unless the round is that subtype. Later branches pick rows by
        // which cast is non-null.
        MatchPlayRound match = round instanceof MatchPlayRound ? (MatchPlayRound) round : null;
        EliminationRound elimination = round instanceof EliminationRound ? (EliminationRound) round : null;
        AceRaceRound aceRace = round instanceof AceRaceRound ? (AceRaceRound) round : null;
        ClosestToPinRound closest = round instanceof ClosestToPinRound ? (ClosestToPinRound) round : null;
        SingleThrowRound single = round instanceof SingleThrowRound ? (SingleThrowRound) round : null;
        List<AceRaceRound.Standing> aceStandings =
                aceRace == null ? List.of() : aceRace.standings();
        List<ClosestToPinRound.Standing> closestStandings =
                closest == null ? List.of() : closest.standings();
        Team choosing = play.choosingLie();
        boolean paired = play.usesPairedAttempts();
        // The upper-cased mode label is used for any of these variants; every other round gets the
        // generic heading.
        String title = paired || play.usesOneDisc() || play.usesRoulette() || elimination != null
                || single != null || round instanceof ArcadeRound
                || round instanceof CompetitionRound
                ? "§2§l" + RoundFormat.of(round).label().toUpperCase(Locale.ROOT)
                : "§2§lNORMAL DISC GOLF";
        // The first matching branch wins: ace race, then closest to pin, then match play (both
        // sides plus halved holes). Otherwise the eight lowest totals are shown in ascending
        // order, so totals 3, -1, 5 are listed as -1, 3, 5.
        List<String> standings = new ArrayList<>();
        if (aceRace != null) {
            for (AceRaceRound.Standing entry : aceStandings) standings.add("§7" + entry.line());
        } else if (closest != null) {
            for (ClosestToPinRound.Standing entry : closestStandings) standings.add("§7" + entry.line());
        } else if (match != null) {
            for (UUID side : List.of(match.score().first(), match.score().second())) {
                standings.add("§7" + match.playerName(side) + ": §f" + match.score().wins(side));
            }
            standings.add("§7Halved: §f" + match.score().halved());
        } else {
            round.getScoreCards().entrySet().stream()
                    .sorted(Comparator.comparingInt(e -> e.getValue().getTotalScore()))
                    .limit(8).forEach(e -> {
                // The row is named after the team's first member. If there is none or that member
                // is offline, "Team" is shown.
                UUID owner = e.getKey().getTeamMembers().stream().findFirst().orElse(null);
                Player member = owner == null ? null : org.bukkit.Bukkit.getPlayer(owner);
                // In elimination, safe teams show "Safe". Others show this hole's recorded score,
                // or their current strokes if nothing has been recorded yet.
                String score = elimination == null ? String.valueOf(e.getValue().getTotalScore())
                        : elimination.isSafe(e.getKey()) ? "Safe"
                        : String.valueOf(e.getValue().getHoleScores().getOrDefault(
                                round.getCurrentHole(), e.getValue().getCurrentStrokes()));
                standings.add("§7" + (member == null ? "Team" : member.getName())
                        + ": §f" + score);
            });
        }
        for (Team team : round.getTeams()) {
            for (UUID id : team.getTeamMembers()) {
                Player player = org.bukkit.Bukkit.getPlayer(id);
                // Offline members are skipped entirely and get no sidebar.
                if (player == null) continue;
                boolean textured = MenuSkin.available(player);
                // textured is only used here when the board is first created. Later changes reach
                // the board through Sidebar.update.
                Sidebar sidebar = boards.computeIfAbsent(id, ignored -> new Sidebar(player, title, textured));
                ScoreCard card = round.getScoreCardByTeam(team);
                Location lie = play.lie(team);
                // With no lie the distance shows as 0.
                double distance = lie == null ? 0 : lie.distance(round.getCourse().basket(player.getWorld(), round.getCurrentHole()));
                // A finished-hole score is looked up only for these modes. When one is found, the
                // Strokes row reads "N (in)".
                Integer scored = match != null || elimination != null || paired || round instanceof DailyRound
                        ? card == null ? null : card.getHoleScores().get(round.getCurrentHole())
                        : null;
                // These seven rows must stay in the order of ROW_BADGES, because badges are picked
                // by index.
                List<String> lines = new ArrayList<>(List.of(
                        "§aHole " + (round.getCurrentHole() + 1) + " / " + round.getCourse().holes(),
                        (single == null ? "§fPar " + round.getCourse().holePars().get(round.getCurrentHole()) : "§fOne throw")
                                + (textured ? " §f• " : " §7• ") + Math.round(distance) + " blocks"
                                + (round.play().ghosts() == null ? "" : round.play().ghosts().target(id, round.getCurrentHole())),
                        single != null
                                ? "§fAttempt: " + single.holeResult(team)
                                : "§fStrokes: " + (scored != null ? scored + " (in)"
                                : card == null ? "0" : card.getCurrentStrokes()),
                        closest != null ? "§6Total: " + closest.total(team).label()
                                : aceRace != null ? "§6Aces: " + card.getHoledOutCount()
                                : elimination != null ? "§6" + elimination.stageLine()
                                : match == null ? "§fScore: " + (card == null ? 0 : card.getTotalScore())
                                : "§6" + match.scoreLine(),
                        "§eTurn: " + (choosing != null ? "Choosing a lie" : thrower == null ? "Waiting" : thrower.getName()),
                        play.inFlight() ? "§bDisc in flight" : (textured ? "§fTime: " : "§7Time: ") + seconds + "s",
                        textured
                                ? (match == null ? "§aStandings" : "§aHole wins")
                                : (match == null ? "§8──── Standings ────" : "§8──── Hole wins ────")
                ));
                // In textured mode, standings lose their colours and are drawn white.
                for (String line : standings) {
                    lines.add(textured ? "§f" + ChatColor.stripColor(line) : line);
                }
                // Sidebar.update keeps only the first MAX_LINES rows, so trailing standings can be
                // cut off.
                sidebar.update(lines, title, textured);
                DiscModel drawn = play.rouletteDisc(id);
                String preview = RoundPresentation.previewGuidance(player);
                // The first matching condition wins. Preview guidance overrides everything, then
                // the spectator camera, replay and flight, and only afterwards mode- and
                // turn-specific prompts.
                String hint = preview != null ? preview
                        : play.spectating().viewing(id) ? "§eSneak or use /ndg skip to exit the camera"
                        : play.spectating().replaying() ? "§bInstant replay • Next turn shortly"
                        : play.inFlight() ? "§bDisc in flight"
                        : single != null && single.hasFinishedHole(team)
                                ? "§7Attempt complete • Waiting for the next hole"
                        : single != null && id.equals(active) && !play.inFlight()
                                ? "§eYour one throw • Right-click to aim"
                        : elimination != null && elimination.isSafe(team)
                                ? "§aSafe this hole §7• Waiting for the shootout"
                        : choosing != null ? (team == choosing
                                ? "§eChoose a lie • /ndg lie 1 or /ndg lie 2"
                                : "§7Opponents are choosing a lie")
                        : id.equals(active) && play.usesOneDisc() && play.lockedDisc(id) == null
                                ? "§aYour turn • Choose your one disc in /ndg bag"
                        : drawn != null && !play.inFlight()
                                ? "§d" + drawn.displayName() + " §7• §aRight-click to aim"
                        : id.equals(active) && play.mandatoryPending(team)
                                ? "§6Clear the gold gate §7• Right-click to aim"
                        : id.equals(active) ? "§aYour turn • Choose a disc and right-click • Swap hands to change technique"
                        : "§7Waiting for " + (thrower == null ? "next turn" : thrower.getName());
                // Sent on every update call, so the hint follows the current state.
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(hint));
            }
        }
    }

    /**
     * The original scoreboard is restored only if the player still shows this sidebar, so a board
     * set elsewhere since then is left alone. For an offline player the entry is simply dropped.
     */
    public void remove(UUID id) {
        Sidebar sidebar = boards.remove(id);
        Player player = org.bukkit.Bukkit.getPlayer(id);
        if (player != null && sidebar != null && player.getScoreboard() == sidebar.board) {
            player.setScoreboard(sidebar.original);
        }
    }

    public void dispose() {
        // Iterates over a copy because remove deletes from boards, and changing the map during
        // direct iteration would throw.
        for (UUID id : new ArrayList<>(boards.keySet())) remove(id);
    }
}
