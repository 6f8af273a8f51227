/*
 * Implements the disc shop and bag actions shared by the shop menus. Each action first refuses
 * during an active round via betweenRounds, then checks its preconditions and warns in yellow on
 * the first one that fails. Only after that does it hand a new bag to save. save puts the new bag
 * into the player data, persists it and puts the previous bag back if persisting fails, so a
 * failed write leaves the in-memory bag as it was. The boolean results are true only when the
 * change was saved.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.time.Instant;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.disc.DiscStock;
import obvotia.normalDiscGolf.impl.player.DiscBag;
import obvotia.normalDiscGolf.impl.player.PlayerData;
import obvotia.normalDiscGolf.impl.player.PlayerDataManager;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

final class ShopActions {
	private ShopActions() {}

	/**
	 * True when the player has no active round; otherwise the player is told why and the result is
	 * false.
	 */
	static boolean betweenRounds(Player player) {
		if (DiscFlightResolver.findActiveRound(player) == null) return true;
		player.sendMessage(ChatColor.RED + "You can change your collection and bag between rounds.");
		return false;
	}

	static DiscBag bag(Player player) {
		return NDGManager.getInstance().getPlayerDataManager().getOrCreatePlayerData(player.getUniqueId()).getDiscBag();
	}

	/**
	 * Builds the current offers from the catalogue models, the current time and
	 * disc-shop.rotation-hours, which defaults to 24; it is rebuilt on every call.
	 */
	static DiscStock stock() {
		int hours = NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getConfig().getInt("disc-shop.rotation-hours", 24);
		return DiscStock.at(Instant.now(), hours, NDGManager.getInstance().getDiscCatalog().models());
	}

	static boolean buy(Player player, DiscModel disc) {
		if (!betweenRounds(player)) return false;
		DiscBag bag = bag(player);
		// The checks run in this order, so an owned disc reports ownership even when it is out of
		// stock, and credits are only checked for discs on offer. For a shortfall, a price of 300
		// with 120 credits reports 180 more credits.
		if (bag.owns(disc)) return warn(player, "You already own " + disc.displayName() + ".");
		if (!stock().offers().contains(disc)) return warn(player, disc.displayName() + " is out of stock. Check the next rotation.");
		if (bag.credits() < disc.price()) return warn(player, "You need " + (disc.price() - bag.credits()) + " more credits.");
		return save(player, bag.unlock(disc), "Unlocked " + disc.displayName() + " for " + disc.price() + " credits.");
	}

	static boolean pack(Player player, DiscModel disc) {
		if (!betweenRounds(player)) return false;
		DiscBag bag = bag(player);
		if (!bag.owns(disc)) return warn(player, "Unlock " + disc.displayName() + " first.");
		if (bag.packed().contains(disc)) return warn(player, disc.displayName() + " is already in your bag.");
		// A bag counts as full when its packed discs equal its capacity.
		if (bag.packed().size() == bag.capacity()) return warn(player, "Your bag is full. Remove a disc or upgrade your bag.");
		return save(player, bag.pack(disc), "Packed " + disc.displayName() + " for your next round.");
	}

	static boolean unpack(Player player, DiscModel disc) {
		if (!betweenRounds(player)) return false;
		DiscBag bag = bag(player);
		if (!bag.packed().contains(disc)) return warn(player, disc.displayName() + " is not in your bag.");
		// The last packed disc cannot be removed, so through this path a bag keeps at least one
		// disc.
		if (bag.packed().size() == 1) return warn(player, "Keep at least one disc in your bag.");
		return save(player, bag.unpack(disc), "Removed " + disc.displayName() + " from your round bag.");
	}

	static void moveToFront(Player player, DiscModel disc) {
		if (!betweenRounds(player)) return;
		DiscBag bag = bag(player);
		// Does nothing, and sends no message, if the disc is not packed or is already first.
		if (bag.packed().contains(disc) && bag.packed().get(0) != disc) {
			save(player, bag.moveToFront(disc), disc.displayName() + " is now first in your bag.");
		}
	}

	static void upgrade(Player player) {
		if (!betweenRounds(player)) return;
		DiscBag bag = bag(player);
		int cost = bag.upgradeCost();
		// An upgrade cost of 0 marks a bag with no further upgrade.
		if (cost == 0) { warn(player, "Your bag is fully upgraded."); return; }
		if (bag.credits() < cost) { warn(player, "You need " + (cost - bag.credits()) + " more credits to upgrade."); return; }
		// The slot count in the message is the capacity read from the bag before the upgrade, plus
		// two.
		save(player, bag.upgrade(), "Bag upgraded to " + (bag.capacity() + 2) + " slots for " + cost + " credits.");
	}

	/**
	 * The player data and the save both go through the same manager; previous is kept so the data
	 * can be restored if savePlayerData returns false.
	 */
	private static boolean save(Player player, DiscBag next, String message) {
		PlayerDataManager manager = NDGManager.getInstance().getPlayerDataManager();
		PlayerData data = manager.getOrCreatePlayerData(player.getUniqueId());
		DiscBag previous = data.getDiscBag();
		data.setDiscBag(next);
		if (!manager.savePlayerData(player.getUniqueId())) {
			data.setDiscBag(previous);
			return warn(player, "The shop could not save your change. Please try again.");
		}
		player.sendMessage(ChatColor.GREEN + message);
		player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.45F, 1.3F);
		return true;
	}

	/**
	 * Always returns false, so the checks above can return its result directly.
	 */
	private static boolean warn(Player player, String message) {
		player.sendMessage(ChatColor.YELLOW + message);
		return false;
	}
}
