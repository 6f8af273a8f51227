// Stand-in server (not the real server API): a player held in memory. What the player is shown
// (chat, titles, action bars) is kept in lists and printed through Echo as it is sent; commands
// go to the server's dispatcher, and menus open and close with the server's inventory events.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

public class StandInPlayer extends StandInLivingEntity implements Player {
    /** A resource pack offered to the player. */
    public record PackOffer(UUID id, String url, byte[] hash, String prompt, boolean force) {}

    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    // Lists other threads may append to while a test or the console reads them.
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> titles = new CopyOnWriteArrayList<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final List<PackOffer> packOffers = new CopyOnWriteArrayList<>();
    private final Player.Spigot spigot = new Player.Spigot() {
        public void sendMessage(BaseComponent component) {
            show(ChatMessageType.CHAT, component);
        }

        public void sendMessage(BaseComponent... components) {
            show(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            show(position, components);
        }
    };
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private float exp;
    private int level;
    private int totalExperience;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private Scoreboard scoreboard;
    private Entity spectatorTarget;
    private InventoryView openView;
    private InventoryView craftingView;

    public StandInPlayer(String name, UUID id, Location location) {
        super("Player", id, location, 20);
        this.name = Objects.requireNonNull(name, "name");
    }

    /** Chat lines the player was sent, in order. */
    public List<String> messages() {
        return messages;
    }

    /** Titles the player was shown, each as "title / subtitle". */
    public List<String> titles() {
        return titles;
    }

    /** Action-bar texts the player was shown, in order. */
    public List<String> actionBars() {
        return actionBars;
    }

    /** Resource packs offered to the player, in order. */
    public List<PackOffer> packOffers() {
        return packOffers;
    }

    // Identity and permissions

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && isOnline();
    }

    public void setOp(boolean value) {
        // Only a flag here; the server also writes its operator list and recalculates the player's
        // permissions.
        op = value;
    }

    /** An operator holds every permission; nobody else holds any. */
    @Override
    public boolean hasPermission(String permission) {
        // On the server a non-operator still holds permissions that default to true or not-op, and
        // an operator lacks those that default to false or not-op.
        return op;
    }

    /** The stand-in's players all play on this machine. */
    @Override
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    }

    @Override
    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    // What the player is shown

    @Override
    public void sendMessage(String message) {
        if(message == null) return;
        messages.add(message);
        Echo.line("[" + name + "] " + message);
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    private void show(ChatMessageType position, BaseComponent... components) {
        String text = BaseComponent.toLegacyText(components);
        if(position == ChatMessageType.ACTION_BAR) {
            actionBars.add(text);
            Echo.line("[" + name + " actionbar] " + text);
            return;
        }
        messages.add(text);
        // Clickable parts show the command a click would run, since a console cannot click.
        StringBuilder clicks = new StringBuilder();
        for(BaseComponent component : components) appendClicks(component, clicks);
        Echo.line("[" + name + "] " + text + clicks);
    }

    private static void appendClicks(BaseComponent component, StringBuilder clicks) {
        ClickEvent click = component.getClickEvent();
        if(click != null && (click.getAction() == ClickEvent.Action.RUN_COMMAND
                || click.getAction() == ClickEvent.Action.SUGGEST_COMMAND)) {
            clicks.append(" [click: ").append(click.getValue()).append(']');
        }
        if(component.getExtra() != null) for(BaseComponent extra : component.getExtra()) appendClicks(extra, clicks);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String shown = (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle);
        titles.add(shown);
        Echo.line("[" + name + " title] " + shown);
    }

    /** A title only lasts on the player's screen; the printed line stays, so nothing to undo. */
    @Override
    public void resetTitle() {
    }

    // Sounds and particles are played by the client only; the stand-in has no speaker or screen.

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    @Override
    public void setResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        // Nothing is checked here; the server rejects a null URL and a hash that is not 20 bytes
        // long.
        packOffers.add(new PackOffer(id, url, hash, prompt, force));
        Echo.line("[" + name + " resourcepack] " + url + (force ? " (required)" : ""));
    }

    // Movement, game mode and flight

    /** While spectating an entity the player's camera, and so the player, moves with it. */
    @Override
    protected Location position() {
        Entity target = getSpectatorTarget();
        if(target != null) {
            Location camera = target.getLocation();
            Location here = super.position();
            if(camera.getWorld() != here.getWorld() || camera.getX() != here.getX()
                    || camera.getY() != here.getY() || camera.getZ() != here.getZ()) place(camera);
        }
        return super.position();
    }

    @Override
    public boolean isOnGround() {
        return !flying && super.isOnGround();
    }

    @Override
    public double getEyeHeight(boolean ignorePose) {
        // Only standing and sneaking are known here; the server also lowers the eyes to 0.4 when
        // swimming, gliding or crawling.
        return sneaking && !ignorePose ? 1.27 : 1.62;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Sets the mode's abilities as the server does: creative and spectator may fly, spectators do. */
    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired here, unlike the server, so no listener can cancel
        // the change.
        gameMode = Objects.requireNonNull(mode, "Mode cannot be null");
        if(mode == GameMode.SPECTATOR) {
            allowFlight = true;
            flying = true;
        } else {
            spectatorTarget = null;
            allowFlight = mode == GameMode.CREATIVE;
            if(!allowFlight) flying = false;
        }
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if(!flight) flying = false;
        allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if(value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    /** The target is dropped once it is gone or the player has left spectator mode. */
    @Override
    public Entity getSpectatorTarget() {
        if(spectatorTarget != null && (spectatorTarget.isDead() || gameMode != GameMode.SPECTATOR)) spectatorTarget = null;
        return spectatorTarget;
    }

    @Override
    public void setSpectatorTarget(Entity entity) {
        if(gameMode != GameMode.SPECTATOR) throw new IllegalArgumentException("Player must be in spectator mode");
        spectatorTarget = entity == this ? null : entity;
        if(spectatorTarget != null) place(spectatorTarget.getLocation());
    }

    // Experience and hunger

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        if(exp < 0 || exp > 1) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        if(exp < 0) throw new IllegalArgumentException("Total experience points must not be negative (" + exp + ")");
        totalExperience = exp;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public float getExhaustion() {
        return exhaustion;
    }

    @Override
    public void setExhaustion(float value) {
        exhaustion = value;
    }

    // Scoreboard

    /** The server's main scoreboard until another is set. */
    @Override
    public Scoreboard getScoreboard() {
        if(scoreboard == null) scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if(scoreboard == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        this.scoreboard = scoreboard;
    }

    // Inventory and menus

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public MainHand getMainHand() {
        // Always the right hand here; the server reports the main-hand option the client sent.
        return MainHand.RIGHT;
    }

    /**
     * Closes any open menu first, then fires InventoryOpenEvent; unless a listener cancels it the
     * inventory becomes the open one. Null when cancelled.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        String title = inventory instanceof StandInInventory standIn ? standIn.getTitle() : "";
        InventoryView view = new StandInInventoryView(this, inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if(event.isCancelled()) return null;
        openView = view;
        return view;
    }

    /** The open menu, or the player's own inventory with its crafting grid when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        if(openView != null) return openView;
        if(craftingView == null) craftingView = new StandInInventoryView(this, new StandInInventory(this, 5, "Crafting"), "Crafting");
        return craftingView;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if(view == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        // A listener may already have opened another menu; that one stays open.
        if(openView == view) openView = null;
    }

    /** The stand-in's inventory is what the player sees, so there is nothing to resend. */
    @Override
    public void updateInventory() {
    }
}
