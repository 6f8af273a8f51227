/*
 * Command handler that opens the round picker GUI for the player who runs it; other senders are
 * refused.
 */
package obvotia.normalDiscGolf.test;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.gui.round.RoundPickerGUI;
import obvotia.normalDiscGolf.impl.manager.gui.GuiManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RoundQueueTest implements CommandExecutor {

    /**
     * Fetched when the executor is constructed, so the NDGManager singleton must already hold its
     * GUI manager by then.
     */
    private final GuiManager guiManager = NDGManager.getInstance().getGuiManager();


    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        if (commandSender instanceof Player player) {
            this.guiManager.openGUI(new RoundPickerGUI(), player);
            return true;
        }
        // Returning false for non-player senders makes Bukkit send the command's usage message.
        return false;
    }
}
