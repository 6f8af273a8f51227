package obvotia.normalDiscGolf.impl.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.disc.DiscType;
import obvotia.normalDiscGolf.common.command.AbstractCommand;
import obvotia.normalDiscGolf.common.mechanic.ThrowMechanicImpl;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.ArcadeDisc;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.round.ArcadeRound;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPlayState;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /throwdisc &lt;disc&gt; &lt;backhand|forehand&gt;: opens the aim meter for a disc on the player's turn.
 * Right-clicking a hotbar disc in a round runs it. Nothing is spent here; the turn is used only
 * when the meter releases.
 */
public class ThrowDiscCommand extends AbstractCommand {
    private final NormalDiscGolfPlugin plugin;

    public ThrowDiscCommand(String command, String[] aliases, String description, String permission,
                            NormalDiscGolfPlugin plugin) {
        super(command, aliases, description, permission);
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can throw discs.");
            return;
        }
        if (args.length != 2) {
            player.sendMessage(ChatColor.RED + "Use /throwdisc <disc> <backhand|forehand>.");
            return;
        }
        if (!(DiscFlightResolver.findActiveRound(player) instanceof RoundImpl round)) {
            player.sendMessage(ChatColor.RED + "Throws are only possible in an active round.");
            return;
        }
        String technique = args[1].toLowerCase(Locale.ROOT);
        // DiscFlightEngine looks the technique up without a null check.
        if (NDGManager.getInstance().getThrowTechniqueRegistry().get(technique) == null) {
            player.sendMessage(ChatColor.RED + "Throw with backhand or forehand.");
            return;
        }
        UUID id = player.getUniqueId();
        RoundPlayState play = round.play();
        String error = play.validate(player);
        if (error != null) {
            player.sendMessage(ChatColor.RED + error);
            return;
        }
        List<DiscModel> throwable = play.throwableDiscs(id);
        ArcadeDisc arcade = ArcadeDisc.find(args[0]);
        DiscModel model = arcade == null ? disc(throwable, args[0]) : arcade.model();
        if (model == null) {
            player.sendMessage(ChatColor.RED + "Unknown disc " + args[0] + ".");
            return;
        }
        if (arcade != null) {
            // Arcade discs are never packed; they throw on charges in Arcade rounds only.
            if (!(round instanceof ArcadeRound arcadeRound)) {
                player.sendMessage(ChatColor.RED + "Arcade discs are only thrown in Arcade rounds.");
                return;
            }
            if (arcadeRound.remaining(id, arcade) <= 0) {
                player.sendMessage(ChatColor.RED + "No " + model.displayName() + " charges left.");
                return;
            }
        } else if (!throwable.contains(model)) {
            player.sendMessage(ChatColor.RED + play.discRestriction(id));
            return;
        }
        // A typed command while aiming starts over with the new disc.
        ThrowMechanicImpl mechanic = ThrowMechanicImpl.round(player, round, model, technique);
        plugin.trackPracticeMeter(mechanic);
        mechanic.announce(model.displayName(), technique);
    }

    /**
     * A catalog id, or a type word (as the help shows) for the first throwable disc of that type.
     * DiscCatalog reserves these words, so no disc id shadows them. With no such disc in the bag
     * the type's starter comes back, and the bag check refuses it with the round's reason.
     */
    private static DiscModel disc(List<DiscModel> throwable, String name) {
        DiscType type = switch (name.toLowerCase(Locale.ROOT)) {
            case "putter" -> DiscType.PUTTER;
            case "mid", "midrange" -> DiscType.MID_RANGE;
            case "driver" -> DiscType.DRIVER;
            default -> null;
        };
        if (type == null) return NDGManager.getInstance().getDiscCatalog().find(name);
        return throwable.stream().filter(model -> model.type() == type).findFirst().orElse(DiscModel.starter(type));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(List.of("putter", "midrange", "driver"));
            if (sender instanceof Player player && DiscFlightResolver.findActiveRound(player) instanceof RoundImpl round) {
                for (DiscModel model : round.play().throwableDiscs(player.getUniqueId())) options.add(model.id());
                if (round instanceof ArcadeRound) for (DiscModel model : ArcadeDisc.models()) options.add(model.id());
            }
        } else if (args.length == 2) {
            options.addAll(NDGManager.getInstance().getThrowTechniqueRegistry().getBackingMap().keySet());
        }
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(prefix));
        return options;
    }
}
