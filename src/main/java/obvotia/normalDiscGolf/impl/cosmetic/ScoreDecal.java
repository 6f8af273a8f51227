/*
 * Defines selectable particle decals, each with a display name, price, icon and description, and
 * draws them with particles around a point. show draws at a given location for everyone in range,
 * while preview draws three blocks in front of a player's eyes and sends the particles to that
 * player only. Both go through draw, which picks a pattern for each constant and places every
 * point with offset from a radius, angle and height over the origin. NONE draws nothing.
 */
package obvotia.normalDiscGolf.impl.cosmetic;

import java.util.Locale;

import obvotia.normalDiscGolf.impl.util.BukkitCompatibility;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

public enum ScoreDecal {
  NONE("No Decal", 0, Material.BARRIER, "Use the standard basket celebration."), GOLD_RING("Gold Ring", 60,
      Material.GOLD_NUGGET, "A gold halo capped with sparks."), AURORA_SPIRAL("Aurora Spiral", 90, Material.AMETHYST_SHARD,
      "Twin teal and violet spirals."), EMBER_BLOOM("Ember Bloom", 120, Material.BLAZE_POWDER,
      "A red and orange starburst.");
  private final String displayName;
  private final int price;
  private final Material icon;
  private final String description;

  ScoreDecal(String displayName, int price, Material icon, String description) {
    this.displayName = displayName;
    this.price = price;
    this.icon = icon;
    this.description = description;
  }

  public String id() {
    // Ids are lowercase with hyphens, e.g. AURORA_SPIRAL becomes aurora-spiral, and find matches
    // against this form.
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  public String displayName() {
    return displayName;
  }

  public int price() {
    return price;
  }

  public Material icon() {
    return icon;
  }

  public String description() {
    return description;
  }

  /**
   * Case-insensitive linear search over the ids; an unknown id returns null, and so does a null
   * id, since equalsIgnoreCase(null) is false.
   */
  public static ScoreDecal find(String id) {
    for (ScoreDecal decal : values()) {
      if (decal.id().equalsIgnoreCase(id)) return decal;
    }
    return null;
  }

  public void show(Location origin) {
    draw(origin, null);
  }

  public void preview(Player player) {
    Location origin = player.getEyeLocation();
    // The look direction is a unit vector, so multiply(3) moves the origin three blocks ahead,
    // then 0.7 down.
    origin.add(origin.getDirection().multiply(3)).subtract(0, 0.7, 0);
    draw(origin, player);
  }

  private void draw(Location origin, Player viewer) {
    switch (this) {
      case GOLD_RING:
        Particle.DustOptions gold = new Particle.DustOptions(Color.fromRGB(255, 195, 58), 1.25f);
        for (int i = 0; i < 24; i++) {
          // This gives 24 points spaced 15 degrees apart. Every fourth point (i = 0, 4, ..., 20)
          // also gets a spark 0.28 above the ring, six sparks in all.
          double angle = (Math.PI * 2 * i) / 24;
          dust(origin, viewer, gold, 1.45, angle, 0.15);
          if (i % 4 == 0) emit(offset(origin, 1.45, angle, 0.43), viewer, Particle.ELECTRIC_SPARK, null);
        }
        break;
      case AURORA_SPIRAL:
        Particle.DustOptions teal = new Particle.DustOptions(Color.fromRGB(65, 255, 213), 1.15f);
        Particle.DustOptions violet = new Particle.DustOptions(Color.fromRGB(171, 102, 255), 1.15f);
        for (int i = 0; i < 18; i++) {
          // step runs from 0 to 1 over 18 points, so each spiral turns 1.3 times, shrinks from
          // radius 1.15 to 0.6 and rises to 1.7. The violet spiral is offset by half a turn.
          double step = i / 17.0;
          double angle = step * 1.3 * Math.PI * 2;
          double radius = 1.15 - step * 0.55;
          dust(origin, viewer, teal, radius, angle, step * 1.7);
          dust(origin, viewer, violet, radius, angle + Math.PI, step * 1.7);
        }
        emit(origin.clone().add(0, 1.75, 0), viewer, Particle.END_ROD, null);
        break;
      case EMBER_BLOOM:
        Particle.DustOptions orange = new Particle.DustOptions(Color.fromRGB(255, 134, 33), 1.3f);
        Particle.DustOptions red = new Particle.DustOptions(Color.fromRGB(239, 49, 34), 1.2f);
        for (int spoke = 0; spoke < 8; spoke++) {
          double angle = (Math.PI * 2 * spoke) / 8;
          // Each spoke has four points, from radius 0.36 to 1.44 and height 0.23 to 0.92. The
          // first two are orange and the last two red, with a flame just past the tip at radius
          // 1.65.
          for (int step = 1; step <= 4; step++) {
            dust(origin, viewer, step < 3 ? orange : red, step * 0.36, angle, step * 0.23);
          }
          emit(offset(origin, 1.65, angle, 1.1), viewer, Particle.FLAME, null);
        }
        break;
      case NONE: default:
        break;
    }
  }

  private static Location offset(Location origin, double radius, double angle, double height) {
    // The angle lies in the horizontal X-Z plane, and the height is added straight to Y.
    return origin.clone().add(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
  }

  private static void dust(Location origin, Player viewer, Particle.DustOptions color, double radius, double angle, double height) {
    emit(offset(origin, radius, angle, height), viewer, BukkitCompatibility.DUST, color);
  }

  // Without a viewer the particle is forced visible to everyone in range.
  private static <T> void emit(Location at, Player viewer, Particle particle, T data) {
    // With zero offsets and zero extra, each call places exactly one still particle.
    if (viewer != null) viewer.spawnParticle(particle, at, 1, 0, 0, 0, 0, data);
    else at.getWorld().spawnParticle(particle, at, 1, 0, 0, 0, 0, data, true);
  }
}
