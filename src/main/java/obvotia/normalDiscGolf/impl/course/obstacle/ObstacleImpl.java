package obvotia.normalDiscGolf.impl.course.obstacle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import obvotia.normalDiscGolf.NormalDiscGolfPlugin;
import obvotia.normalDiscGolf.api.course.obstacle.Obstacle;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * An obstacle built from its schematic: the file obstacles/&lt;name&gt;.yml in the plug-in data
 * folder, whose "blocks" list holds one "dx dy dz MATERIAL" line per block, relative to the
 * placement. Tree, Bush, Rock, Pin and Tee differ only in the schematic they name.
 */
public class ObstacleImpl implements Obstacle {
    private final String schematicName;
    private Location location;

    /** Placement may be null until the obstacle is generated somewhere. */
    public ObstacleImpl(Location placement, String schematicName) {
        this.location = placement;
        this.schematicName = schematicName;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String getSchematicName() {
        return schematicName;
    }

    @Override
    public void setLocation(Location newLocation) {
        this.location = newLocation;
    }

    /**
     * Places every block of the schematic around arg and moves the obstacle there. A missing or
     * malformed schematic throws before any block is placed.
     */
    @Override
    public void generate(Location arg) {
        File file = new File(NormalDiscGolfPlugin.getPlugin(NormalDiscGolfPlugin.class).getDataFolder(),
                "obstacles/" + schematicName + ".yml");
        YamlConfiguration schematic = new YamlConfiguration();
        try {
            schematic.load(file);
        } catch (IOException | InvalidConfigurationException failure) {
            throw new IllegalStateException("Could not read obstacle schematic " + schematicName, failure);
        }
        World world = arg.getWorld();
        int x = arg.getBlockX(), y = arg.getBlockY(), z = arg.getBlockZ();
        // Every line is parsed before the first block is placed.
        record Block(int dx, int dy, int dz, Material type) {}
        List<Block> blocks = new ArrayList<>();
        for (String line : schematic.getStringList("blocks")) {
            String[] part = line.trim().split("\\s+");
            try {
                blocks.add(new Block(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]),
                        Material.valueOf(part[3].toUpperCase(Locale.ROOT))));
            } catch (RuntimeException malformed) {
                throw new IllegalStateException("Schematic " + schematicName + " has a malformed line: " + line, malformed);
            }
        }
        for (Block block : blocks) {
            world.getBlockAt(x + block.dx(), y + block.dy(), z + block.dz()).setType(block.type(), false);
        }
        this.location = arg.clone();
    }
}
