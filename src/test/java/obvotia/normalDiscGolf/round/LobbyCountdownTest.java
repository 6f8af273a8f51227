package obvotia.normalDiscGolf.round;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LobbyCountdownTest extends RoundPlay {
    @Test
    void lobbyCountsDownInWholeSecondsBeforeTheRoundStarts() throws InterruptedException {
        plugin.getConfig().set("queue-countdown-seconds", 2);
        queue("ffa", "Alice", "Bob");
        // Ticks pass far faster than real time here while the course is built; the countdown
        // counts real seconds, so it still shows its full length once the course is ready.
        for (int wait = 0; wait < 100 && !counting(); wait++) run("tick 20");
        assertTrue(counting(), String.join("\n", player("Alice").actionBars()));
        assertTrue(manager().getRoundHandler().getActiveRounds().isEmpty(), "started before the countdown ran out");
        Thread.sleep(2100);
        assertTrue(activeRound("Alice").containsPlayer(player("Bob").getUniqueId()));
    }

    private static boolean counting() {
        return player("Alice").actionBars().stream().anyMatch(bar -> bar.contains("Round starts in 2s"));
    }
}
