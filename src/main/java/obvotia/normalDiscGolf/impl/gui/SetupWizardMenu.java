/*
 * Gives admins a chest menu for picking default course length and terrain, saving them, setting
 * and verifying the resource pack URL, and launching a test round. Each instance loads the saved
 * choices and pack URL once when built, then keeps edits in the choices field until Save is
 * clicked. The page field decides both what render draws and how onClick reads a slot. A pick on
 * the length or terrain page updates choices and returns to the home page. Home buttons other than
 * the two page switches go through ShopItems.navigate into action, which reports failures to the
 * player in chat.
 */
package obvotia.normalDiscGolf.impl.gui;

import java.io.IOException;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.admin.SetupWizard;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.manager.round.queue.RoundQueueManager;
import obvotia.normalDiscGolf.impl.resourcepack.MenuSkin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class SetupWizardMenu extends InventoryGUI {
	/**
	 * HOME holds the action buttons; LENGTH and TERRAIN are picker pages.
	 */
	private enum Page { HOME, LENGTH, TERRAIN }
	private final NormalDiscGolfPlugin plugin;
	private final SetupWizard wizard;
	private final String url;
	/**
	 * Reassigned from withHoles or withTerrain on each pick; the choices are only written out when
	 * the Save button runs save.
	 */
	private SetupWizard.Choices choices;
	private Page page = Page.HOME;
	/**
	 * Reads the saved admin settings once. A missing resource-pack.url becomes an empty string and
	 * surrounding whitespace is stripped, so the pack status shown uses the URL as it was when
	 * this menu was built.
	 */
	private SetupWizardMenu(NormalDiscGolfPlugin plugin) throws IOException {
		super(MenuSkin.SETUP); this.plugin = plugin; this.wizard = plugin.setupWizard();
		YamlConfiguration saved = plugin.adminSettings().read();
		this.choices = wizard.choices(saved); this.url = saved.getString("resource-pack.url", "").strip();
	}

	/**
	 * Players without ndg.admin.config are ignored silently; an IOException from reading the
	 * settings in the constructor propagates to the caller.
	 */
	public static void open(Player player) throws IOException {
		if (!player.hasPermission("ndg.admin.config")) return;
		NormalDiscGolfPlugin plugin = NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class);
		NDGManager.getInstance().getGuiManager().openGUI(new SetupWizardMenu(plugin), player);
	}

	@Override public void onOpen(InventoryOpenEvent event) { render(); }

	@Override public void onClick(InventoryClickEvent event) {
		// Only plain left clicks count, and only from a player who still holds the admin
		// permission; shift, right and other click types are ignored.
		if (event.getClick() != ClickType.LEFT || !(event.getWhoClicked() instanceof Player player) || !player.hasPermission("ndg.admin.config")) return;
		int slot = event.getRawSlot();
		// On a picker page every click redraws and returns, so home-page slots never fire from
		// here. On the length page the hole count is slot - 8, so slot 9 is 1 hole and slot 26 is
		// 18 holes.
		if (page != Page.HOME) {
			if (slot == 27) page = Page.HOME;
			else if (page == Page.LENGTH && slot >= 9 && slot <= 26) { choices = choices.withHoles(slot - 8); page = Page.HOME; }
			else if (page == Page.TERRAIN && slot >= 9 && slot <= 9 + CourseTerrain.values().length) {
				// Slot 9 is Random and slot 10 + i picks values()[i], matching render, which
				// places each terrain at 10 + ordinal. For example, with three terrains, slots 9
				// to 12 are accepted and slot 12 picks values()[2].
				choices = choices.withTerrain(slot == 9 ? "random" : CourseTerrain.values()[slot - 10].id()); page = Page.HOME;
			}
			render(); return;
		}
		// Slots 10 and 12 only switch pages; slots 14, 20, 22, 24 and 27 run through
		// ShopItems.navigate with action as the callback.
		switch (slot) {
			case 10 -> { page = Page.LENGTH; render(); }
			case 12 -> { page = Page.TERRAIN; render(); }
			case 14, 20, 22, 24, 27 -> ShopItems.navigate(player, getInventory(), () -> action(player, slot));
		}
	}

	/**
	 * Checks the permission again so the action does not rest only on the check made in onClick.
	 * IllegalArgumentException messages are shown to the player as they are, while an IOException
	 * gets a generic message plus a logged warning.
	 */
	private void action(Player player, int slot) {
		if (!player.hasPermission("ndg.admin.config")) return;
		try {
			switch (slot) {
				case 14 -> save(player);
				// Closes the menu so the player can type, then offers the wizard url command for
				// entering the URL.
				case 20 -> { player.closeInventory(); player.sendMessage(ChatColor.GRAY + "Upload NormalDiscGolfPack.zip and enter its HTTPS download URL."); CourseLibraryMenu.suggest(player, "Enter HTTPS Pack URL", "/ndg admin wizard url "); }
				// Redraws at once, and again from the verify callback only if this menu is still
				// the player's open top inventory, so a menu the player has left is not redrawn.
				case 22 -> { wizard.verify(player, () -> { if (player.getOpenInventory().getTopInventory().equals(getInventory())) refresh(); }); refresh(); }
				case 24 -> test(player);
				case 27 -> AdminSettingsMenu.open(player, plugin.adminSettings());
			}
		} catch (IllegalArgumentException ex) {
			player.sendMessage(ChatColor.YELLOW + ex.getMessage());
		} catch (IOException ex) {
			player.sendMessage(ChatColor.RED + "Could not use the saved setup. Check config.yml and the server log.");
			plugin.getLogger().warning("Setup Wizard action failed: " + ex.getMessage());
		}
	}

	/**
	 * The switch covers every SaveResult value. Each message confirms the choices were saved; only
	 * ACTIVE is shown in green, while the others say what still stands between saving and
	 * applying.
	 */
	private void save(Player player) throws IOException {
		SetupWizard.SaveResult outcome = wizard.save(choices);
		String message = switch (outcome) {
			case ACTIVE -> "Course defaults saved and active.";
			case REVIEW_PENDING -> "Course defaults saved. Review the other pending changes in Server Settings before applying.";
			case RESTART_REQUIRED -> "Course defaults saved. Restart the server to apply the saved startup settings.";
			case BUSY -> "Course defaults saved. Use Apply Saved Changes when disc golf is idle.";
			case INVALID -> "Course defaults saved. Use Check Config to resolve validation errors.";
		};
		player.sendMessage((outcome == SetupWizard.SaveResult.ACTIVE ? ChatColor.GREEN : ChatColor.YELLOW) + message);
	}

	/**
	 * Only SUCCESS closes the menu; any other queue result keeps it open and shows a yellow
	 * reason, with a generic message for results not listed.
	 */
	private void test(Player player) throws IOException {
		RoundQueueManager.QueueResult result = wizard.testRound(player, choices);
		if (result == RoundQueueManager.QueueResult.SUCCESS) {
			player.closeInventory();
			player.sendMessage(ChatColor.GREEN + "Your private one-hole setup test is queued.");
			return;
		}
		String message = switch (result) {
			case PLAYER_IN_ACTIVE_ROUND -> "Finish your active or preparing round before starting a test.";
			case PLAYER_ALREADY_QUEUED -> "Leave your current queue before starting a test.";
			default -> "Could not queue the test round. Rejoin and try again.";
		};
		player.sendMessage(ChatColor.YELLOW + message);
	}

	/**
	 * Used where the menu is already open; render redraws the items and applyTextures is called
	 * after it.
	 */
	private void refresh() { render(); applyTextures(); }

	private void render() {
		// Clears every slot first so nothing from the previous page remains; slot 27 is the arrow
		// on every page.
		Inventory inventory = getInventory(); inventory.clear();
		inventory.setItem(27, ShopItems.icon(Material.ARROW, ChatColor.YELLOW + (page == Page.HOME ? "Server Settings" : "Back to Setup")));
		if (page == Page.LENGTH) {
			inventory.setItem(4, ShopItems.icon(Material.WRITTEN_BOOK, ChatColor.GOLD + "Choose Default Course Length"));
			for (int hole = 1; hole <= 18; hole++) {
				ItemStack option = ShopItems.icon(Material.PAPER,
					(hole == choices.holes() ? ChatColor.GOLD : ChatColor.AQUA) + Integer.toString(hole) + (hole == 1 ? " Hole" : " Holes"));
				// Stack size equals the hole count, so the 18-hole option shows a stack of 18; the
				// current choice is titled in gold.
				option.setAmount(hole);
				inventory.setItem(hole + 8, option);
			}
			return;
		}
		if (page == Page.TERRAIN) {
			inventory.setItem(4, ShopItems.icon(Material.MAP, ChatColor.GOLD + "Choose Default Terrain"));
			inventory.setItem(9, terrainIcon("random", "Random"));
			for (CourseTerrain terrain : CourseTerrain.values()) inventory.setItem(10 + terrain.ordinal(), terrainIcon(terrain.id(), terrain.label()));
			return;
		}
		inventory.setItem(4, ShopItems.icon(Material.COMPASS, ChatColor.GOLD + "First-run Setup Wizard",
			ChatColor.GRAY + (choices.profile().isEmpty() ? "Server default course" : "Default preset • " + choices.profile())));
		inventory.setItem(10, ShopItems.icon(Material.WRITTEN_BOOK, ChatColor.AQUA + "Default Course Length",
			ChatColor.GRAY + Integer.toString(choices.holes()) + (choices.holes() == 1 ? " hole" : " holes")));
		inventory.setItem(12, ShopItems.icon(Material.MAP, ChatColor.AQUA + "Default Terrain", ChatColor.GRAY + terrainLabel()));
		inventory.setItem(14, ShopItems.icon(Material.EMERALD, ChatColor.GREEN + "Save Course Defaults"));
		inventory.setItem(20, ShopItems.icon(Material.PAPER, ChatColor.AQUA + "Set HTTPS Pack URL", ChatColor.GRAY + "Upload NormalDiscGolfPack.zip to your host"));
		inventory.setItem(22, ShopItems.icon(Material.SPYGLASS, ChatColor.AQUA + "Verify HTTPS Pack", ChatColor.GRAY + wizard.packStatus(url)));
		inventory.setItem(24, ShopItems.icon(Material.TARGET, ChatColor.GREEN + "Launch Test Round", ChatColor.GRAY + "One private hole on " + terrainLabel(), ChatColor.GRAY + "Practice only"));
	}

	/**
	 * When parse returns null for the stored terrain id, the label is Random, the same title as
	 * the picker's Random option.
	 */
	private String terrainLabel() { CourseTerrain terrain = CourseTerrain.parse(choices.terrain()); return terrain == null ? "Random" : terrain.label(); }
	/**
	 * Titles the option whose id equals the current choice in gold; the Random option matches when
	 * the stored terrain is "random".
	 */
	private ItemStack terrainIcon(String id, String title) { return ShopItems.icon(Material.MAP, (id.equals(choices.terrain()) ? ChatColor.GOLD : ChatColor.AQUA) + title); }
}
