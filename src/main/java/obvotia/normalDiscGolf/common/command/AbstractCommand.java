/*
 * Turns a subclass into a live server command at construction time, with no plugin.yml entry. The
 * constructor wraps the subclass in an anonymous Bukkit Command and sets its permission. It then
 * looks up the server's command map by reflection and registers the command there. Both callbacks
 * check the permission first: execution warns a refused sender, while tab completion stays silent.
 */
package obvotia.normalDiscGolf.common.command;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/**
 * Base of the plug-in's commands. The plug-in has no command section in plugin.yml, so
 * constructing a command registers it, with its aliases, in the server's command map. Bukkit's
 * execute and tab-complete callbacks go to execute(sender, args) and onTabComplete(sender, args).
 */
public abstract class AbstractCommand {
    /** Prefix of the fallback labels, e.g. /normaldiscgolf:ndg, used when a name is taken. */
    private static final String FALLBACK_PREFIX = "normaldiscgolf";

    /**
     * @param permission needed to run or complete the command; null means anyone may
     */
    protected AbstractCommand(String command, String[] aliases, String description, String permission) {
        // The usage message is only the slash and the name, and the aliases are fixed by the array
        // given here.
        Command registered = new Command(command, description, "/" + command, Arrays.asList(aliases)) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                // testPermission tells the sender when the answer is no.
                if (testPermission(sender)) AbstractCommand.this.execute(sender, args);
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                // A sender without permission gets no suggestions and no message, so completion
                // gives nothing away.
                if (!testPermissionSilent(sender)) return List.of();
                List<String> completions = onTabComplete(sender, args);
                // A subclass that returns null still yields an empty list, so null is never handed
                // back to the server.
                return completions == null ? List.of() : completions;
            }
        };
        // Set after construction because this Command constructor takes no permission; with null,
        // testPermission passes for every sender.
        registered.setPermission(permission);
        // If another plugin already holds the label or an alias, the prefixed form still reaches
        // this command.
        commandMap().register(FALLBACK_PREFIX, registered);
    }

    public abstract void execute(CommandSender sender, String[] args);

    /**
     * Suggestions for the last argument. A command without suggestions keeps this empty default.
     */
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        return List.of();
    }

    /**
     * Not every server declares getCommandMap on the Server interface, but the server class
     * has it, so it is looked up by reflection on the running server.
     */
    private static CommandMap commandMap() {
        Server server = Bukkit.getServer();
        try {
            // Runs on every construction. A missing method, a failed call or a non-CommandMap
            // result becomes an IllegalStateException, so the subclass constructor fails instead
            // of leaving the command unregistered.
            return (CommandMap) server.getClass().getMethod("getCommandMap").invoke(server);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new IllegalStateException("The server's command map is unavailable", exception);
        }
    }
}
