/*
 * Plays a basket celebration as a series of beats. The caller passes rising tick values, and only
 * ticks 0, 4, 8, 12 and 16 produce anything. Each early beat plays a chain-themed sound and draws
 * a dust ring, wider and higher each time. On an ace, tick 8 adds a firework burst and a gold
 * ring, and more gold rings follow on ticks 12 and 16.
 */
package obvotia.normalDiscGolf.impl.round;

import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;

/** Chain sounds and particle rings at a basket, one beat per tick; aces add gold rings. */
final class BasketCelebration {
	private static final Particle.DustOptions CHAIN = new Particle.DustOptions(Color.fromRGB(212, 226, 233), 0.95f);
	private static final Particle.DustOptions GOLD = new Particle.DustOptions(Color.fromRGB(255, 203, 64), 1.45f);
	/**
	 * Only static methods are used, so no instance is ever created.
	 */
	private BasketCelebration() {}

	static void beat(Location basket, boolean ace, int tick) {
		World world = basket.getWorld();
		switch (tick) {
			case 0 -> {
				world.playSound(basket, Sound.BLOCK_CHAIN_HIT, SoundCategory.PLAYERS, 0.9f, 1.3f);
				world.spawnParticle(Particle.ELECTRIC_SPARK, basket, 12, 0.46, 0.32, 0.46, 0.03);
				ring(basket, 0.65, 0.35, CHAIN);
			}
			case 4 -> {
				world.playSound(basket, Sound.BLOCK_CHAIN_FALL, SoundCategory.PLAYERS, 0.65f, 1.55f);
				ring(basket, 0.95, 0.67, CHAIN);
			}
			case 8 -> {
				world.playSound(basket, Sound.BLOCK_IRON_TRAPDOOR_CLOSE, SoundCategory.PLAYERS, 0.36f, 1.22f);
				ring(basket, 1.30, 0.95, CHAIN);
				if (ace) {
					world.spawnParticle(BukkitCompatibility.FIREWORK, basket.clone().add(0, 2.5, 0), 30, 0.20, 0.18, 0.20, 0.19);
					ring(basket, 1.30, 2.45, GOLD);
				}
			}
			case 12, 16 -> {
				// Gold rings keep widening and rising. Tick 12 gives radius 1.70 and height 2.96,
				// and tick 16 gives radius 2.10 and height 3.28.
				if (ace) ring(basket, 1.30 + (tick - 8) * 0.10, 2.00 + tick * 0.08, GOLD);
			}
			default -> {}
		}
	}

	private static void ring(Location basket, double radius, double height, Particle.DustOptions color) {
		for (int i = 0; i < 12; i++) {
			// The 12 points are spaced 30 degrees apart on a horizontal circle, at the given
			// height above the basket.
			double angle = i * Math.PI * 2 / 12;
			Location point = basket.clone().add(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
			basket.getWorld().spawnParticle(BukkitCompatibility.DUST, point, 1, 0,0,0, 0, color);
		}
	}
}
