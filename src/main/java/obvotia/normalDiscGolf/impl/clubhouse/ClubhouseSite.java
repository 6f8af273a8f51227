/*
 * Picks a site near the world spawn, builds an open clubhouse platform with counters, entrance
 * stairs, a putting green and a basket, and registers its sign panels. find probes four offsets
 * from spawn and raises the floor above every block in the 25 by 25 footprint. build and
 * addDisplays then work in offsets from that origin, with dz running from the front rim at 0 to
 * the back rim at 24. Most placement goes through place, which fills only air, so building over an
 * existing site keeps what is there.
 */
package obvotia.normalDiscGolf.impl.clubhouse;

import org.bukkit.ChatColor;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.util.BoundingBox;

/** Terrain discovery and block layout for the clubhouse. */
record ClubhouseSite(World world, int x, int y, int z) {
    private static final int HALF_WIDTH = 12, LENGTH = 24, BASKET_Z = HALF_WIDTH + 8;
    private static final int MAX_ENTRANCE_STEPS = 12;
    private static final PracticeTee[] PUTTS = {PracticeTee.PUTT_4, PracticeTee.PUTT_8, PracticeTee.PUTT_12};

    static ClubhouseSite find(World world) {
        Location spawn = world.getSpawnLocation();
        ClubhouseSite flat = null;
        // Tried in order: the first candidate whose stairs reach the ground wins, otherwise the
        // first usable one.
        for (int[] origin : new int[][]{{0,18},{30,-5},{-30,-5},{0,-42}}) {
            int ox = spawn.getBlockX() + origin[0], oz = spawn.getBlockZ() + origin[1];
            // Both opposite footprint corners must lie inside the border, tested at the spawn's
            // height.
            if (!world.getWorldBorder().isInside(new Location(world, ox-HALF_WIDTH, spawn.getY(), oz))
                    || !world.getWorldBorder().isInside(new Location(world, ox+HALF_WIDTH, spawn.getY(), oz+LENGTH))) continue;
            int floor = world.getMinHeight();
            for (int dx=-HALF_WIDTH; dx<=HALF_WIDTH; dx++) for (int dz=0; dz<=LENGTH; dz++) {
                // One above the tallest surface block, so no terrain pokes through the floor.
                floor = Math.max(floor, world.getHighestBlockYAt(ox+dx,oz+dz,HeightMap.WORLD_SURFACE)+1);
            }
            // Leaves headroom for structures rising up to five blocks above the floor.
            if (floor + 7 >= world.getMaxHeight()) continue;
            ClubhouseSite candidate = new ClubhouseSite(world, ox, floor, oz);
            if (candidate.entranceDepth() > 0) return candidate;
            if (flat == null) flat = candidate;
        }
        // Null when every candidate was skipped.
        return flat;
    }

    void build() {
        int steps = entranceDepth();
        for (int dx=-HALF_WIDTH; dx<=HALF_WIDTH; dx++) for (int dz=0; dz<=LENGTH; dz++) {
            boolean edge = Math.abs(dx)==HALF_WIDTH || dz==0 || dz==LENGTH;
            // Rims are brick, rows below dz 7 are planks under the counters, and the rest is a
            // moss lane where |dx| is under 7 with grass beside it.
            place(dx,0,dz,edge ? Material.MOSSY_STONE_BRICKS : dz<7 ? Material.SPRUCE_PLANKS
                    : Math.abs(dx)<7 ? Material.MOSS_BLOCK : Material.GRASS_BLOCK);
            // With an entrance, the front fence leaves a gap at dx -1 to 1 matching the stairs.
            if (edge && (steps <= 0 || dz != 0 || Math.abs(dx) >= 2)) place(dx,1,dz,Material.SPRUCE_FENCE);
        }
        for (int side : new int[]{-HALF_WIDTH, HALF_WIDTH}) for (int dz : new int[]{0,12,LENGTH}) {
            int postY = y - 1;
            // Each post grows down through air only, at most 12 logs, stopping at the first block
            // or the world bottom.
            while (postY >= world.getMinHeight() && y - postY <= 12 && block(side,postY - y,dz).isEmpty()) {
                place(side,postY - y,dz,Material.SPRUCE_LOG);
                postY--;
            }
        }
        buildEntrance(steps);
        counter(-8,Material.DARK_OAK_PLANKS);
        counter(8,Material.OAK_PLANKS);
        place(0,1,5,Material.STRIPPED_SPRUCE_WOOD);
        // set only converts moss, so the tee strips must follow the floor; place would skip these
        // filled blocks. A tee of distance d lands at dz 20 - d.
        for (PracticeTee tee : PUTTS) for (int dx=-1; dx<=1; dx++) set(dx,0,BASKET_Z-tee.distance(),Material.SMOOTH_STONE);
        set(0,0,BASKET_Z,Material.GREEN_TERRACOTTA);
        place(0,1,BASKET_Z,Material.IRON_BARS); place(0,2,BASKET_Z,Material.CHAIN);
        place(0,3,BASKET_Z,Material.YELLOW_CONCRETE);
        // Trapdoors form the lower ring around the pole and stained glass the upper ring.
        for (int[] arm : new int[][]{{-1,0},{1,0},{0,-1},{0,1}}) {
            place(arm[0],1,BASKET_Z+arm[1],Material.IRON_TRAPDOOR);
            place(arm[0],3,BASKET_Z+arm[1],Material.YELLOW_STAINED_GLASS);
        }
        // On each side at dz 9, 15 and 22: a lantern on a wall at |dx| 9 and plants at |dx| 10.
        for (int side : new int[]{-1,1}) for (int dz : new int[]{9,15,22}) {
            place(side*9,1,dz,Material.MOSSY_COBBLESTONE_WALL);
            place(side*9,2,dz,Material.LANTERN);
            place(side*10,1,dz,Material.AZALEA);
            place(side*10,1,dz-1,Material.FERN);
        }
    }

    private int entranceDepth() {
        // Walks one block down and one toward negative z per step, up to 12 steps, inside the
        // border and above the world bottom.
        for (int distance=1; distance<=MAX_ENTRANCE_STEPS && y-distance>=world.getMinHeight()
                && world.getWorldBorder().isInside(new Location(world,x+.5,y-distance,z-distance+.5)); distance++) {
            Block tread = block(0,-distance,-distance);
            // Every tread needs two clear blocks above it, or there is no entrance.
            if (!tread.getRelative(BlockFace.UP).isEmpty() || !tread.getRelative(0,2,0).isEmpty()) return 0;
            // Solid ground three down and three forward returns 3.
            if (tread.getType().isSolid()) return distance;
            // A non-air block that is not solid, such as a liquid, cancels the entrance.
            if (!tread.isEmpty()) return 0;
        }
        return 0;
    }

    private void buildEntrance(int steps) {
        Stairs template = (Stairs) Material.SPRUCE_STAIRS.createBlockData();
        // Facing south, toward positive z, so the stairs climb toward the platform.
        template.setFacing(BlockFace.SOUTH);
        // The tread at distance steps is the ground itself, so stairs fill steps-1 down to 1; with
        // steps 0 or 1 none are placed.
        for (int distance=steps-1; distance>=1; distance--) for (int dx=-1; dx<=1; dx++) {
            Block tread = block(dx,-distance,-distance);
            // Only clear columns get a stair; anything else along the row is left.
            if (tread.isEmpty() && tread.getRelative(BlockFace.UP).isEmpty() && tread.getRelative(0,2,0).isEmpty()) {
                tread.setBlockData(template, false);
            }
        }
        // The gateway lanterns are placed whether or not stairs exist.
        for (int side : new int[]{-2,2}) { place(side,2,0,Material.SPRUCE_FENCE); place(side,3,0,Material.LANTERN); }
    }

    private void counter(int center, Material timber) {
        for (int dx=-2; dx<=2; dx++) place(center+dx,1,3,timber);
        for (int side=-2;side<=2;side+=4) for (int dy=2; dy<=4; dy++) place(center+side,dy,4,Material.STRIPPED_SPRUCE_LOG);
        // Seven-wide slab roof over dz 2 to 6; its front and back rows sit at height 4, the middle
        // rows at 5.
        for (int dx=-3; dx<=3; dx++) for (int dz=2; dz<=6; dz++) place(center+dx,dz==2||dz==6?4:5,dz,Material.SPRUCE_SLAB);
        place(center,1,4,Material.BARREL); place(center-2,2,3,Material.LANTERN);
    }

    void addDisplays(ClubhouseDisplays displays) {
        // Older sign blocks at these spots are removed before the panels replace them.
        ClubhouseDisplays.removeLegacySign(block(-8,2,3),"Pro Shop");
        ClubhouseDisplays.removeLegacySign(block(8,2,3),"Daily Course");
        ClubhouseDisplays.removeLegacySign(block(10,1,4),"Daily Top 3");
        ClubhouseDisplays.removeLegacySign(block(0,2,5),"Putting Green");
        // Empty body and no station: title only, placed low, with no hitbox.
        displays.add(new ClubhouseDisplays.Panel(at(.5,3.90,2.25),4.9f,.64f,1.70f,1f,
                ClubhouseDisplays.Style.GOLD,"PARKLAND CLUBHOUSE","",null,null));
        displays.add(new ClubhouseDisplays.Panel(at(-7.5,2.06,3.2),3.5f,1.28f,1.55f,.92f,
                ClubhouseDisplays.Style.GOLD,"PRO SHOP",ChatColor.WHITE + "Rotating discs & gear\n"
                + ChatColor.YELLOW + "Right-click to shop",ClubhouseDisplays.Station.SHOP,null));
        displays.add(new ClubhouseDisplays.Panel(at(8.5,2.06,3.2),3.5f,1.70f,1.25f,.88f,
                ClubhouseDisplays.Style.AQUA,"DAILY LEADERBOARD",ChatColor.GRAY + "No scores yet\n"
                + ChatColor.AQUA + "Right-click for standings",ClubhouseDisplays.Station.DAILY,null));
        kiosk(displays,4.25,ClubhouseDisplays.Style.AQUA,"COURSE LIBRARY","Find a saved layout",ClubhouseDisplays.Station.LIBRARY);
        kiosk(displays,.5,ClubhouseDisplays.Style.GREEN,"PRACTICE","Putting & practice lanes",ClubhouseDisplays.Station.PRACTICE);
        kiosk(displays,-3.25,ClubhouseDisplays.Style.GOLD,"PLAY A ROUND","Browse round lobbies",ClubhouseDisplays.Station.QUEUE);
        for (PracticeTee tee : PUTTS) {
            int tz = BASKET_Z-tee.distance();
            String label = tee.distance() + " blocks";
            ClubhouseDisplays.removeLegacySign(block(2,1,tz), label);
            // Carries the tee, so a click on this panel can resolve to it through target.
            displays.add(new ClubhouseDisplays.Panel(at(2.5,1.26,tz+.25),1.85f,.73f,.92f,.65f,
                    ClubhouseDisplays.Style.GREEN,label,ChatColor.WHITE + "Right-click to aim",
                    ClubhouseDisplays.Station.PRACTICE,tee));
        }
    }

    private void kiosk(ClubhouseDisplays displays, double x,
                       ClubhouseDisplays.Style style, String title, String body,
                       ClubhouseDisplays.Station station) {
        displays.add(new ClubhouseDisplays.Panel(at(x,2.06,5.2),2.72f,1.10f,1.04f,.82f,style,title,
                ChatColor.WHITE + body + "\n" + style.heading() + "Right-click to open",station,null));
    }

    private void place(int dx, int dy, int dz, Material material) {
        Block block = block(dx,dy,dz);
        // Never replaces a block already there.
        if (block.isEmpty()) block.setType(material,false);
    }

    private void set(int dx, int dy, int dz, Material material) {
        Block block = block(dx,dy,dz);
        // Only moss is replaced; anything else is kept.
        if (block.getType() == Material.MOSS_BLOCK) block.setType(material,false);
    }

    private Block block(int dx, int dy, int dz) { return world.getBlockAt(x+dx,y+dy,z+dz); }
    private Location at(double dx, double dy, double dz) { return new Location(world,x+dx,y+dy,z+dz); }
    /**
     * On the front floor, facing south into the clubhouse.
     */
    Location entrance() { return new Location(world,x+.5,y+1,z+1.5,0,0); }
    /**
     * Centre of the tee row for that distance, facing the basket.
     */
    Location tee(int distance) { return new Location(world,x+.5,y+1,z+BASKET_Z-distance+.5,0,0); }
    Location basket() { return new Location(world, x+.5, y+1.9, z+BASKET_Z+.5); }
    /**
     * From row 7 to the back rim, one block in from the left rim, up to ten blocks above the
     * floor.
     */
    BoundingBox flightBounds() { return new BoundingBox(x-HALF_WIDTH+1,y,z+7,x+HALF_WIDTH,y+10,z+LENGTH); }
    boolean owns(Block block) {
        // Same footprint, limited to five blocks above the floor.
        return block.getWorld().equals(world) && Math.abs(block.getX()-x)<=HALF_WIDTH
                && block.getY()>=y && block.getY()<=y+5 && block.getZ()>=z && block.getZ()<=z+LENGTH;
    }
}
