// Stand-in server (not the real server API): makes the entities the plug-in spawns and puts
// them in their world.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;

public final class StandInEntities {
    private StandInEntities() {}

    /** A new entity of a spawnable type at the location, added to the location's world. */
    public static <T> T create(Class<T> type, Location location) {
        StandInEntity entity;
        // Only these five kinds can be made here; the server spawns many more kinds of entity.
        if(type == ItemDisplay.class) entity = new StandInItemDisplay(location);
        else if(type == TextDisplay.class) entity = new StandInTextDisplay(location);
        else if(type == BlockDisplay.class) entity = new StandInBlockDisplay(location);
        else if(type == Interaction.class) entity = new StandInInteraction(location);
        else if(type == ArmorStand.class) entity = new StandInArmorStand(location);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        ((StandInWorld) location.getWorld()).addEntity(entity);
        return type.cast(entity);
    }
}
