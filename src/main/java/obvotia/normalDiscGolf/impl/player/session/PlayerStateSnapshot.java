/*
 * Copies a player's location, game mode, movement flags, vitals, experience, inventory and potion
 * effects at capture time, and writes them back on restore. Locations and item stacks are cloned
 * when captured and cloned again when restored. Changes to the live player or inventory therefore
 * never reach the stored copy, and the stored arrays are never handed to the inventory itself.
 */
package obvotia.normalDiscGolf.impl.player.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public final class PlayerStateSnapshot {
    private final Location location;
    private final GameMode gameMode;
    private final boolean allowFlight;
    private final boolean flying;
    private final boolean gliding;
    private final boolean invulnerable;
    private final boolean collidable;
    private final int foodLevel;
    private final float saturation;
    private final float exhaustion;
    private final double health;
    private final int fireTicks;
    private final float fallDistance;
    private final int maximumAir;
    private final int remainingAir;
    private final int totalExperience;
    private final int level;
    private final float exp;
    private final int heldItemSlot;
    private final ItemStack[] storageContents;
    private final ItemStack[] armorContents;
    private final ItemStack offHandItem;
    private final List<PotionEffect> potionEffects;

    private PlayerStateSnapshot(Player player) {
        // Cloned so that later movement of the player does not alter the saved position.
        this.location = player.getLocation().clone();
        this.gameMode = player.getGameMode();
        this.allowFlight = player.getAllowFlight();
        this.flying = player.isFlying();
        this.gliding = player.isGliding();
        this.invulnerable = player.isInvulnerable();
        this.collidable = player.isCollidable();
        this.foodLevel = player.getFoodLevel();
        this.saturation = player.getSaturation();
        this.exhaustion = player.getExhaustion();
        this.health = player.getHealth();
        this.fireTicks = player.getFireTicks();
        this.fallDistance = player.getFallDistance();
        this.maximumAir = player.getMaximumAir();
        this.remainingAir = player.getRemainingAir();
        this.totalExperience = player.getTotalExperience();
        this.level = player.getLevel();
        this.exp = player.getExp();
        this.heldItemSlot = player.getInventory().getHeldItemSlot();
        // Storage, armour and off-hand are saved separately. Empty (null) slots stay null in the
        // copies.
        this.storageContents = cloneItems(player.getInventory().getStorageContents());
        this.armorContents = cloneItems(player.getInventory().getArmorContents());
        this.offHandItem = cloneItem(player.getInventory().getItemInOffHand());
        this.potionEffects = new ArrayList<>(player.getActivePotionEffects());
    }

    public static PlayerStateSnapshot capture(Player player) {
        return new PlayerStateSnapshot(player);
    }

    public void restore(Player player) {
        // Dismounts first so the teleport moves the player alone. A saved location whose world is
        // null is not teleported to, and the player stays where they are.
        player.leaveVehicle();
        if (this.location.getWorld() != null) {
            player.teleport(this.location);
        }

        player.setGameMode(this.gameMode);
        player.setAllowFlight(this.allowFlight);
        // Flying is only switched on when flight is allowed, since Bukkit rejects setFlying(true)
        // for a player who may not fly.
        player.setFlying(this.allowFlight && this.flying);
        player.setGliding(this.gliding);
        player.setInvulnerable(this.invulnerable);
        player.setCollidable(this.collidable);
        player.setFoodLevel(this.foodLevel);
        player.setSaturation(this.saturation);
        player.setExhaustion(this.exhaustion);
        player.setFireTicks(this.fireTicks);
        player.setFallDistance(this.fallDistance);
        player.setMaximumAir(this.maximumAir);
        // Maximum air is set first and remaining air is capped by it. For example, a saved 400
        // with a maximum of 300 gives 300.
        player.setRemainingAir(Math.min(this.remainingAir, this.maximumAir));
        player.setTotalExperience(this.totalExperience);
        player.setLevel(this.level);
        player.setExp(this.exp);
        // Capped by the player's current maximum health, which may have dropped since capture. A
        // saved 20.0 with a maximum now of 10.0 restores 10.0.
        player.setHealth(Math.min(this.health, player.getMaxHealth()));
        // Fresh clones go into the inventory so the saved arrays stay untouched.
        player.getInventory().setStorageContents(cloneItems(this.storageContents));
        player.getInventory().setArmorContents(cloneItems(this.armorContents));
        player.getInventory().setItemInOffHand(cloneItem(this.offHandItem));
        player.getInventory().setHeldItemSlot(this.heldItemSlot);
        player.updateInventory();
        // Removes every active effect before adding back the saved list, so effects gained during
        // the round do not survive the restore.
        restorePotionEffects(player, this.potionEffects);
    }

    private static void restorePotionEffects(Player player, Collection<PotionEffect> potionEffects) {
        for (PotionEffect potionEffect : player.getActivePotionEffects()) {
            player.removePotionEffect(potionEffect.getType());
        }
        player.addPotionEffects(potionEffects);
    }

    private static ItemStack[] cloneItems(ItemStack[] items) {
        ItemStack[] clonedItems = new ItemStack[items.length];
        for (int index = 0; index < items.length; ++index) {
            clonedItems[index] = cloneItem(items[index]);
        }
        return clonedItems;
    }

    private static ItemStack cloneItem(ItemStack itemStack) {
        return itemStack == null ? null : itemStack.clone();
    }
}
