/*
 * Checks the plug-in's inventory menus by firing click events into open views and advancing the
 * server one tick at a time. Helpers read the open menu's plain title, click a slot and report
 * whether the click was cancelled, click then tick once so the delayed button action runs, or tick
 * until a condition holds. The tests cover picker and lobby buttons that queue players, forgetting
 * menus that were closed or replaced, pack item models surviving a redraw, and round menus opened
 * by commands and buttons during and after a round.
 */
package obvotia.normalDiscGolf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import obvotia.normalDiscGolf.PluginTest;

import org.bukkit.ChatColor;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

import org.junit.jupiter.api.Test;

/** The inventory menus: opening, buttons acting a tick later, cancelled clicks, forgetting closed menus, pack icons. */
@PluginTest.Settings("course:\n  holes: 2")
class MenuTest extends PluginTest {
    /** The open menu's title without colours, or null when none is open. */
    private static String menu(String name) {
        // With no menu open, the top of the view is the player's own inventory, whose holder is
        // the player.
        Inventory top = player(name).getOpenInventory().getTopInventory();
        return top.getHolder() == player(name) ? null : ChatColor.stripColor(player(name).getOpenInventory().getTitle());
    }

    private static Inventory top(String name) {
        return player(name).getOpenInventory().getTopInventory();
    }

    /** Clicks a slot of the open view (menu first, then the player's 36 slots); true when cancelled. */
    private static boolean click(String name, int slot, ClickType type) {
        // Built on the player's current view and sent through the plugin manager, so the plug-in's
        // listeners decide whether it is cancelled.
        InventoryClickEvent event = new InventoryClickEvent(player(name).getOpenInventory(), slot, type);
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private static void clickAndTick(String name, int slot) {
        assertTrue(click(name, slot, ClickType.LEFT), "menu clicks are cancelled");
        // Buttons act on the next tick, so one tick must pass before the result is checked.
        run("tick 1");
    }

    private static void tickUntil(BooleanSupplier done, int limit) {
        // Stops early once the condition holds. The final assert fails the test if limit ticks
        // were not enough.
        for (int tick = 0; tick < limit && !done.getAsBoolean(); tick++) run("tick 1");
        assertTrue(done.getAsBoolean(), "not reached in " + limit + " ticks");
    }

    @Test
    void pickerOpensLobbiesWhoseButtonsQueue() {
        run("join Alice", "join Bob", "pack Alice successfully_loaded", "pack Bob successfully_loaded", "Alice /ndg play");
        assertTrue(menu("Alice").endsWith("Round Picker"), menu("Alice"));
        // Slot 11 of the picker leads to the course lobbies, and slot 48 there queues Alice.
        clickAndTick("Alice", 11);
        assertTrue(menu("Alice").endsWith("Course Lobbies"), menu("Alice"));
        clickAndTick("Alice", 48);
        assertNull(menu("Alice"), "the menu closes once the player's lobby changed");
        assertTrue(chat("Alice").contains("You have been queued for FFA."), chat("Alice"));

        run("Bob /ndg menu");
        clickAndTick("Bob", 11);
        // Lore lines keep their colour codes, so the raw '§7Alice' is compared.
        assertTrue(top("Bob").getItem(0).getItemMeta().getLore().contains("§7Alice"), "Alice's lobby is listed first");
        // Slot 0 joins Alice's lobby, so both players end up queued for the same format and the
        // status shows 2 players.
        clickAndTick("Bob", 0);
        assertTrue(chat("Bob").contains("You have been queued for FFA."), chat("Bob"));
        assertEquals(manager().getRoundQueueManager().getQueuedRoundFormat(player("Alice").getUniqueId()),
                manager().getRoundQueueManager().getQueuedRoundFormat(player("Bob").getUniqueId()));
        clear("Bob");
        run("Bob /ndg status");
        assertTrue(chat("Bob").contains("Players: 2"), chat("Bob"));
    }

    @Test
    void clicksAreCancelledAndClosedOrReplacedMenusForgotten() {
        run("join Carol", "Carol /ndg guide");
        Inventory guide = top("Carol");
        // The menu manager tracks the guide while it is open, and closing it must remove the
        // entry.
        assertNotNull(manager().getGuiManager().find(guide));
        assertTrue(click("Carol", 4, ClickType.LEFT));
        assertTrue(click("Carol", 40, ClickType.SHIFT_LEFT), "clicks in the player's part of a menu view too");
        run("close Carol");
        assertNull(manager().getGuiManager().find(guide));
        assertFalse(click("Carol", 10, ClickType.LEFT), "no menu open, nothing to protect");

        run("Carol /ndg guide");
        // The click is cancelled and its action waits for the next tick. Closing the menu first
        // drops that action.
        assertTrue(click("Carol", 27, ClickType.LEFT));
        run("close Carol", "tick 1");
        assertNull(menu("Carol"), "a button's action is dropped once its menu closed");

        run("Carol /ndg guide");
        guide = top("Carol");
        // Opening the bag replaces the guide, and the replaced guide is forgotten as well.
        clickAndTick("Carol", 22);
        assertEquals("Your Disc Bag", menu("Carol"));
        assertNull(manager().getGuiManager().find(guide));
        clickAndTick("Carol", 45);
        assertEquals("Parkland Pro Shop", menu("Carol"));
        clickAndTick("Carol", 53);
        assertEquals("Score Decals", menu("Carol"));
    }

    @Test
    void packIconsStayAfterOpeningAndRedrawing() {
        run("join Erin", "pack Erin successfully_loaded", "Erin /ndg shop");
        // String.valueOf turns a missing model into the text "null", so the assert fails on the
        // value instead of throwing.
        assertEquals("ndg:gui/clock", String.valueOf(top("Erin").getItem(4).getItemMeta().getItemModel()));
        // Clicking slot 4 redraws the shop, and the model must still be there afterwards.
        clickAndTick("Erin", 4);
        assertEquals("ndg:gui/clock", String.valueOf(top("Erin").getItem(4).getItemMeta().getItemModel()));
    }

    @Test
    void roundMenusOpenFromTheirCommandsAndButtons() {
        run("join Dan", "pack Dan successfully_loaded", "Dan /ndg queue ffa");
        // Allows up to 600 ticks for Dan's queued round to start.
        tickUntil(() -> !manager().getRoundHandler().getActiveRounds().isEmpty(), 600);
        run("Dan /ndg score");
        assertTrue(menu("Dan").endsWith("Round Scorecard"), menu("Dan"));
        clear("Dan");
        // Slot 49 of the scorecard posts the scorecard to chat.
        clickAndTick("Dan", 49);
        assertTrue(chat("Dan").startsWith("Disc golf scorecard"), chat("Dan"));

        run("close Dan");
        clear("Dan");
        run("Dan /ndg shop", "Dan /ndg decals buy gold-ring");
        // During a round, both the shop and the decal purchase are refused, and no menu opens.
        assertEquals("You can change your collection and bag between rounds.\nUse the score decal shop between rounds.", chat("Dan"));
        assertNull(menu("Dan"));

        // Skipping and conceding each of the two holes ends the round. A title containing 'Hole 2'
        // marks the move to the second hole.
        run("Dan /ndg skip", "Dan /ndg concede");
        tickUntil(() -> String.join("", player("Dan").titles()).contains("Hole 2"), 600);
        run("Dan /ndg skip", "Dan /ndg concede");
        tickUntil(() -> manager().getRoundHandler().getActiveRounds().isEmpty(), 600);
        run("Dan /ndg summary");
        assertTrue(menu("Dan").endsWith("Round Summary"), menu("Dan"));
        clear("Dan");
        // Slot 31 posts the summary to chat and closes the menu. Slot 35 later opens the round
        // picker.
        clickAndTick("Dan", 31);
        assertTrue(chat("Dan").startsWith("Round summary - FFA"), chat("Dan"));
        assertNull(menu("Dan"));
        run("Dan /ndg summary");
        clickAndTick("Dan", 35);
        assertTrue(menu("Dan").endsWith("Round Picker"), menu("Dan"));
    }
}
