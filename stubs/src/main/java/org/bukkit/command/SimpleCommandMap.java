// Stand-in for the server API (not the real Bukkit): the server's command map. A command is
// always known as "prefix:name"; its plain name and aliases go to the first command that claims
// them.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix + ":" + label, command);
        // Here the first command to claim a plain label keeps it. In Bukkit, a command's own name
        // also takes over a plain label that another command holds only as an alias.
        boolean registered = knownCommands.putIfAbsent(label, command) == null;
        for (String alias : command.getAliases()) {
            alias = alias.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(fallbackPrefix + ":" + alias, command);
            knownCommands.putIfAbsent(alias, command);
        }
        return registered;
    }

    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] args = commandLine.split(" ");
        if (args.length == 0) return false;
        String sentLabel = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(sentLabel);
        if (target == null) return false;
        try {
            target.execute(sender, sentLabel, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, failure);
        }
        return true;
    }

    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Without a space, the matching "/labels"; otherwise the command's own completions. */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space == -1) {
            List<String> labels = new ArrayList<>();
            String prefix = cmdLine.toLowerCase(Locale.ROOT);
            synchronized (this) {
                knownCommands.forEach((label, command) -> {
                    if (label.startsWith(prefix) && (label.indexOf(':') == -1 || prefix.indexOf(':') != -1)
                            && command.testPermissionSilent(sender)) labels.add("/" + label);
                });
            }
            return labels;
        }
        String label = cmdLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) return null;
        return target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
    }
}
