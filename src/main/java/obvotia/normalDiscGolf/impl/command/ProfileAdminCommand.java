/*
 * Lets holders of the profile admin permission act on a stored player profile: save it, reload it
 * from disk, set its rating, or set one skill's level and XP. execute checks permission and
 * argument count, resolves the target, and validates every number before touching the profile. It
 * then refuses read-only profiles, applies the change and saves through PlayerDataManager.
 * complete offers tab completion from the same action list, and help prints the syntax.
 */
package obvotia.normalDiscGolf.impl.command;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;
import obvotia.normalDiscGolf.impl.skill.Skill;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;

/** Operator controls for persisted profiles. */
final class ProfileAdminCommand {
    /**
     * Gate for both execute and complete.
     */
    static final String PERMISSION = "ndg.commands.profile.admin";
    /**
     * Accepted actions, also offered as completions for the first word after "profile".
     */
    private static final List<String> ACTIONS = List.of("save", "reload", "rating", "skill");

    static void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) { sender.sendMessage(ChatColor.RED + "You do not have permission to administer profiles."); return; }
        // args[1] is read without a length check, so callers must pass at least the action word.
        String action = args[1].toLowerCase(Locale.ROOT);
        // Allowed lengths per action: save and reload take an optional target (2 to 3 arguments),
        // and rating needs a target and a value (exactly 4). Skill needs a target, skill and
        // level, with optional XP (5 to 6).
        boolean validArity = (action.equals("save") || action.equals("reload")) && args.length >= 2 && args.length <= 3
                || action.equals("rating") && args.length == 4
                || action.equals("skill") && (args.length == 5 || args.length == 6);
        if (!ACTIONS.contains(action) || !validArity) { help(sender); return; }

        // Without an explicit target the sender's own profile is used, which only a player has. A
        // console sender without a target gets the error below.
        OfflinePlayer target = args.length >= 3 ? resolve(args[2]) : sender instanceof Player player ? player : null;
        if (target == null) { sender.sendMessage(ChatColor.RED + "Specify an online or previously joined player name, or a UUID."); return; }
        PlayerDataManager profiles = NDGManager.getInstance().getPlayerDataManager();
        // An offline player may have no known name, so messages fall back to the UUID.
        String name = target.getName() == null ? target.getUniqueId().toString() : target.getName();
        try {
            // Reload returns before the parsing and save steps, replacing the in-memory data with
            // the disk copy.
            if (action.equals("reload")) { profiles.reloadPlayerData(target.getUniqueId()); sender.sendMessage(ChatColor.GREEN + "Reloaded profile for " + name + " from disk."); return; }
            // All parsing and range checks happen before the profile is loaded, so invalid input
            // leaves it untouched. For save none of them apply, and control goes straight to
            // loading and saving.
            int rating = 0, level = 0; double xp = 0; String skillName = "";
            if (action.equals("rating")) {
                rating = Integer.parseInt(args[3]);
                if (rating < 0) throw new IllegalArgumentException("Rating must be a nonnegative integer.");
            } else if (action.equals("skill")) {
                skillName = args[3].toLowerCase(Locale.ROOT);
                // A throwaway PlayerSkills is used only to look up the skill name and its limits.
                // Restoring the requested level on this probe makes getXpToNext report that
                // level's threshold.
                Skill probe = new PlayerSkills(1, 5).asMap().get(skillName);
                if (probe == null) throw new IllegalArgumentException("Unknown skill. Use tab completion for skill names.");
                level = Integer.parseInt(args[4]);
                if (level < 1 || level > probe.getMaxLevel()) throw new IllegalArgumentException("Skill level must be between 1 and " + probe.getMaxLevel() + ".");
                probe.restoreProgress(level, 0);
                xp = args.length == 6 ? Double.parseDouble(args[5]) : 0;
                // XP must lie in [0, threshold). If getXpToNext returns 100 at the chosen level,
                // 99.5 passes and 100 fails; at the maximum level only 0 passes.
                if (!Double.isFinite(xp) || xp < 0 || xp >= probe.getXpToNext() || (level == probe.getMaxLevel() && xp != 0)) {
                    throw new IllegalArgumentException("XP must be finite, nonnegative, and below the next level threshold (0 at max level).");
                }
            }
            PlayerData data = profiles.getOrLoadPlayerData(target.getUniqueId());
            // Read-only profiles are rejected after loading but before any change, so nothing is
            // modified in memory.
            if (profiles.isProfileReadOnly(target.getUniqueId())) {
                sender.sendMessage(ChatColor.RED + "This profile is read-only. Repair or restore the file, then use /ndg profile reload " + name + ".");
                return;
            }
            if (action.equals("rating")) data.getRating().setRating(rating);
            if (action.equals("skill")) data.getSkills().asMap().get(skillName).restoreProgress(level, xp);
            // A failed save leaves the new values in memory; they are not rolled back.
            if (!profiles.savePlayerData(target.getUniqueId())) {
                sender.sendMessage(ChatColor.RED + "Could not save profile. Changes remain in memory; check the server log and retry saving.");
                return;
            }
            String result = switch (action) {
                case "rating" -> "Set rating to " + rating + " and saved profile for ";
                case "skill" -> "Set " + skillName + " to level " + level + " with " + xp + " XP and saved profile for ";
                default -> "Saved profile for ";
            };
            sender.sendMessage(ChatColor.GREEN + result + name + ".");
        } catch (NumberFormatException invalid) {
            sender.sendMessage(ChatColor.RED + "Invalid number. Rating and level require integers; XP accepts decimals.");
        } catch (IllegalArgumentException invalid) {
            sender.sendMessage(ChatColor.RED + invalid.getMessage());
        } catch (IOException | InvalidConfigurationException exception) {
            sender.sendMessage(ChatColor.RED + "Could not reload profile: " + exception.getMessage()
                    + ". In-memory data was preserved.");
        }
    }

    /**
     * Tries an exact online name, then a UUID. Only if the value is not a UUID does it scan
     * previously joined players for a case-insensitive name match, and it returns null when
     * nothing matches.
     */
    private static OfflinePlayer resolve(String value) {
        Player online = Bukkit.getPlayerExact(value);
        if (online != null) return online;
        try { return Bukkit.getOfflinePlayer(UUID.fromString(value)); }
        catch (IllegalArgumentException ignored) {
            for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) if (value.equalsIgnoreCase(offline.getName())) return offline;
        }
        return null;
    }

    /**
     * Senders without the permission get nothing. Otherwise it suggests actions for the second
     * word, distinct known player names for the third, and skill names for the fourth after
     * "skill". Every list is filtered by a case-insensitive prefix of the word being typed.
     */
    static List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) return List.of();
        List<String> suggestions = List.of();
        if (args.length == 2) suggestions = ACTIONS;
        else if (args.length == 3 && ACTIONS.contains(args[1].toLowerCase(Locale.ROOT))) {
            suggestions = Arrays.stream(Bukkit.getOfflinePlayers()).map(OfflinePlayer::getName)
                    .filter(Objects::nonNull).distinct().sorted().toList();
        } else if (args.length == 4 && args[1].equalsIgnoreCase("skill")) {
            suggestions = new PlayerSkills(1, 5).asMap().keySet().stream().sorted().toList();
        }
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return suggestions.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    /**
     * Shown for any unknown action or wrong argument count.
     */
    static void help(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "/ndg profile save [player|uuid] - Save (defaults to yourself).");
        sender.sendMessage(ChatColor.GRAY + "/ndg profile reload [player|uuid] - Replace memory with disk data; discards unsaved changes.");
        sender.sendMessage(ChatColor.GRAY + "/ndg profile rating <player|uuid> <rating> - Set rating and save.");
        sender.sendMessage(ChatColor.GRAY + "/ndg profile skill <player|uuid> <skill> <level> [xp] - Set progress and save (XP defaults to 0).");
    }
}
