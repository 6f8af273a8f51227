/*
 * Sells and equips cosmetic score decals, both through a menu and through the static change and
 * preview methods. Every entry point first checks that the player is not in an active round.
 * change reads the player's decal locker and disc bag, stores updated ones, then saves, and on a
 * failed save puts the old ones back so memory matches what was stored. The menu draws one icon
 * per decal on every other slot from 10, and a left click on one calls change, choosing purchase
 * by ownership, before redrawing from the same player data.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.ArrayList;
import java.util.List;

import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.cosmetic.ScoreDecal;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.player.DecalLocker;
import obvotia.normalDiscGolf.impl.player.DiscBag;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Unlocks and equips cosmetic score decals with credits. */
public final class DecalShop extends InventoryGUI {
    public static void open(Player player) {
        // Opens only between rounds; available has already told the player why otherwise.
        if (available(player)) {
            NDGManager.getInstance().getGuiManager().openGUI(new DecalShop(), player);
        }
    }

    public static void change(Player player, ScoreDecal decal, boolean purchase) {
        if (!available(player)) return;

        PlayerDataManager manager = NDGManager.getInstance().getPlayerDataManager();
        PlayerData data = manager.getOrCreatePlayerData(player.getUniqueId());
        // Keeps the pre-change locker and bag so both can be restored if saving fails.
        DecalLocker oldLocker = data.getDecalLocker();
        DiscBag oldBag = data.getDiscBag();

        if (purchase) {
            if (oldLocker.owns(decal)) {
                player.sendMessage(ChatColor.YELLOW + "You already own " + decal.displayName() + ".");
                return;
            }
            // Shortfall example: a price of 50 with 30 credits reports "You need 20 more credits".
            if (oldBag.credits() < decal.price()) {
                player.sendMessage(ChatColor.RED + "You need "
                        + (decal.price() - oldBag.credits()) + " more credits to unlock "
                        + decal.displayName() + ".");
                return;
            }
            // The unlocked locker and the reduced balance are both set before the save, so one
            // save stores both.
            data.setDecalLocker(oldLocker.unlock(decal));
            data.setDiscBag(oldBag.spend(decal.price()));
        } else {
            if (!oldLocker.owns(decal)) {
                player.sendMessage(ChatColor.RED + "Unlock " + decal.displayName()
                        + " before equipping it.");
                return;
            }
            // values() marks ScoreDecal as an enum, so == is enough to find the equipped one.
            if (oldLocker.equipped() == decal) {
                player.sendMessage(ChatColor.YELLOW + decal.displayName() + " is already selected.");
                return;
            }
            // Equipping costs nothing, so only the locker changes.
            data.setDecalLocker(oldLocker.equip(decal));
        }

        // On a failed save both fields are rolled back, the bag too even when only the locker
        // changed, and no success message is sent.
        if (!manager.savePlayerData(player.getUniqueId())) {
            data.setDecalLocker(oldLocker);
            data.setDiscBag(oldBag);
            player.sendMessage(ChatColor.RED + "The shop could not save your change. Please try again.");
            return;
        }
        if (purchase) {
            player.sendMessage(ChatColor.GREEN + "Unlocked " + decal.displayName()
                    + " for " + decal.price() + " credits. Balance: "
                    + data.getDiscBag().credits() + ".");
        } else if (decal == ScoreDecal.NONE) {
            // Equipping NONE acts as clearing the decal, so it gets its own wording.
            player.sendMessage(ChatColor.GREEN + "Score decal cleared.");
        } else {
            player.sendMessage(ChatColor.GREEN + "Equipped " + decal.displayName()
                    + " as your score decal.");
        }
    }

    public static void preview(Player player, ScoreDecal decal) {
        if (!available(player)) return;
        // NONE has nothing to show, so preview is refused, matching refresh, which leaves out the
        // preview hint for it.
        if (decal == ScoreDecal.NONE) {
            player.sendMessage(ChatColor.YELLOW + "Choose a score decal to preview.");
            return;
        }

        // The menu is closed before the preview starts.
        player.closeInventory();
        decal.preview(player);
        player.sendMessage(ChatColor.GRAY + "Previewing " + decal.displayName() + ".");
    }

    private static boolean available(Player player) {
        // A player counts as between rounds only when DiscFlightResolver finds no active round.
        if (DiscFlightResolver.findActiveRound(player) == null) return true;
        player.sendMessage(
                ChatColor.RED + "Use the score decal shop between rounds."
        );
        return false;
    }

    private DecalShop() {
        super(MenuSkin.DECALS);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            refresh(profile(player));
        }
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int slot = event.getRawSlot();
        // Navigation buttons answer left clicks only.
        if (slot == 18 && event.getClick() == ClickType.LEFT) {
            ShopItems.navigate(player, getInventory(), () -> DiscShop.open(player));
        } else if (slot == 26 && event.getClick() == ClickType.LEFT) {
            ShopItems.navigate(player, getInventory(), () -> BagMenu.open(player));
        } else if (slot >= 10 && slot <= 16 && slot % 2 == 0) {
            // Decal slots are 10, 12, 14 and 16; e.g. slot 14 gives (14 - 10) / 2 = 2, the third
            // decal in enum order.
            ScoreDecal decal = ScoreDecal.values()[(slot - 10) / 2];
            // Right click previews whether or not the decal is owned.
            if (event.getClick() == ClickType.RIGHT) {
                ShopItems.navigate(player, getInventory(), () -> preview(player, decal));
                return;
            }
            if (event.getClick() == ClickType.LEFT) {
                PlayerData data = profile(player);
                // An unowned decal is bought and an owned one equipped; refresh then redraws from
                // the same data object, showing either the change or the rolled-back state.
                change(player, decal, !data.getDecalLocker().owns(decal));
                refresh(data);
            }
        }
    }

    private void refresh(PlayerData data) {
        DecalLocker locker = data.getDecalLocker();
        ScoreDecal[] decals = ScoreDecal.values();
        for (int i = 0; i < decals.length; i++) {
            ScoreDecal decal = decals[i];
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + decal.description());
            // Status line priority: selected, then owned, then the unlock price.
            if (locker.equipped() == decal) {
                lore.add(ChatColor.AQUA + "Selected");
            } else if (locker.owns(decal)) {
                lore.add(ChatColor.GREEN + "Left-click to select");
            } else {
                lore.add(ChatColor.GOLD + "Left-click to unlock for "
                        + decal.price() + " credits");
            }
            if (decal != ScoreDecal.NONE) {
                lore.add(ChatColor.AQUA + "Right-click to preview");
            }
            // Uses the same spacing onClick decodes: decal i sits at slot 10 + 2i.
            getInventory().setItem(10 + 2 * i, icon(
                    decal.icon(),
                    ChatColor.GREEN + decal.displayName(),
                    lore
            ));
        }
        getInventory().setItem(18, icon(
                Material.ARROW,
                ChatColor.YELLOW + "Back to Disc Shop",
                List.of()
        ));
        getInventory().setItem(22, icon(
                Material.GOLD_NUGGET,
                ChatColor.GOLD + "Balance: " + data.getDiscBag().credits() + " credits",
                List.of()
        ));
        getInventory().setItem(26, icon(Material.BUNDLE, ChatColor.AQUA + "Your Bag", List.of()));
    }

    /**
     * Builds an icon with a plain name and lore list for this menu's slots.
     */
    private static ItemStack icon(Material material, String title, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(title);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private static PlayerData profile(Player player) {
        return NDGManager.getInstance().getPlayerDataManager()
                .getOrCreatePlayerData(player.getUniqueId());
    }
}
