// Stand-in server (not the real server API): a player the server has seen, looked up by id; while
// the player is online it answers for the online player.
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class StandInOfflinePlayer implements OfflinePlayer {
    private final UUID id;
    private final String name;

    public StandInOfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Null for a player the server has never seen. */
    @Override
    public String getName() {
        Player online = Bukkit.getPlayer(id);
        return online != null ? online.getName() : name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(id) != null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer player && id.equals(player.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "OfflinePlayer{" + id + (name == null ? "" : ", " + name) + "}";
    }
}
