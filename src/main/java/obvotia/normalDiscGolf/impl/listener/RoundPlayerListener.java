/*
 * Runs the in-round hotbar kit and shields round players and course worlds from normal gameplay.
 * giveKit and the static slot helpers write disc and tool items that carry an action string under
 * the "control" persistent-data key. interact reads that key back and turns a right-click into a
 * "throwdisc <id> <technique>" or "ndg <action>" command. The techniques map is the only instance
 * state: swap flips it, interact reads it and quit removes the entry. The remaining handlers
 * cancel item movement, damage, hunger, block changes, explosions, liquid flow and weather
 * lightning for players in a round or for course worlds.
 */
package obvotia.normalDiscGolf.impl.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.round.GameRound;
import obvotia.normalDiscGolf.impl.NDGManager;
import obvotia.normalDiscGolf.impl.course.grid.CourseTerrain;
import obvotia.normalDiscGolf.impl.disc.ArcadeDisc;
import obvotia.normalDiscGolf.impl.disc.DiscFlightResolver;
import obvotia.normalDiscGolf.impl.disc.DiscModel;
import obvotia.normalDiscGolf.impl.disc.ShotSetup;
import obvotia.normalDiscGolf.impl.player.DiscBag;
import obvotia.normalDiscGolf.impl.resourcepack.DiscItems;
import obvotia.normalDiscGolf.impl.round.ArcadeRound;
import obvotia.normalDiscGolf.impl.round.CompetitionRound;
import obvotia.normalDiscGolf.impl.round.DiscRouletteRound;
import obvotia.normalDiscGolf.impl.round.OneDiscRound;
import obvotia.normalDiscGolf.impl.round.RoundImpl;
import obvotia.normalDiscGolf.impl.round.RoundPlayState;
import obvotia.normalDiscGolf.impl.round.RoundPresentation;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class RoundPlayerListener implements Listener {
    /**
     * Hotbar slots 0 to 5 hold discs, and slots 6, 7 and 8 hold the lie compass, the round bag and
     * the scorecard set in giveKit.
     */
    private static final int DISC_HOTBAR_SLOTS = 6;
    /**
     * In arcade rounds only slots 0 to 2 take normal discs, because refreshArcadeDisc places each
     * ArcadeDisc at this slot plus its ordinal.
     */
    private static final int ARCADE_FIRST_SLOT = 3;

    /**
     * A fresh key is built on each call, and the same "control" key is written by control and read
     * by heldDisc and interact.
     */
    private static NamespacedKey key() {
        return new NamespacedKey(NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class), "control");
    }
    /**
     * Holds "backhand" or "forehand" per player, and a missing entry counts as backhand in both
     * interact and swap.
     */
    private final Map<UUID, String> techniques = new HashMap<>();

    /**
     * Returns null when the player has no active round or the round is not a RoundImpl, and every
     * player handler treats null as a reason to ignore the event.
     */
    private RoundImpl round(Player player) {
        GameRound round = DiscFlightResolver.findActiveRound(player);
        return round instanceof RoundImpl impl ? impl : null;
    }
    private boolean isCourseWorld(World world) { return NDGManager.getInstance().getRoundHandler().isCourseWorld(world); }
    /**
     * Mutates and returns the same stack, tagging it with the action and replacing any existing
     * lore with the single hint line that kitDisc then wraps.
     */
    private static ItemStack control(ItemStack item, String action) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(key(), PersistentDataType.STRING, action);
        meta.setLore(List.of("§7Right-click to use"));
        item.setItemMeta(meta);
        return item;
    }
    private static ItemStack tool(Material material, String title, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(title);
        item.setItemMeta(meta);
        return control(item, action);
    }

    /**
     * Clears the whole inventory before rebuilding, so anything the player carried is gone.
     * Competition rounds take the round's loaner bag, and others take the player's saved bag. The
     * packed discs go into the play state first so that throwableDiscs reflects them. For example,
     * with 8 throwable discs a normal round fills slots 0 to 5 with the first six, while an arcade
     * round fills 0 to 2 and then adds the arcade discs from slot 3.
     */
    public static void giveKit(Player player, RoundImpl round) {
        player.getInventory().clear();
        DiscBag bag = round instanceof CompetitionRound competition
                ? competition.loanerBag()
                : NDGManager.getInstance().getPlayerDataManager().getOrCreatePlayerData(player.getUniqueId()).getDiscBag();
        round.play().setPackedDiscs(player.getUniqueId(), bag.packed());
        List<DiscModel> discs = round.play().throwableDiscs(player.getUniqueId());
        int slots = round instanceof ArcadeRound ? ARCADE_FIRST_SLOT : DISC_HOTBAR_SLOTS;
        for (int i = 0; i < Math.min(slots, discs.size()); i++) {
            player.getInventory().setItem(i, kitDisc(player, discs.get(i)));
        }
        if (round instanceof ArcadeRound arcade) {
            for (ArcadeDisc disc : ArcadeDisc.all()) refreshArcadeDisc(player, arcade, disc);
        }
        player.getInventory().setItem(6, tool(Material.COMPASS, "§eReturn to lie", "lie"));
        player.getInventory().setItem(7, tool(Material.BUNDLE, "§bRound Disc Bag", "bag"));
        player.getInventory().setItem(8, tool(Material.BOOK, "§aScorecard", "score"));
        // One Disc and Roulette rounds start on the bundle in slot 7, and all other rounds start
        // on the first disc slot.
        player.getInventory().setHeldItemSlot(round.play().usesOneDisc() || round.play().usesRoulette() ? 7 : 0);
        if (round.play().usesOneDisc()) player.sendMessage("§aOne Disc Challenge. Open the bundle or use /ndg bag to lock one disc for the whole round.");
        else if (round.play().usesRoulette()) player.sendMessage("§dDisc Roulette. Each turn draws a disc from your bag. Right-click it to aim, then click to release.");
        else player.sendMessage("§aChoose a disc, right-click to aim, then click to release. Swap hands changes backhand / forehand.");
        player.sendMessage("§7Sneak + swap hands cycles the release angle. Open Shot Setup in the round bag or use /ndg shot menu.");
    }
    /**
     * The resulting lore reads flight stats, then the "Right-click to use" line from control, then
     * the technique hint. Reading getLore is non-null here because control has just set it.
     */
    private static ItemStack kitDisc(Player player, DiscModel model) {
        ItemStack item = control(DiscItems.discItem(model, player, false), "disc:" + model.id());
        ItemMeta meta = item.getItemMeta();
        ArrayList<String> lore = new ArrayList<>(meta.getLore());
        lore.add(0, ChatColor.GRAY + model.flightStats());
        lore.add(ChatColor.GRAY + "Swap hands to change throw technique");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    /**
     * Maps an item back to its model, checking arcade ids before the disc catalog. Untagged items
     * and tool actions such as "lie" or "bag" yield null, and substring(5) strips the
     * five-character "disc:" prefix.
     */
    public static DiscModel heldDisc(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        String action = item.getItemMeta().getPersistentDataContainer()
                .get(key(), PersistentDataType.STRING);
        if (action != null && action.startsWith("disc:")) {
            String id = action.substring(5);
            ArcadeDisc arcade = ArcadeDisc.find(id);
            return arcade == null
                    ? NDGManager.getInstance().getDiscCatalog().find(id)
                    : arcade.model();
        }
        return null;
    }

    /**
     * Returns whether the selection took effect. Roulette rounds always refuse and show the
     * restriction. One Disc rounds refuse a disc other than the locked one, and also refuse when
     * no disc is locked and lockDisc fails. When the request matches the locked disc or a new lock
     * succeeds, that disc becomes the only one equipped. Every other round puts the disc into a
     * hotbar slot and holds it.
     */
    public static boolean selectDisc(Player player, DiscModel model) {
        PlayerInventory inventory = player.getInventory();
        GameRound activeRound = DiscFlightResolver.findActiveRound(player);
        if (activeRound instanceof DiscRouletteRound round) {
            player.sendMessage(ChatColor.YELLOW + round.play().discRestriction(player.getUniqueId()));
            return false;
        }
        if (activeRound instanceof OneDiscRound round) {
            RoundPlayState play = round.play();
            UUID id = player.getUniqueId();
            DiscModel locked = play.lockedDisc(id);
            if (locked != null && !locked.equals(model)) {
                player.sendMessage(ChatColor.RED + "Your disc is locked to "
                        + locked.displayName() + " for this round.");
                return false;
            }
            if (locked == null && !play.lockDisc(id, model)) return false;
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).cancelMeter(id);
            equipOnlyDisc(player, model);
            player.sendMessage(ChatColor.GREEN + "Locked " + model.displayName()
                    + " for this One Disc Challenge.");
            return true;
        }
        int slots = activeRound instanceof ArcadeRound ? ARCADE_FIRST_SLOT
                : DISC_HOTBAR_SLOTS;
        // Reuse the slot already holding this disc, otherwise replace the last disc slot.
        int slot = slots - 1;
        for (int i = 0; i < slots; i++) {
            if (heldDisc(inventory.getItem(i)) == model) { slot = i; break; }
        }
        // Any running aim meter is cancelled before the held disc changes, matching what
        // changeDisc does when the player scrolls slots.
        NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class)
            .cancelMeter(player.getUniqueId());
        inventory.setItem(slot, kitDisc(player, model));
        inventory.setHeldItemSlot(slot);
        player.sendMessage(ChatColor.AQUA + "Selected " + model.displayName() + ".");
        return true;
    }

    /**
     * With a null model all six disc slots stay empty and the held slot is unchanged, but the GUI
     * refresh runs either way.
     */
    public static void equipOnlyDisc(Player player, DiscModel model) {
        PlayerInventory inventory = player.getInventory();
        // Clear every disc slot so only the given disc remains.
        for (int i = 0; i < DISC_HOTBAR_SLOTS; i++) inventory.clear(i);
        if (model != null) {
            inventory.setItem(0, kitDisc(player, model));
            inventory.setHeldItemSlot(0);
        }
        NDGManager.getInstance().getGuiManager().refreshForPack(player);
    }

    /**
     * Rebuilds disc items in slots 0 to 5 in place. Arcade discs are re-rendered only inside an
     * arcade round, where they go to their ordinal slot, and otherwise they are left as they are.
     */
    public static void refreshDiscModels(Player player) {
        GameRound activeRound = DiscFlightResolver.findActiveRound(player);
        for (int i = 0; i < DISC_HOTBAR_SLOTS; i++) {
            DiscModel model = heldDisc(player.getInventory().getItem(i));
            if (model == null) continue;
            ArcadeDisc special = ArcadeDisc.find(model.id());
            if (special == null) player.getInventory().setItem(i, kitDisc(player, model));
            else if (activeRound instanceof ArcadeRound arcade) {
                refreshArcadeDisc(player, arcade, special);
            }
        }
    }

    /**
     * The name turns gray once the charges reach zero. For example, 1 charge left with a limit of
     * 3 gives a light-purple name and the line "1/3 charges remaining" in slot 3 plus the disc's
     * ordinal.
     */
    public static void refreshArcadeDisc(Player player, ArcadeRound round, ArcadeDisc disc) {
        ItemStack item = control(DiscItems.arcadeItem(disc, player, false), "disc:" + disc.model().id());
        ItemMeta meta = item.getItemMeta();
        int remaining = round.remaining(player.getUniqueId(), disc);
        meta.setDisplayName((remaining > 0 ? ChatColor.LIGHT_PURPLE : ChatColor.GRAY) + disc.model().displayName());
        meta.setLore(List.of(
                ChatColor.GOLD + "" + remaining + "/" + round.chargeLimit() + " charges remaining",
                ChatColor.GRAY + disc.description(), ChatColor.GRAY + "Right-click to aim"));
        item.setItemMeta(meta);
        player.getInventory().setItem(ARCADE_FIRST_SLOT + disc.ordinal(), item);
    }
    /**
     * The plugin's released check runs first, and when it accepts the event nothing here happens.
     * Only main-hand right-clicks on a control-tagged item of a round player are handled.
     * Cancelling stops the vanilla use of the compass, bundle or book. For example, "disc:X" with
     * no stored technique runs "throwdisc X backhand", and "bag" runs "ndg bag".
     */
    @EventHandler public void interact(PlayerInteractEvent event) {
        if (NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).released(event)) return;
        if (event.getHand() != EquipmentSlot.HAND
                || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) return;
        Player player = event.getPlayer();
        RoundImpl round = round(player);
        if (round == null || event.getItem() == null || !event.getItem().hasItemMeta()) return;
        String action = event.getItem().getItemMeta()
                .getPersistentDataContainer().get(key(), PersistentDataType.STRING);
        if (action == null) return;
        event.setCancelled(true);
        if (action.startsWith("disc:")) player.performCommand("throwdisc " + action.substring(5)
                + " " + techniques.getOrDefault(player.getUniqueId(), "backhand"));
        else player.performCommand("ndg " + action);
    }
    /**
     * The swap is always cancelled in a round, so no item moves to the off hand, and while
     * previewing nothing further happens. Sneaking cycles the release angle through
     * ShotSetup.Angle.next and stores a new setup. Otherwise the aim meter is cancelled and the
     * technique flips, so the first swap with no entry gives forehand.
     */
    @EventHandler public void swap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        RoundImpl round = round(player);
        if (round == null) return;
        event.setCancelled(true);
        if (RoundPresentation.isPreviewing(player)) return;
        if (player.isSneaking()) {
            ShotSetup setup = round.play().setup(player.getUniqueId());
            ShotSetup.Angle angle = setup.angle().next();
            round.play().setSetup(player.getUniqueId(), setup.withAngle(angle));
            player.sendMessage(ChatColor.GREEN + "Release angle: "
                    + angle.name().toLowerCase(Locale.ROOT));
            return;
        }
        NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).cancelMeter(player.getUniqueId());
        String next = techniques.getOrDefault(event.getPlayer().getUniqueId(), "backhand").equals("backhand") ? "forehand" : "backhand";
        techniques.put(event.getPlayer().getUniqueId(), next);
        event.getPlayer().sendMessage("§aThrow technique: " + next);
    }
    /**
     * Scrolling to another hotbar slot drops any aim in progress for a round player.
     */
    @EventHandler public void changeDisc(PlayerItemHeldEvent event) {
        if (round(event.getPlayer()) != null) {
            NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).cancelMeter(event.getPlayer().getUniqueId());
        }
    }
    /**
     * Only the start of sneaking counts. The presentation skip runs even for players outside a
     * round, and the spectating skip runs only inside one.
     */
    @EventHandler public void sneak(PlayerToggleSneakEvent event) {
        if (!event.isSneaking()) return;
        Player player = event.getPlayer();
        RoundPresentation.skip(player);
        RoundImpl round = round(player);
        if (round != null) round.play().spectating().skip(player.getUniqueId());
    }
    /**
     * Teleports a spectator makes through spectator mode are checked against the round's
     * spectating rules for the destination.
     */
    @EventHandler(ignoreCancelled = true)
    public void spectatorTeleport(PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.SPECTATE) return;
        Player player = event.getPlayer();
        RoundImpl round = round(player);
        if (round != null && !round.play().spectating().permitsSpectatorTeleport(
                player.getUniqueId(), event.getTo())) {
            event.setCancelled(true);
        }
	}

	/**
	 * On sky-terrain courses, a move that ends below y 90 in the round's own world (the world
	 * whose name equals the round id) snaps the player back to their team's lie. For example,
	 * stepping off an island to y 89.5 lands them on the lie. Teleports, cancelled moves and
	 * previews are ignored, and with no lie the fall continues.
	 */
	@EventHandler public void recoverSkyFall(PlayerMoveEvent event) {
		Location to = event.getTo();
		if (to == null || to.getY() >= 90.0
				|| event instanceof PlayerTeleportEvent || event.isCancelled()) return;
		Player player = event.getPlayer();
		RoundImpl round = round(player);
		if (round == null || !player.getWorld().getName().equals(round.getId())
				|| RoundPresentation.isPreviewing(player)
				|| round.getCourse().grid().terrain() != CourseTerrain.SKY) return;
		Location lie = round.play().lie(round.play().team(player.getUniqueId()));
		if (lie == null) return;
		// Clear fall momentum before returning the player to their lie.
		player.setFallDistance(0F);
		player.setVelocity(new Vector());
		event.setTo(lie);
	}

    /**
     * Dropping is always blocked in a round and doubles as an aim cancel, with the message sent
     * only when cancelMeter reports that it cancelled something.
     */
    @EventHandler public void drop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (round(player) == null) return;
        event.setCancelled(true);
        if (NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).cancelMeter(player.getUniqueId()))
            player.sendMessage(ChatColor.YELLOW + "Aim cancelled. Your lie and turn are unchanged.");
    }
    /**
     * Clicks pass only inside inventories the GUI manager handles, such as the round bag. Drags
     * are refused for round players in any inventory.
     */
    @EventHandler public void inventory(InventoryClickEvent event) { if (event.getWhoClicked() instanceof Player player && round(player) != null && !NDGManager.getInstance().getGuiManager().manages(event.getInventory())) event.setCancelled(true); }
    @EventHandler public void drag(InventoryDragEvent event) { if (event.getWhoClicked() instanceof Player p && round(p) != null) event.setCancelled(true); }
    @EventHandler public void pickup(EntityPickupItemEvent event) { if (event.getEntity() instanceof Player p && round(p) != null) event.setCancelled(true); }
    @EventHandler public void damage(EntityDamageEvent event) { if (event.getEntity() instanceof Player p && round(p) != null) event.setCancelled(true); }
    @EventHandler public void food(FoodLevelChangeEvent event) { if (event.getEntity() instanceof Player p && round(p) != null) event.setCancelled(true); }
    /**
     * These course-world protections apply to everyone in the world, not only to round players.
     */
    @EventHandler public void breakBlock(BlockBreakEvent event) { if (isCourseWorld(event.getBlock().getWorld())) event.setCancelled(true); }
    @EventHandler public void placeBlock(BlockPlaceEvent event) { if (isCourseWorld(event.getBlock().getWorld())) event.setCancelled(true); }
    /**
     * Only flow out of liquid blocks is stopped, and other from-to movements pass.
     */
    @EventHandler public void containCourseLiquids(BlockFromToEvent event) { if (event.getBlock().isLiquid() && isCourseWorld(event.getBlock().getWorld())) event.setCancelled(true); }
    @EventHandler public void explode(EntityExplodeEvent event) { if (isCourseWorld(event.getLocation().getWorld())) event.setCancelled(true); }
    @EventHandler public void blockExplode(BlockExplodeEvent event) { if (isCourseWorld(event.getBlock().getWorld())) event.setCancelled(true); }
	/**
	 * Only natural weather lightning is blocked, and strikes already cancelled are skipped because
	 * of ignoreCancelled.
	 */
	@EventHandler(ignoreCancelled = true)
	public void weatherLightning(LightningStrikeEvent event) {
		if (event.getCause() == LightningStrikeEvent.Cause.WEATHER
				&& isCourseWorld(event.getWorld())) event.setCancelled(true);
	}
    /**
     * Any world whose name starts with "ndg_" does not keep its spawn chunks loaded.
     */
    @EventHandler public void worldInit(WorldInitEvent event) { if (event.getWorld().getName().startsWith("ndg_")) event.getWorld().setKeepSpawnInMemory(false); }
    /**
     * Dropping the entry means a returning player starts again on backhand.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { techniques.remove(event.getPlayer().getUniqueId()); }
}
