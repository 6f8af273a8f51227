// Stand-in for the server API (not the real Bukkit): a command with its name, aliases and
// permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private String permission;

    /** The description and usage message are not kept: nothing in the stand-in shows them. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = aliases == null ? new ArrayList<>() : aliases;
    }

    /**
     * Both methods are abstract here. In Bukkit only execute is abstract, and tabComplete by
     * default completes the last word with the names of online players the sender can see.
     */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** The completions of the last word; each command of the plug-in gives its own. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True with no permission set, or with any of the ';'-separated ones. */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String each : permission.split(";")) {
            if (target.hasPermission(each)) return true;
        }
        return false;
    }

    /** As testPermissionSilent, telling the sender when the answer is no. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage("§cI'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
