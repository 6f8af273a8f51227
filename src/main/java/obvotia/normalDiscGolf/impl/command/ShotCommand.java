/*
 * Reads and changes a player's shot setup during a round through the shot subcommand. execute
 * takes the player's current ShotSetup from the round's play state, then either prints it with
 * usage lines, opens the setup menu, reports the hole wind, or applies one option change and
 * stores it with setSetup. values holds the accepted words for each option and serves both input
 * checking and tab completion in complete, so the two stay in step.
 */
package obvotia.normalDiscGolf.impl.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.HoleWind;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.gui.ShotSetupMenu;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPlayState;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

final class ShotCommand {
    private ShotCommand() {
    }

    /**
     * cancel is checked before the round, so an aiming meter can be closed even when activeRound
     * is null.
     */
    static void execute(Player player, RoundImpl activeRound, String[] arguments) {
        if (arguments.length == 2 && arguments[1].equalsIgnoreCase("cancel")) {
            player.sendMessage(NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).cancelMeter(player.getUniqueId())
                    ? ChatColor.YELLOW + "Aim cancelled. Your lie and turn are unchanged."
                    : ChatColor.GRAY + "You are not aiming a throw.");
            return;
        }
        if (activeRound == null) {
            player.sendMessage(ChatColor.RED + "Shot settings are available during a round.");
            return;
        }
        RoundPlayState play = activeRound.play();
        // Read once and used both as the base for a change and for the unchanged check.
        ShotSetup current = play.setup(player.getUniqueId());
        if (arguments.length == 1) {
            show(player, current);
            player.sendMessage(ChatColor.GRAY + "/ndg shot menu - Open the shot setup panel.");
            player.sendMessage(ChatColor.GRAY + "/ndg shot stance <" + String.join("|", values("stance")) + ">");
            player.sendMessage(ChatColor.GRAY + "/ndg shot angle <flat|hyzer|anhyzer>, timing <on|off>, preview <on|off>, wind");
            player.sendMessage(ChatColor.GRAY + "/ndg shot cancel - Close the aiming meter.");
            return;
        }
        String option = arguments[1].toLowerCase(Locale.ROOT);
        if (option.equals("menu") && arguments.length == 2) {
            ShotSetupMenu.open(player, activeRound);
            return;
        }
        if (option.equals("wind") && arguments.length == 2) {
            // The wind text depends on the wind-reading level of the play state's effective skills
            // for the player's personal skills, and the direction is relative to the player's
            // current yaw.
            PlayerSkills personal = NDGManager.getInstance().getPlayerDataManager()
                    .getOrCreatePlayerData(player.getUniqueId()).getSkills();
            HoleWind wind = play.wind();
            player.sendMessage(ChatColor.AQUA + wind.description(play.effectiveSkills(personal)
                    .getWindReading().getLevel()) + " • Relative to aim: "
                    + wind.relativeDirection(player.getLocation().getYaw()));
            return;
        }
        // Every other form needs exactly an option and a value; menu or wind with extra words, or
        // any other two-word form, ends here.
        if (arguments.length != 3) {
            player.sendMessage(ChatColor.RED + "Use /ndg shot for the available settings.");
            return;
        }
        String value = arguments[2].toLowerCase(Locale.ROOT);
        // An unknown option gets an empty list from values, so it is rejected here as well; both
        // option and value are lower-cased, so matching ignores case.
        if (!values(option).contains(value)) {
            player.sendMessage(ChatColor.RED + "Use /ndg shot for the available settings.");
            return;
        }
        ShotSetup next = switch (option) {
            // valueOf takes the upper-cased id, so each Stance id must equal its constant name
            // ignoring case, or an IllegalArgumentException escapes.
            case "stance" -> current.withStance(ShotSetup.Stance.valueOf(value.toUpperCase(Locale.ROOT)));
            case "angle" -> current.withAngle(ShotSetup.Angle.valueOf(value.toUpperCase(Locale.ROOT)));
            case "timing" -> current.withTiming(value.equals("on"));
            case "preview" -> current.withPreview(value.equals("on"));
            // Reached only if values accepts an option this switch does not handle.
            default -> throw new IllegalArgumentException(option);
        };
        // State is written only on a real change, but the setup is shown either way as
        // confirmation.
        if (!next.equals(current)) play.setSetup(player.getUniqueId(), next);
        show(player, next);
    }

    static List<String> complete(String[] arguments) {
        return switch (arguments.length) {
            case 2 -> List.of("menu", "angle", "stance", "timing", "preview", "wind", "cancel");
            // Suggestions depend on the option typed; menu, wind, cancel and unknown options get
            // none.
            case 3 -> values(arguments[1].toLowerCase(Locale.ROOT));
            default -> List.of();
        };
    }

    private static List<String> values(String option) {
        return switch (option) {
            // Stance words come from the enum's ids, so a new stance is offered and accepted
            // without editing this list.
            case "stance" -> Arrays.stream(ShotSetup.Stance.values()).map(ShotSetup.Stance::id).toList();
            case "angle" -> List.of("flat", "hyzer", "anhyzer");
            case "timing", "preview" -> List.of("on", "off");
            default -> List.of();
        };
    }

    private static void show(Player player, ShotSetup setup) {
        player.sendMessage(ChatColor.AQUA + "Shot setup · " + setup.angle().name().toLowerCase(Locale.ROOT)
                + " · " + setup.stance().id() + " stance · timing " + (setup.timing() ? "on" : "off")
                + " · preview " + (setup.preview() ? "on" : "off"));
    }
}
