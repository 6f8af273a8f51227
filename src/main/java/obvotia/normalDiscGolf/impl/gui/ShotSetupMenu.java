/*
 * Lets a player in a round adjust their shot setup from a chest menu: release angle, timed
 * release, flight preview and stance. The menu also shows wind for the current hole and links to
 * the bag menu or back to play. Each setup is read from and written to the round's play state by
 * player UUID, and the menu is redrawn from that state after every click. Opening the menu cancels
 * any aim meter in progress. Clicks other than Return to Play do nothing once the round is over or
 * is no longer the player's active round.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.util.List;
import java.util.Locale;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.disc.HoleWind;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.player.PlayerSkills;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPlayState;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

public final class ShotSetupMenu extends InventoryGUI {
	private static final int ANGLE = 1;
	private static final int TIMING = 3;
	private static final int PREVIEW = 5;
	private static final int WIND = 7;
	/**
	 * Stances take consecutive slots starting here, one per STANCES entry, so the six stances fill
	 * slots 11 to 16.
	 */
	private static final int FIRST_STANCE = 11;
	private static final int BAG = 18;
	private static final int CLOSE = 26;

	private record StanceOption(ShotSetup.Stance stance, Material icon, String description) {}
	/**
	 * The list order sets each stance's slot and is also how onClick maps a clicked slot back to a
	 * stance.
	 */
	private static final List<StanceOption> STANCES = List.of(
		new StanceOption(ShotSetup.Stance.NORMAL, Material.SLIME_BALL, "Standard full throw"),
		new StanceOption(ShotSetup.Stance.PUTT, Material.LIGHT_BLUE_DYE, "Use a putter within 15 blocks for finer power control"),
		new StanceOption(ShotSetup.Stance.ROLLER, Material.MOSS_BLOCK, "Roll the disc along the ground"),
		new StanceOption(ShotSetup.Stance.FLEX, Material.ORANGE_DYE, "Bend one way early and fade back late"),
		new StanceOption(ShotSetup.Stance.TOMAHAWK, Material.FIREWORK_STAR, "High overhand with a wide bend"),
		new StanceOption(ShotSetup.Stance.THUMBER, Material.AMETHYST_SHARD, "Steeper overhand that bends the other way"));

	private final RoundImpl round;
	private ShotSetupMenu(RoundImpl round) { super(MenuSkin.SHOT_SETUP); this.round = round; }

	public static void open(Player player, RoundImpl round) {
		// Refuses silently unless the round is still running and is the player's active round.
		if (round.isOver() || DiscFlightResolver.findActiveRound(player) != round) return;
		NDGManager.getInstance().getGuiManager().openGUI(new ShotSetupMenu(round), player);
	}

	@Override public void onOpen(InventoryOpenEvent event) { if (event.getPlayer() instanceof Player player) {
		// The player is told that their lie and turn are unchanged only when cancelMeter reports
		// that an aim meter was actually cancelled.
		if (NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).cancelMeter(player.getUniqueId())) {
			player.sendMessage(ChatColor.YELLOW + "Aim cancelled. Your lie and turn are unchanged.");
		}
		refreshForPack(player);
	} }

	/**
	 * Overwrites the fixed slots from the player's current setup without clearing the inventory,
	 * so it can be called again after any change.
	 */
	@Override public void refreshForPack(Player player) {
		RoundPlayState play = round.play();
		ShotSetup setup = play.setup(player.getUniqueId());
		Inventory inventory = getInventory();
		inventory.setItem(ANGLE, ShopItems.icon(Material.COMPASS,
			ChatColor.AQUA + "Release Angle • " + setup.angle().name().toLowerCase(Locale.ROOT),
			ChatColor.GRAY + "Click to cycle flat, hyzer, and anhyzer"));
		inventory.setItem(TIMING, ShopItems.icon(Material.CLOCK, setting("Release Timing", setup.timing()),
			ChatColor.GRAY + "Lock power, then click again to release"));
		inventory.setItem(PREVIEW, ShopItems.icon(Material.SPYGLASS, setting("Flight Preview", setup.preview()),
			ChatColor.GRAY + "Show the predicted path while aiming"));
		PlayerSkills skills = round.getPlayerDataManager().getOrCreatePlayerData(player.getUniqueId()).getSkills();
		HoleWind wind = play.wind();
		inventory.setItem(WIND, ShopItems.icon(Material.FEATHER,
			ChatColor.AQUA + "Hole " + (round.getCurrentHole() + 1) + " Wind",
			ChatColor.WHITE + wind.description(play.effectiveSkills(skills).getWindReading().getLevel()),
			ChatColor.GRAY + "Relative to aim: " + wind.relativeDirection(player.getLocation().getYaw())));
		for (int i = 0; i < STANCES.size(); i++) {
			StanceOption option = STANCES.get(i);
			boolean selected = setup.stance() == option.stance();
			inventory.setItem(FIRST_STANCE + i, ShopItems.icon(option.icon(),
				(selected ? ChatColor.GREEN : ChatColor.AQUA) + option.stance().label(),
				ChatColor.GRAY + option.description(),
				selected ? ChatColor.GREEN + "Selected" : ChatColor.GRAY + "Click to select"));
		}
		inventory.setItem(BAG, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + "Round Disc Bag"));
		inventory.setItem(CLOSE, ShopItems.icon(Material.BARRIER, ChatColor.YELLOW + "Return to Play"));
	}

	@Override public void onClick(InventoryClickEvent event) {
		if (event.getClick() != ClickType.LEFT || !(event.getWhoClicked() instanceof Player player)) return;
		int slot = event.getRawSlot();
		// Return to Play works even after the round ends, so the player can always leave the menu.
		if (slot == CLOSE) { ShopItems.navigate(player, getInventory(), player::closeInventory); return; }
		if (round.isOver() || DiscFlightResolver.findActiveRound(player) != round) return;
		if (slot == BAG) { ShopItems.navigate(player, getInventory(), () -> BagMenu.open(player)); return; }
		RoundPlayState play = round.play();
		ShotSetup setup = play.setup(player.getUniqueId());
		// For example, slot 13 gives index 2, which selects ROLLER; a slot outside 11 to 16 gives
		// an index out of range and leaves the setup unchanged.
		int stanceIndex = slot - FIRST_STANCE;
		ShotSetup next = switch (slot) {
			case ANGLE -> setup.withAngle(setup.angle().next());
			case TIMING -> setup.withTiming(!setup.timing());
			case PREVIEW -> setup.withPreview(!setup.preview());
			default -> stanceIndex >= 0 && stanceIndex < STANCES.size() ? setup.withStance(STANCES.get(stanceIndex).stance()) : setup;
		};
		// The play state is only updated when the click changed something, but the menu is redrawn
		// either way.
		if (!next.equals(setup)) play.setSetup(player.getUniqueId(), next);
		refreshForPack(player);
	}

	/**
	 * Builds a green title ending in "• On" or a grey one ending in "• Off" for a toggle.
	 */
	private static String setting(String title, boolean enabled) {
		return (enabled ? ChatColor.GREEN : ChatColor.GRAY) + title + (enabled ? " • On" : " • Off");
	}
}
