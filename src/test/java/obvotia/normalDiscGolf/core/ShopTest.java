/*
 * Buys discs and decals and edits the round bag, both by command and by firing InventoryClickEvent
 * at whatever menu the player has open. Every reply is checked, along with the player's stored
 * DiscBag and DecalLocker. The helpers reach the profile through the player data manager. give()
 * stores the bag returned by earn back into the profile. offers() rebuilds today's stock from the
 * catalog, so the tests find buyable discs without hard-coding them. Menu tests rely on the order
 * of clicks, because each click opens the next screen that the following slot numbers refer to.
 */
package obvotia.normalDiscGolf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;

import obvotia.normalDiscGolf.PluginTest;
import obvotia.normalDiscGolf.impl.cosmetic.ScoreDecal;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.disc.DiscStock;
import obvotia.normalDiscGolf.impl.player.DiscBag;
import obvotia.normalDiscGolf.impl.player.PlayerData;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

import org.junit.jupiter.api.Test;

/** /ndg shop, /ndg bag and /ndg decals, by command and through their menus. */
class ShopTest extends PluginTest {
    private static PlayerData data(String name) {
        // The profile is fetched, or created, by the player's UUID, so every helper sees the same
        // profile.
        return manager().getPlayerDataManager().getOrCreatePlayerData(player(name).getUniqueId());
    }

    private static DiscBag bag(String name) {
        return data(name).getDiscBag();
    }

    private static void give(String name, long credits) {
        // earn's result has to be stored with setDiscBag for the new balance to reach the profile.
        data(name).setDiscBag(bag(name).earn(credits));
    }

    /** Today's rotating stock, as the shop computes it (one disc of each type). */
    private static List<DiscModel> offers() {
        // The stock is worked out at the moment of the call from the full catalog, in the same way
        // the shop builds its rotation.
        return DiscStock.at(Instant.now(), 24, manager().getDiscCatalog().models()).offers().stream().toList();
    }

    private static String click(String name, int slot, ClickType type) {
        // Clearing chat first means the returned text is only what this click produced.
        clear(name);
        server.getPluginManager().callEvent(new InventoryClickEvent(player(name).getOpenInventory(), slot, type));
        // One tick passes before chat is read, so replies sent on the following tick are included.
        run("tick 1");
        return chat(name);
    }

    @Test
    void buyingAndPackingFollowStockCreditsAndCapacity() throws Exception {
        run("join Alice");
        List<DiscModel> offers = offers();
        DiscModel first = offers.get(0);
        // Picks a priced disc that is not in today's stock. orElseThrow fails the test if the
        // catalog has no such disc.
        DiscModel absent = manager().getDiscCatalog().models().stream()
                .filter(disc -> disc.price() > 0 && !offers.contains(disc)).findFirst().orElseThrow();
        assertEquals(absent.displayName() + " is out of stock. Check the next rotation.", says("Alice", "/ndg shop buy " + absent.id()));
        // A new player has zero credits, so the shortfall equals the full price.
        assertEquals("You need " + first.price() + " more credits.", says("Alice", "/ndg shop buy " + first.id()));
        assertEquals("Unknown disc. Open /ndg shop to see available discs.", says("Alice", "/ndg shop buy frisbee"));
        // sell is not a subcommand, so the usage line is returned.
        assertEquals("Use /ndg shop or /ndg shop <buy|pack> <disc>.", says("Alice", "/ndg shop sell " + first.id()));

        // Exactly enough credits for every offer, which is why the balance is checked to be 0
        // afterwards.
        give("Alice", offers.stream().mapToLong(DiscModel::price).sum());
        for (DiscModel disc : offers) {
            assertEquals("Unlocked " + disc.displayName() + " for " + disc.price() + " credits.", says("Alice", "/ndg shop buy " + disc.id()));
        }
        assertEquals(0, bag("Alice").credits());
        assertEquals("You already own " + first.displayName() + ".", says("Alice", "/ndg shop buy " + first.id()));
        // Owning a disc and packing it are separate steps: the purchase unlocked it, and pack puts
        // it in the bag.
        assertEquals("Packed " + first.displayName() + " for your next round.", says("Alice", "/ndg shop pack " + first.id()));
        // equip is accepted too, and it sees that first is already packed.
        assertEquals(first.displayName() + " is already in your bag.", says("Alice", "/ndg shop equip " + first.id()));
        run("Alice /ndg shop equip " + offers.get(1).id());
        // Packing first and offers[1] filled the bag. Five discs end up packed after two
        // additions, so three were packed before the purchases and five is the capacity.
        assertEquals("Your bag is full. Remove a disc or upgrade your bag.", says("Alice", "/ndg shop pack " + offers.get(2).id()));

        // Reloading rereads the profile, so the assertions below check what was saved.
        manager().getPlayerDataManager().reloadPlayerData(player("Alice").getUniqueId());
        assertTrue(bag("Alice").unlocked().containsAll(offers), "purchases are saved with the profile");
        assertEquals(5, bag("Alice").packed().size());
    }

    @Test
    void shopAndBagMenuButtonsBuyPackMoveUnpackAndUpgrade() {
        run("join Bob", "Bob /ndg shop");
        DiscModel first = offers().get(0);
        int rack = 5;
        // The scan starts at slot 5 and walks right until a slot's name ends with the disc's name.
        // It has no upper bound and relies on the disc being on display.
        while (!player("Bob").getOpenInventory().getTopInventory().getItem(rack).getItemMeta().getDisplayName()
                .endsWith(first.displayName())) rack++;
        // The 180 on top of the disc's price pays for the bag upgrade later, leaving exactly 0.
        give("Bob", first.price() + 180);
        // Clicking the rack item opens a view where slot 31 buys the disc and, once it is owned,
        // packs it.
        click("Bob", rack, ClickType.LEFT);
        assertEquals("Unlocked " + first.displayName() + " for " + first.price() + " credits.", click("Bob", 31, ClickType.LEFT));
        assertEquals("Packed " + first.displayName() + " for your next round.", click("Bob", 31, ClickType.LEFT));
        // Slot 48 moves on to the bag menu used by the clicks below.
        click("Bob", 48, ClickType.LEFT);

        // A right click moves the disc in slot 2, here the Starter Driver, to the front.
        assertEquals("Starter Driver is now first in your bag.", click("Bob", 2, ClickType.RIGHT));
        assertSame(DiscModel.STARTER_DRIVER, bag("Bob").packed().get(0));
        assertEquals("Removed Starter Driver from your round bag.", click("Bob", 0, ClickType.LEFT));
        // With the Starter Driver already removed, two more removals from slot 0 leave only the
        // bought disc. So the bag held four discs: three from the start plus first.
        click("Bob", 0, ClickType.LEFT);
        click("Bob", 0, ClickType.LEFT);
        assertEquals(List.of(first), bag("Bob").packed());
        // The last disc cannot be removed.
        assertEquals("Keep at least one disc in your bag.", click("Bob", 0, ClickType.LEFT));

        click("Bob", 51, ClickType.LEFT);
        // Slot 51 opened the upgrade, and slot 31 confirms it: 180 credits for 7 slots.
        assertEquals("Bag upgraded to 7 slots for 180 credits.", click("Bob", 31, ClickType.LEFT));
        assertEquals(7, bag("Bob").capacity());
        assertEquals(0, bag("Bob").credits());
    }

    @Test
    void decalsAreBoughtEquippedAndPreviewed() {
        run("join Carol");
        // With zero credits, the shortfall equals Gold Ring's 60 credit price.
        assertEquals("You need 60 more credits to unlock Gold Ring.", says("Carol", "/ndg decals buy gold-ring"));
        give("Carol", 100);
        // 100 given minus 60 spent leaves the balance of 40.
        assertEquals("Unlocked Gold Ring for 60 credits. Balance: 40.", says("Carol", "/ndg decals buy gold-ring"));
        assertEquals("You already own Gold Ring.", says("Carol", "/ndg decals buy gold-ring"));
        assertEquals("Unlock Aurora Spiral before equipping it.", says("Carol", "/ndg decals equip aurora-spiral"));
        assertEquals("Equipped Gold Ring as your score decal.", says("Carol", "/ndg decals equip gold-ring"));
        assertEquals("Gold Ring is already selected.", says("Carol", "/ndg decals equip gold-ring"));
        // "none" clears the equipped decal. For preview, "none" is refused.
        assertEquals("Score decal cleared.", says("Carol", "/ndg decals equip none"));
        assertEquals("Choose a score decal to preview.", says("Carol", "/ndg decals preview none"));
        assertEquals("Unknown score decal. Open /ndg decals to see the selection.", says("Carol", "/ndg decals buy sparkle"));
        assertEquals("Use /ndg decals or /ndg decals <buy|equip|preview> <decal>.", says("Carol", "/ndg decals buy"));

        run("Carol /ndg decals");
        // In the decals menu, a left click on slot 12 equips the owned Gold Ring.
        assertEquals("Equipped Gold Ring as your score decal.", click("Carol", 12, ClickType.LEFT));
        assertSame(ScoreDecal.GOLD_RING, data("Carol").getDecalLocker().equipped());
        // A right click previews a decal that is not owned.
        assertEquals("Previewing Aurora Spiral.", click("Carol", 14, ClickType.RIGHT));
        // Starting a preview leaves a top inventory the GUI manager does not manage.
        assertFalse(manager().getGuiManager().manages(player("Carol").getOpenInventory().getTopInventory()));
    }
}
