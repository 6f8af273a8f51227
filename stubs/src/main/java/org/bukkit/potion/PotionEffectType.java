// Stand-in for the server API (org.bukkit.potion): a kind of potion effect.
package org.bukkit.potion;

public abstract class PotionEffectType {
    /**
     * Has a fixed lowercase name here; Bukkit's getName gives DARKNESS.
     */
    public static final PotionEffectType DARKNESS = new Named("darkness");

    private final String name;

    protected PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + name + "]";
    }

    private static final class Named extends PotionEffectType {
        private Named(String name) {
            super(name);
        }
    }
}
