/*
 * Lets the plugin run on Bukkit servers with different APIs by choosing, once at class load,
 * between current and legacy particle and material names and reflectively looked-up methods.
 * Optional methods that are absent are stored as null, and invoke turns calls on them into no-ops
 * returning null, so the public wrappers degrade quietly. Spawning is the exception: a usable
 * World.spawn overload is required, and class initialization fails without one. The generated
 * world directory and the pre-spawn callback are adapted to whichever API shape the server
 * exposes.
 */
package obvotia.normalDiscGolf.impl.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.meta.ItemMeta;

public final class BukkitCompatibility {

    /**
     * Each constant tries the current enum name first and falls back to the legacy one; if neither
     * exists, valueOf throws and the whole class fails to initialize.
     */
    public static final Particle DUST = particle("DUST", "REDSTONE");
    public static final Particle FIREWORK = particle("FIREWORK", "FIREWORKS_SPARK");
    public static final Particle HAPPY_VILLAGER =
            particle("HAPPY_VILLAGER", "VILLAGER_HAPPY");
    /**
     * getMaterial returns null for an unknown name instead of throwing, so the legacy name is only
     * consulted when the current one is missing.
     */
    public static final Material SHORT_GRASS =
            material("SHORT_GRASS", "GRASS");
    public static final Material POLISHED_TUFF =
            material("POLISHED_TUFF", "TUFF");

    /**
     * Looked up once; a null here means the server lacks the API, and every wrapper using it then
     * does nothing or returns null.
     */
    private static final Method MODEL_GETTER =
            find(ItemMeta.class, "getItemModel");
    private static final Method MODEL_SETTER =
            find(
                    ItemMeta.class,
                    "setItemModel",
                    NamespacedKey.class
            );
    private static final Method WAX_GETTER =
            find(Sign.class, "isWaxed");
    private static final Method WAX_SETTER =
            find(Sign.class, "setWaxed", boolean.class);
    private static final Method TELEPORT_DURATION =
            find(
                    Display.class,
                    "setTeleportDuration",
                    int.class
            );
    private static final Method LEVEL_DIRECTORY =
            find(Server.class, "getLevelDirectory");
    /**
     * Resolved eagerly, so a server with neither spawn signature fails at class load rather than
     * at the first spawn.
     */
    private static final Method SPAWN = spawnMethod();



    private BukkitCompatibility() {
    }

    /**
     * Both the getter and the setter must exist, since callers read and then write the model.
     */
    public static boolean hasItemModels() {
        return MODEL_GETTER != null && MODEL_SETTER != null;
    }

    /**
     * Returns null both when no model is set and when the server has no item model API.
     */
    public static NamespacedKey itemModel(ItemMeta meta) {
        return (NamespacedKey)invoke(MODEL_GETTER, meta);
    }

    public static void itemModel(
            ItemMeta meta,
            NamespacedKey model
    ) {
        invoke(MODEL_SETTER, meta, model);
    }

    // False when the server has no wax API, since the sign can't be waxed there.
    public static boolean needsWax(Sign sign) {
        return Boolean.FALSE.equals(invoke(WAX_GETTER, sign));
    }

    public static void setWaxed(Sign sign, boolean waxed) {
        invoke(WAX_SETTER, sign, waxed);
    }

    public static void teleportDuration(
            Display display,
            int ticks
    ) {
        invoke(TELEPORT_DURATION, display, ticks);
    }

    /**
     * With a level directory of /srv/lvl and world "nether", this yields
     * /srv/lvl/dimensions/minecraft/nether; without that API it yields the world container joined
     * with "nether".
     */
    public static Path generatedWorldDirectory(String world) {
        var levelDirectory =
                (Path)invoke(LEVEL_DIRECTORY, Bukkit.getServer());
        return levelDirectory == null
                ? Bukkit.getWorldContainer()
                        .toPath()
                        .resolve(world)
                : levelDirectory
                        .resolve("dimensions")
                        .resolve("minecraft")
                        .resolve(world);
    }

    public static <T extends Entity> T spawn(
            Location location,
            Class<T> type,
            Consumer<? super T> initialize
    ) {
        // Index 2 is the callback parameter of whichever spawn overload was found, which decides
        // whether wrapping is needed.
        Class<?> callbackType =
                SPAWN.getParameterTypes()[2];
        Object callback = initialize;
        // Older servers expect org.bukkit.util.Consumer, so wrap the callback in a proxy of that type.
        if (callbackType != Consumer.class) {
            callback = Proxy.newProxyInstance(
                    callbackType.getClassLoader(),
                    new Class[] {callbackType},
                    (proxy, method, args) -> {
                        // Methods such as equals, hashCode and toString are forwarded to the real
                        // consumer so the proxy behaves like an ordinary object.
                        if (method.getDeclaringClass() == Object.class) {
                            return invoke(
                                    method,
                                    initialize,
                                    args
                            );
                        }
                        // The single argument of the legacy accept is the freshly spawned entity,
                        // cast back to the requested type before initialization.
                        initialize.accept(type.cast(args[0]));
                        return null;
                    }
            );
        }
        // The spawn is invoked on the location's own world, so the location must carry a world.
        return type.cast(invoke(
                SPAWN,
                location.getWorld(),
                location,
                type,
                callback
        ));
    }

    /**
     * Prefers the java.util.function.Consumer overload and only then searches for the legacy
     * Bukkit consumer type.
     */
    private static Method spawnMethod() {
        Method stable = find(
                World.class,
                "spawn",
                Location.class,
                Class.class,
                Consumer.class
        );
        if (stable != null) {
            return stable;
        }
        try {
            // Loading with initialize set to false only resolves the class without running its
            // static setup.
            var consumerType = Class.forName(
                    "org.bukkit.util.Consumer",
                    false,
                    World.class.getClassLoader()
            );
            return World.class.getMethod(
                    "spawn",
                    Location.class,
                    Class.class,
                    consumerType
            );
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Bukkit pre-spawn initializer is unavailable",
                    exception
            );
        }
    }

    private static Particle particle(
            String current,
            String legacy
    ) {
        try {
            return Particle.valueOf(current);
        } catch (IllegalArgumentException ignored) {
            return Particle.valueOf(legacy);
        }
    }

    private static Material material(
            String current,
            String legacy
    ) {
        var material = Material.getMaterial(current);
        return material == null
                ? Material.valueOf(legacy)
                : material;
    }

    /**
     * getMethod finds public methods, inherited ones included; a missing method becomes null
     * instead of an exception.
     */
    private static Method find(
            Class<?> owner,
            String name,
            Class<?>... parameters
    ) {
        try {
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException missing) {
            return null;
        }
    }

    /**
     * Exceptions thrown by the target are unwrapped: runtime exceptions and errors propagate
     * unchanged, and checked causes are wrapped in IllegalStateException.
     */
    private static Object invoke(
            Method method,
            Object target,
            Object... arguments
    ) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(
                    "Bukkit compatibility call failed",
                    exception.getCause()
            );
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "Bukkit compatibility API is inaccessible",
                    exception
            );
        }
    }
}
