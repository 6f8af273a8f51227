/*
 * Tests player profiles stored as one YAML file per player UUID under the plugin's player-profiles
 * folder. Data is changed through commands or PlayerData setters, then saved, cleared from memory
 * and loaded again to prove it survives. Older files gain the missing defaults, and a file holding
 * a value the profile cannot take fails to load as a whole. A profile that cannot be read is kept
 * read-only, and edits, saves and reloads are refused until the file is repaired and reloaded.
 */
package obvotia.normalDiscGolf.competition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.cosmetic.ScoreDecal;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseMedal;
import obvotia.normalDiscGolf.impl.player.clubhouse.ClubhouseProgress;
import obvotia.normalDiscGolf.impl.player.score.RoundAnalytics;
import obvotia.normalDiscGolf.impl.player.score.RoundSummary;

import org.bukkit.configuration.InvalidConfigurationException;
import org.junit.jupiter.api.Test;

/** Player profiles: what survives leaving and a restart, admin edits, and unreadable files. */
class ProfileTest extends PluginTest {
    static PlayerDataManager profiles() {
        return manager().getPlayerDataManager();
    }

    static Path profileFile(UUID id) {
        // Resolves the profile under the test server root, in the form
        // plugins/NormalDiscGolf/player-profiles/<uuid>.yml.
        return root.resolve("plugins/NormalDiscGolf/player-profiles/" + id + ".yml");
    }

    @Test
    void bagCoinsRatingAndSkillsSurviveLeavingAndRestart() {
        run("join Alice", "tick 2");
        UUID alice = player("Alice").getUniqueId();
        PlayerData data = profiles().getDataByPlayer(alice);
        // Adds 700 credits; the disc and decal purchases that follow leave 500, as checked after
        // the reload.
        data.setDiscBag(data.getDiscBag().earn(700));
        run("Alice /ndg shop buy tailwind", "Alice /ndg shop pack tailwind", "Alice /ndg decals buy gold-ring",
                "Alice /ndg decals equip gold-ring", "Alice /ndg profile rating Alice 950",
                "Alice /ndg profile skill Alice power 3 10.5", "quit Alice");
        // What onDisable does, then a fresh join reads the file back.
        profiles().saveAll();
        profiles().clear();
        run("join Alice", "Alice /ndg career");
        PlayerData loaded = profiles().getDataByPlayer(alice);
        // A different object proves the data came from the file and not from the old cache entry.
        assertNotSame(data, loaded);
        assertEquals(500, loaded.getDiscBag().credits());
        assertTrue(loaded.getDiscBag().packed().contains(manager().getDiscCatalog().find("tailwind")));
        assertEquals(ScoreDecal.find("gold-ring"), loaded.getDecalLocker().equipped());
        String career = chat("Alice");
        // The power skill is reported as Driving, at level 3 out of 5 with 10.5 of the 300 XP
        // needed for the next level.
        assertTrue(career.contains("Rating: 950") && career.contains("Driving: 3/5 (10.5/300 XP)")
                && career.contains("Disc shop balance: 500 credits"), career);

        // reload throws away what was never saved.
        loaded.getRating().setRating(1100);
        run("Alice /ndg profile reload");
        assertEquals(950, profiles().getDataByPlayer(alice).getRating().getRating());
    }

    @Test
    void everyStoredFieldReadsBackUnchanged() throws Exception {
        // A random id with no file yet, so getOrCreatePlayerData starts from defaults.
        UUID id = UUID.randomUUID();
        PlayerData data = profiles().getOrCreatePlayerData(id);
        // Every stored field is given a value away from its default, so a field that is not saved
        // would show up as a mismatch.
        data.getSkills().asMap().get("s-curve").restoreProgress(2, 40.25);
        data.getRating().recordRound(-3, 9, 0);
        data.setUnavailableDiscIds(Set.of("retired-disc"));
        data.setClubhouse(new ClubhouseProgress(12, 3, 1, 41.5, 4, 2, Map.of("ffa-9", 25),
                Set.of(ClubhouseMedal.FIRST_CHAINS), LocalDate.of(2026, 3, 2), 2));
        data.setPuttingLessonDismissed(true);
        data.setLatestRoundSummary(new RoundSummary("FFA", "+1 (28 strokes)", new RoundAnalytics.Stats(
                OptionalDouble.of(33.5), OptionalDouble.empty(), 9, 6, 10, 7, 1), true));
        data.setCompetitionRewards(Set.of("weekly:2026-03-07"));
        // Saving reports true when the file is written.
        assertTrue(profiles().savePlayerData(id));
        profiles().clear();

        PlayerData loaded = profiles().getOrCreatePlayerData(id);
        // A profile read without errors stays writable.
        assertFalse(profiles().isProfileReadOnly(id));
        assertEquals(2, loaded.getSkills().asMap().get("s-curve").getLevel());
        assertEquals(40.25, loaded.getSkills().asMap().get("s-curve").getXp());
        assertEquals(List.of(data.getRating().getRating(), data.getRating().getPeakRating(),
                        data.getRating().getLastRoundRating(), data.getRating().getTotalRounds()),
                List.of(loaded.getRating().getRating(), loaded.getRating().getPeakRating(),
                        loaded.getRating().getLastRoundRating(), loaded.getRating().getTotalRounds()));
        assertEquals(data.getRating().getAverageScore(), loaded.getRating().getAverageScore());
        assertEquals(data.getDiscBag(), loaded.getDiscBag());
        assertEquals(Set.of("retired-disc"), loaded.getUnavailableDiscIds());
        assertEquals(data.getClubhouse(), loaded.getClubhouse());
        assertTrue(loaded.isPuttingLessonDismissed());
        assertEquals(data.getLatestRoundSummary(), loaded.getLatestRoundSummary());
        assertEquals(data.getCompetitionRewards(), loaded.getCompetitionRewards());

        // An older profile: one disc per type and no peak rating.
        Files.writeString(profileFile(id), "rating:\n  rating: 870\n  total-rounds: 4\nbag:\n  credits: 40\n"
                + "  unlocked: [tailwind]\n  loadout:\n    driver: tailwind\n");
        profiles().clear();
        PlayerData old = profiles().getOrCreatePlayerData(id);
        assertEquals(List.of("starter-putter", "starter-midrange", "tailwind"),
                old.getDiscBag().packed().stream().map(disc -> disc.id()).toList());
        assertEquals(List.of(870, 870, 40L), List.of(old.getRating().getPeakRating(), old.getRating().getRating(),
                old.getDiscBag().credits()));

        // A readable file with a value the profile cannot take is unreadable as a whole.
        Files.writeString(profileFile(id), "rating:\n  rating: 900\n  division: NOPE\n");
        profiles().clear();
        assertThrows(InvalidConfigurationException.class, () -> profiles().getOrLoadPlayerData(id));
    }

    @Test
    void brokenProfileIsKeptReadOnlyUntilRepairedAndReloaded() throws Exception {
        // The UUID the server derives for an offline player named Bob, so the broken file matches
        // the one who joins.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Path file = profileFile(bob);
        Files.createDirectories(file.getParent());
        // Unparseable YAML, so the join cannot read the profile.
        String broken = "skills: [unclosed\n  : :\n";
        Files.writeString(file, broken);
        run("join Cora", "join Bob", "tick 2");
        assertTrue(chat("Bob").contains("NDG could not load your profile"), chat("Bob"));
        assertTrue(profiles().isProfileReadOnly(bob));

        clear("Cora");
        // The edit, save and reload against the broken profile are all refused.
        run("Cora /ndg profile rating Bob 900", "Cora /ndg profile save Bob", "Cora /ndg profile reload Bob",
                "quit Bob");
        // Even a full save afterwards leaves the broken text on disk unchanged.
        profiles().saveAll();
        String replies = chat("Cora");
        assertTrue(replies.contains("This profile is read-only. Repair or restore the file, then use /ndg profile reload Bob."), replies);
        assertTrue(replies.contains("Could not reload profile:"), replies);
        assertEquals(broken, Files.readString(file));

        // Once the file is repaired, a reload clears the read-only flag and the next edit is
        // written to disk.
        Files.writeString(file, "rating:\n  rating: 880\n");
        clear("Cora");
        run("Cora /ndg profile reload Bob", "Cora /ndg profile rating Bob 900");
        assertTrue(chat("Cora").contains("Reloaded profile for Bob from disk.")
                && chat("Cora").contains("Set rating to 900 and saved profile for Bob."), chat("Cora"));
        assertFalse(profiles().isProfileReadOnly(bob));
        assertTrue(Files.readString(file).contains("rating: 900"));
    }

    @Test
    void adminEditsCheckTheirInput() {
        run("join Dan", "tick 2");
        clear("Dan");
        // Each bad input is rejected separately: a negative rating, a non-number, an unknown skill
        // name, level 6 above the maximum of 5, XP of 1000 past the level threshold, an unknown
        // player, and an unknown subcommand. The final edit is valid, at the maximum level with 0
        // XP.
        run("Dan /ndg profile rating Dan -5", "Dan /ndg profile rating Dan abc",
                "Dan /ndg profile skill Dan spin 2", "Dan /ndg profile skill Dan power 6",
                "Dan /ndg profile skill Dan power 2 1000", "Dan /ndg profile save Nobody",
                "Dan /ndg profile frob Dan",
                "Dan /ndg profile skill Dan wind-reading 5");
        String replies = chat("Dan");
        for (String reply : List.of("Rating must be a nonnegative integer.",
                "Invalid number. Rating and level require integers; XP accepts decimals.",
                "Unknown skill. Use tab completion for skill names.", "Skill level must be between 1 and 5.",
                "XP must be finite, nonnegative, and below the next level threshold (0 at max level).",
                "Specify an online or previously joined player name, or a UUID.",
                "/ndg profile skill <player|uuid> <skill> <level> [xp]",
                "Set wind-reading to level 5 with 0.0 XP and saved profile for Dan.")) {
            assertTrue(replies.contains(reply), reply + " in\n" + replies);
        }
        // Only the valid edit changed the profile, so the wind-reading skill ends at level 5.
        assertEquals(5, profiles().getDataByPlayer(player("Dan").getUniqueId()).getSkills().asMap()
                .get("wind-reading").getLevel());
    }
}
