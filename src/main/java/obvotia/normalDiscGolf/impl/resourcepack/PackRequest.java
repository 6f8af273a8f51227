/*
 * Sends a resource-pack offer through whichever Player.setResourcePack overload the running server
 * exposes, and tells whether a status event belongs to that offer. The Method handles are resolved
 * once at class load, each left null when absent, and send and matches choose a path by testing
 * them. invoke unwraps reflection failures so callers see the exception the server method itself
 * threw.
 */
package obvotia.normalDiscGolf.impl.resourcepack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Offers a resource pack under a fixed pack id and recognises its status events. Servers from
 * 1.20.3 on take the id (setResourcePack with a UUID, and getID on the status event); older
 * servers have a single pack slot and no ids. Both shapes are looked up by reflection, as in
 * BukkitCompatibility, so one build runs on either.
 */
final class PackRequest {
    /**
     * Resolved with getMethod, so only public overloads count; null when this signature is
     * missing.
     */
    private static final Method SEND_WITH_ID = find(Player.class, "setResourcePack",
            UUID.class, String.class, byte[].class, String.class, boolean.class);
    private static final Method SEND_LEGACY = find(Player.class, "setResourcePack",
            String.class, byte[].class, String.class, boolean.class);
    private static final Method STATUS_ID = find(PlayerResourcePackStatusEvent.class, "getID");

    private PackRequest() {
    }

    /**
     * Sends the offer. required makes the client's prompt mandatory (declining disconnects).
     */
    static void send(Player player, UUID packId, String url, byte[] sha1, String prompt, boolean required) {
        if (SEND_WITH_ID != null) {
            // The id-taking overload is tried first, so a server offering both shapes always
            // receives the pack id.
            invoke(SEND_WITH_ID, player, packId, url, sha1, prompt, required);
        } else if (SEND_LEGACY != null) {
            // The legacy signature has no id parameter, so packId is dropped on this path.
            invoke(SEND_LEGACY, player, url, sha1, prompt, required);
        } else {
            throw new UnsupportedOperationException("This server cannot offer resource packs");
        }
    }

    /**
     * Without pack ids every status event is about the one pack slot, so it counts as ours.
     */
    static boolean matches(PlayerResourcePackStatusEvent event, UUID packId) {
        // With ids available, the event's id must equal packId; equals is called on packId, so it
        // must not be null.
        return STATUS_ID == null || packId.equals(invoke(STATUS_ID, event));
    }

    private static Method find(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException missing) {
            return null;
        }
    }

    /** Unchecked causes are rethrown as they are; checked causes are wrapped. */
    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            // For getID the arguments array is empty, matching its lack of parameters.
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            if (exception.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Resource pack call failed", exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Resource pack API is inaccessible", exception);
        }
    }
}
