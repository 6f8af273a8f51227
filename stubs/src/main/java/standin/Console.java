// Stand-in server (not the real server API): the console start. It loads the plug-in jars of a
// folder (first argument, default "plugins"), enables them and reads one command a line from
// standard input; "help" lists the words. Time only passes with "tick".
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private static final String HELP = String.join(System.lineSeparator(),
            "join <name>                    a player joins (as an operator)",
            "quit <name>                    the player leaves",
            "deop <name>                    the player is no longer an operator",
            "<name> cmd <command>           the player types /<command>; also: <name> /<command>",
            "console <command>              the console runs a command; also: /<command>",
            "tab <name> <partial command>   the player's tab completions",
            "click <name> <slot> [left|right|shift]   click a slot of the open menu (default left)",
            "close <name>                   close the open menu",
            "right <name> | left <name>     click the air with the held item",
            "near <name>                    list the other entities within 16 blocks, nearest first",
            "use <name> <n>                 right-click entity n of that list",
            "sneak <name>                   start or stop sneaking",
            "swap <name>                    press the swap-hands key",
            "drop <name>                    press the drop key",
            "hold <name> <slot>             select hot-bar slot 0-8",
            "move <name> <x> <y> <z>        walk there (PlayerMoveEvent)",
            "tp <name> <x> <y> <z> [world]  teleport there (PlayerTeleportEvent)",
            "look <name> <yaw> <pitch>      turn on the spot (PlayerMoveEvent); pitch below 0 looks up",
            "tick [n]                       let n ticks pass (default 1; 20 ticks = 1 s)",
            "pack <name> <status>           answer the last resource-pack offer (accepted, downloaded,",
            "                               successfully_loaded, declined, failed_download, discarded, ...)",
            "menu <name>                    list the open menu's slots",
            "inv <name>                     list the player's inventory",
            "players | worlds               list who is online / the loaded worlds",
            "stop                           disable the plug-ins and exit (also at end of input)");

    /** How far near and use look, in blocks. */
    private static final int REACH = 16;

    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        Echo.out = System.out;
        Path plugins = Path.of(args.length > 0 ? args[0] : "plugins").toAbsolutePath();
        // The server folder (worlds) is the one holding the plug-in folder, as on a real server.
        StandInServer server = StandInServer.start(plugins.getParent(), plugins);
        List<org.bukkit.plugin.Plugin> loaded = server.loadPlugins();
        Echo.line("Ready: " + loaded.size() + " plug-in(s) from " + plugins + ". Type help for the commands.");
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            // A bare stop is handled here and never reaches dispatchCommand, while on a real
            // server stop is an ordinary command; typed as /stop it does go to the command map.
            if (line.strip().equalsIgnoreCase("stop")) break;
            try {
                console.run(line);
            } catch (IllegalArgumentException failure) {
                Echo.line("! " + failure.getMessage());
            } catch (RuntimeException failure) {
                Echo.line("! " + failure);
                failure.printStackTrace(System.out);
            }
        }
        server.stop();
        Echo.line("Stopped.");
    }

    /** Carries out one line of the console's words, as typed. Only tab keeps a trailing space, which asks for the next word. */
    public void run(String typed) {
        String line = typed.strip();
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        String word = words[0].toLowerCase(Locale.ROOT);
        switch (word) {
            case "help" -> Echo.line(HELP);
            case "join" -> server.join(arg(words, 1, "name"));
            case "quit" -> server.quit(player(words));
            case "deop" -> ((StandInPlayer) player(words)).setOp(false);
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(line, 1));
            case "tab" -> {
                List<String> completions = server.getCommandMap().tabComplete(player(words), strip(rest(typed.stripLeading(), 2)));
                Echo.line(completions == null ? "[]" : completions.toString());
            }
            case "click" -> click(player(words), number(arg(words, 2, "slot")), words.length > 3 ? words[3] : "left");
            case "close" -> player(words).closeInventory();
            case "right" -> interact(player(words), Action.RIGHT_CLICK_AIR);
            case "left" -> interact(player(words), Action.LEFT_CLICK_AIR);
            case "near" -> near(player(words));
            case "use" -> use(player(words), number(arg(words, 2, "n")));
            case "sneak" -> sneak(player(words));
            case "swap" -> swap(player(words));
            case "drop" -> drop(player(words));
            case "hold" -> hold(player(words), number(arg(words, 2, "slot")));
            case "move" -> move(player(words), location(words, player(words).getWorld()));
            case "look" -> move(player(words), facing(player(words).getLocation(), words));
            case "tp" -> teleport(player(words), location(words, words.length > 5 ? world(words[5]) : player(words).getWorld()));
            case "tick" -> server.tick(words.length > 1 ? number(words[1]) : 1);
            case "pack" -> pack(player(words), arg(words, 2, "status"));
            case "menu" -> menu(player(words));
            case "inv" -> inventory(player(words));
            case "players" -> server.getOnlinePlayers().forEach(p -> Echo.line(p.getName() + " in " + p.getWorld().getName()
                    + " at " + position(p.getLocation())));
            case "worlds" -> server.getWorlds().forEach(w -> Echo.line(w.getName()));
            default -> {
                // "<name> /<command>" or "<name> cmd <command>": the player types a command.
                if (words.length >= 2 && words[1].startsWith("/")) {
                    player(words[0]).performCommand(strip(rest(line, 1)));
                } else if (words.length >= 3 && words[1].equalsIgnoreCase("cmd")) {
                    player(words[0]).performCommand(strip(rest(line, 2)));
                } else {
                    throw new IllegalArgumentException("Unknown command '" + words[0] + "'. Type help.");
                }
            }
        }
    }

    // ---- player actions ----

    /** Cancelled or not, nothing else happens: the menu listener does the work. */
    private void click(Player player, int slot, String kind) {
        ClickType click = switch (kind.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new IllegalArgumentException("Click left, right or shift, not " + kind);
        };
        InventoryView view = player.getOpenInventory();
        // Below the top inventory come the player's 36 storage slots.
        int slots = view.getTopInventory().getSize() + 36;
        if (slot < 0 || slot >= slots) {
            throw new IllegalArgumentException("Slot " + slot + " is not in the open view (0-" + (slots - 1) + ")");
        }
        report("click", call(new InventoryClickEvent(view, slot, click)).isCancelled());
    }

    /** A click on air starts out cancelled, as on the real server, so only a handler that allows it shows "allowed". */
    private void interact(Player player, Action action) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, held(player), null, null, EquipmentSlot.HAND);
        report(action == Action.RIGHT_CLICK_AIR ? "right" : "left", call(event).isCancelled());
    }

    private void near(Player player) {
        Location here = player.getLocation();
        List<Entity> entities = nearby(player);
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = entities.get(i);
            String text = entity instanceof TextDisplay display ? " \"" + plain(display.getText()).replace('\n', ' ') + "\"" : "";
            Echo.line(String.format(Locale.ROOT, "  %2d %s %.1f blocks%s", i, entity.getName(),
                    entity.getLocation().distance(here), text));
        }
        if (entities.isEmpty()) Echo.line("  nothing within " + REACH + " blocks");
    }

    private void use(Player player, int index) {
        List<Entity> entities = nearby(player);
        if (index < 0 || index >= entities.size()) throw new IllegalArgumentException("No entity " + index + "; see near");
        report("use", call(new PlayerInteractEntityEvent(player, entities.get(index), EquipmentSlot.HAND)).isCancelled());
    }

    /** Other entities of the player's world within reach, nearest first. */
    private static List<Entity> nearby(Player player) {
        Location here = player.getLocation();
        return player.getWorld().getEntities().stream()
                .filter(entity -> entity != player && entity.getLocation().distanceSquared(here) <= REACH * REACH)
                .sorted(Comparator.comparingDouble((Entity entity) -> entity.getLocation().distanceSquared(here))
                        .thenComparing(Entity::getUniqueId))
                .toList();
    }

    private void sneak(Player player) {
        boolean sneaking = !player.isSneaking();
        boolean cancelled = call(new PlayerToggleSneakEvent(player, sneaking)).isCancelled();
        if (!cancelled) player.setSneaking(sneaking);
        report(sneaking ? "sneak" : "stand", cancelled);
    }

    private void swap(Player player) {
        PlayerInventory inventory = player.getInventory();
        PlayerSwapHandItemsEvent event = call(new PlayerSwapHandItemsEvent(player, inventory.getItemInOffHand(), held(player)));
        if (!event.isCancelled()) {
            inventory.setItem(inventory.getHeldItemSlot(), event.getMainHandItem());
            inventory.setItemInOffHand(event.getOffHandItem());
        }
        report("swap", event.isCancelled());
    }

    /** The key does nothing with an empty hand, as in the game. */
    private void drop(Player player) {
        if (held(player) == null) throw new IllegalArgumentException(player.getName() + " holds nothing to drop");
        // Unlike the game, an allowed drop leaves the item in the hand and puts no item entity
        // into the world; only the event's outcome is reported.
        report("drop", call(new PlayerDropItemEvent(player)).isCancelled());
    }

    private void hold(Player player, int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hot-bar slots are 0-8");
        PlayerInventory inventory = player.getInventory();
        boolean cancelled = call(new PlayerItemHeldEvent(player, inventory.getHeldItemSlot(), slot)).isCancelled();
        if (!cancelled) inventory.setHeldItemSlot(slot);
        report("hold", cancelled);
    }

    /** The player ends where the handlers leave the event's destination. */
    private void move(Player player, Location to) {
        PlayerMoveEvent event = call(new PlayerMoveEvent(player, player.getLocation(), to));
        if (!event.isCancelled() && event.getTo() != null) player.teleport(event.getTo());
        report("move", event.isCancelled());
        Echo.line("  " + player.getName() + " at " + position(player.getLocation()));
    }

    private void teleport(Player player, Location to) {
        PlayerTeleportEvent event = call(new PlayerTeleportEvent(player, player.getLocation(), to,
                PlayerTeleportEvent.TeleportCause.COMMAND));
        if (!event.isCancelled() && event.getTo() != null) player.teleport(event.getTo());
        report("tp", event.isCancelled());
        Echo.line("  " + player.getName() + " in " + player.getWorld().getName() + " at " + position(player.getLocation()));
    }

    private void pack(Player player, String status) {
        List<StandInPlayer.PackOffer> offers = ((StandInPlayer) player).packOffers();
        if (offers.isEmpty()) throw new IllegalArgumentException(player.getName() + " was offered no resource pack");
        PlayerResourcePackStatusEvent.Status answer;
        try {
            answer = PlayerResourcePackStatusEvent.Status.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException("Unknown status " + status + "; one of "
                    + Arrays.toString(PlayerResourcePackStatusEvent.Status.values()).toLowerCase(Locale.ROOT));
        }
        // Only the newest offer gets an answer, and only with the one status typed; a real client
        // sends its own run of statuses for each pack, such as accepted and then
        // successfully_loaded.
        call(new PlayerResourcePackStatusEvent(player, offers.get(offers.size() - 1).id(), answer));
    }

    // ---- listings ----

    private void menu(Player player) {
        InventoryView view = player.getOpenInventory();
        // With no menu open the view shows the player's own crafting grid, held by the player.
        if (view.getTopInventory().getHolder() == player) {
            Echo.line(player.getName() + " has no menu open");
            return;
        }
        Echo.line("menu \"" + plain(view.getTitle()) + "\" (" + view.getTopInventory().getSize() + " slots)");
        list(view.getTopInventory());
    }

    private void inventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        Echo.line(player.getName() + "'s inventory (holding slot " + inventory.getHeldItemSlot() + ")");
        list(inventory);
        ItemStack off = inventory.getItemInOffHand();
        if (off != null && !off.getType().isAir()) Echo.line("  off hand " + describe(off));
    }

    private static void list(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) Echo.line(String.format("  %2d %s", slot, describe(item)));
        }
    }

    /** Type, amount, name and lore lines, with colour codes taken out. */
    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) text.append(" x").append(item.getAmount());
        if (!item.hasItemMeta()) return text.toString();
        ItemMeta meta = item.getItemMeta();
        String name = plain(meta.getDisplayName());
        if (!name.isEmpty()) text.append(" \"").append(name).append('"');
        if (meta.getLore() != null) for (String lore : meta.getLore()) text.append(" | ").append(plain(lore));
        return text.toString();
    }

    // ---- helpers ----

    private <E extends org.bukkit.event.Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static void report(String action, boolean cancelled) {
        Echo.line("  " + action + ": " + (cancelled ? "cancelled" : "allowed"));
    }

    private static ItemStack held(Player player) {
        ItemStack item = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        return item == null || item.getType().isAir() ? null : item;
    }

    private Player player(String[] words) {
        return player(arg(words, 1, "name"));
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("No world " + name + "; loaded: "
                + server.getWorlds().stream().map(World::getName).toList());
        return world;
    }

    private static Location location(String[] words, World world) {
        try {
            return new Location(world, Double.parseDouble(arg(words, 2, "x")), Double.parseDouble(arg(words, 3, "y")),
                    Double.parseDouble(arg(words, 4, "z")));
        } catch (NumberFormatException failure) {
            throw new IllegalArgumentException("x y z must be numbers");
        }
    }

    private static Location facing(Location at, String[] words) {
        try {
            Location to = at.clone();
            to.setYaw(Float.parseFloat(arg(words, 2, "yaw")));
            to.setPitch(Float.parseFloat(arg(words, 3, "pitch")));
            return to;
        } catch (NumberFormatException failure) {
            throw new IllegalArgumentException("yaw and pitch must be numbers");
        }
    }

    private static String position(Location location) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f facing %.0f %.0f", location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }

    private static String arg(String[] words, int index, String what) {
        if (index >= words.length) throw new IllegalArgumentException("Missing <" + what + ">. Type help.");
        return words[index];
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException failure) {
            throw new IllegalArgumentException(text + " is not a whole number");
        }
    }

    /** The line after its first n words. */
    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        if (parts.length <= words) throw new IllegalArgumentException("Missing the command. Type help.");
        return parts[words];
    }

    private static String strip(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private static String plain(String text) {
        return text == null ? "" : ChatColor.stripColor(text);
    }
}
