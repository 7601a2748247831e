// Stand-in of the server (the host example): not the real server. It runs the stand-in server API with typed lines.
package standin;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEdit.BlockVector3;
import io.lumine.mythic.bukkit.MythicBukkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * The host: {@code standin.Host [folder]} (default ./run) starts the stand-in server on the folder, loads or creates
 * the world "world", provides the plug-ins Multiverse-Core 5.5.2 and Vault (with {@link StandInEconomy}), loads and
 * enables every plug-in jar of folder/plugins, then runs 20 ticks a second. Lines read from standard input act for
 * the host and its players; they run on the ticking thread, one a tick, so the plug-ins only ever run on that one
 * thread. After each tick, the chat lines each player received are printed after the player's name.
 */
public final class Host {
    private static final String HELP = """
            world <name>                           loads or creates a world
            join <player> | quit <player>          a player joins (new ones at the spawn of "world") or quits
            op <player>                            makes the player an operator
            console <command line>                 the console runs a command
            entities [world]                       lists entities: uuid prefix, type, name, world, location
            block <world> <x> <y> <z>              shows a block's type
            rules <world>                          shows the world's difficulty and game rules
            ticks <n>                              runs n ticks at once
            define <provider> <id> <material>      defines an item of itemsadder, oraxen, nexo or mythic (adding that
                                                   plug-in if need be, then enabling the loaded plug-ins again)
            define mob <name> <entity type>        defines a mythic mob spawned as that entity type (as above)
            stop                                   disables the plug-ins and exits (so does the end of the input)
            <player> cmd <command line>            the player types a command (PlayerCommandPreprocessEvent first)
            <player> tp <world> <x> <y> <z>        teleports the player
            <player> move <x> <y> <z>              the player walks there in its world (PlayerMoveEvent); onto a
                                                   pressure plate it steps on it (PHYSICAL interact, then redstone)
            <player> sneak on|off                  the player sneaks or stands up
            <player> click left|right <x> <y> <z>  clicks a block with the held item; a right click opens a chest,
                                                   presses a button or pulls a lever (BlockRedstoneEvent)
            <player> place <x> <y> <z> [material]  places the held block, or the material
            <player> break <x> <y> <z>             breaks a block
            <player> give <material> [amount]      puts items in the player's inventory
            <player> give <provider> <id> [amount] puts a defined item in the player's inventory
            <player> select <x1 y1 z1 x2 y2 z2>    selects a box of the player's world for WorldEdit
            <player> hold <slot>                   swaps the inventory slot into the hand (slot 0)
            <player> slot <raw slot> [shift]       clicks a slot of the open inventory; shift moves the stack across
            <player> close                         closes the open inventory
            <player> kill <uuid prefix|nearest>    the player kills an entity of its world (nearest: a mob)
            <player> die | <player> respawn        the player dies, or respawns
            <player> money <amount>                pays money into the player's account
            <player> attack <uuid prefix|player>   hits an entity of its world with the held item (4 damage; an
                                                   armor stand breaks)
            <player> hurt <amount>                 the player takes damage with no attacker
            <player> interact <uuid prefix>        right-clicks an entity; an armor stand swaps items with the hand
            <player> eat                           eats or drinks the held item (chorus fruit teleports)
            <player> throw                         throws the held pearl, wind charge, trident, rocket, snowball
                                                   or egg (a pearl teleports the player 8 blocks ahead)
            <player> shoot                         shoots the held bow or crossbow (a crossbow fires a rocket
                                                   the player carries, else an arrow)
            <player> glide on|off | fly on|off     starts or stops an elytra glide, or flight (if allowed)
            <player> ignite <x> <y> <z>            lights the TNT block there; it explodes after 80 ticks
            <player> pickup                        picks up the dropped items within 2 blocks
            <player> tab <command line>            asks the command for Tab suggestions (a trailing space asks
                                                   for the next word)
            <player> perm <node> true|false        sets a permission for the player
            <player> show                          location, game mode, health, flight, money, boss bars, open
                                                   inventory, inventory
            """;

    private static final Map<Material, EntityType> THROWN = Map.of(Material.ENDER_PEARL, EntityType.ENDER_PEARL,
            Material.WIND_CHARGE, EntityType.WIND_CHARGE, Material.TRIDENT, EntityType.TRIDENT, Material.FIREWORK_ROCKET,
            EntityType.FIREWORK_ROCKET, Material.SNOWBALL, EntityType.SNOWBALL, Material.EGG, EntityType.EGG);
    private static final Map<String, String> ITEM_PLUGINS = Map.of("itemsadder", "ItemsAdder", "oraxen", "Oraxen", "nexo", "Nexo", "mythic", "MythicMobs");

    private final StandInServer server;
    private final StandInEconomy economy = new StandInEconomy();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<StandInPlayer, Integer> printed = new HashMap<>();
    private final List<Plugin> loaded = new ArrayList<>();
    /** Owns the host's own timed work (button release, TNT fuse). */
    private final Plugin self = new StandInPlugin("Server", "1.21.4");

    private Host(StandInServer server) { this.server = server; }

    public static void main(String[] args) throws InterruptedException {
        Host host = new Host(new StandInServer(new File(args.length > 0 ? args[0] : "run")));
        host.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Cannot read the input: " + e);
            }
            lines.add("stop");
        }, "host input");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Ready: type help for the commands.");
        long next = System.nanoTime();
        for (String line = lines.poll(); line == null || host.run(line.stripLeading()); line = lines.poll()) {
            host.server.getScheduler().tick();
            host.printChat();
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        host.server.shutdown();
        host.printChat();
        System.exit(0);
    }

    /** The world "world" and the worlds saved in the folder, the two provided plug-ins, then the plug-ins of the plugins folder, enabled. */
    private void start() {
        server.createWorld(new WorldCreator("world"));
        for (File folder : server.getWorldContainer().listFiles(folder -> new File(folder, StandInWorld.DATA_FILE).isFile())) {
            server.createWorld(new WorldCreator(folder.getName()));
        }
        StandInPluginManager manager = server.getPluginManager();
        StandInPlugin multiverse = new StandInPlugin("Multiverse-Core", "5.5.2");
        StandInPlugin vault = new StandInPlugin("Vault", "1.7.3");
        for (StandInPlugin plugin : List.of(multiverse, vault)) {
            manager.addPlugin(plugin);
            manager.enablePlugin(plugin);
        }
        server.getServicesManager().register(Economy.class, economy, vault, ServicePriority.Normal);
        loaded.addAll(List.of(manager.loadPlugins(server.getPluginsFolder())));
        loaded.forEach(manager::enablePlugin);
    }

    /** Runs one typed line; false for stop. A mistyped line is answered and ignored. */
    private boolean run(String line) {
        if (line.isBlank()) {
            return true;
        }
        System.out.println("> " + line);
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "help" -> System.out.print(HELP);
                case "world" -> System.out.println("World " + server.createWorld(new WorldCreator(w[1])).getName() + " loaded");
                case "join" -> join(w[1]);
                case "quit" -> server.quit(online(w[1]));
                case "op" -> player(w[1]).setOp(true);
                case "console" -> answer(server.dispatchCommand(server.getConsoleSender(), rest(line, 1)), "Unknown command");
                case "entities" -> entities(w.length > 1 ? List.of(world(w[1])) : server.getWorlds());
                case "block" -> System.out.println(world(w[1]).getBlockAt(i(w[2]), i(w[3]), i(w[4])).getType());
                case "rules" -> {
                    StandInWorld world = (StandInWorld) world(w[1]);
                    System.out.println(world.getDifficulty() + " " + world.getGameRules());
                }
                case "ticks" -> server.getScheduler().runTicks(i(w[1]));
                case "define" -> define(w[1], w[2], w[3]);
                case "stop" -> {
                    return false;
                }
                default -> act(online(w[0]), w, line);
            }
        } catch (RuntimeException e) {
            System.out.println("? " + (e instanceof ArrayIndexOutOfBoundsException ? "missing argument" : e.getMessage())
                    + " (help lists the commands)");
        }
        return true;
    }

    private void act(StandInPlayer player, String[] w, String line) {
        World world = player.getWorld();
        switch (w[1].toLowerCase(Locale.ROOT)) {
            case "cmd" -> server.playerCommand(player, rest(line, 2));
            case "tp" -> answer(player.teleport(new Location(world(w[2]), d(w[3]), d(w[4]), d(w[5])), TeleportCause.COMMAND), "Teleport cancelled");
            case "move" -> {
                Location from = player.getLocation();
                PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(world, d(w[2]), d(w[3]), d(w[4]), from.getYaw(), from.getPitch()));
                server.getPluginManager().callEvent(event);
                if (answer(!event.isCancelled(), "Move cancelled")) {
                    player.setLocation(event.getTo());
                    // Plates react to players only, and a plate left empty unpowers at once in
                    // step; in the game any entity can press one, and it stays powered for a short
                    // delay after the last one leaves.
                    step(player, from.getBlock(), event.getTo().getBlock());
                }
            }
            case "sneak" -> player.setSneaking(on(w[2]));
            case "click" -> {
                Block block = world.getBlockAt(i(w[3]), i(w[4]), i(w[5]));
                ItemStack hand = player.getInventory().getItemInMainHand();
                boolean right = w[2].equalsIgnoreCase("right");
                // The clicked face is always UP here, while the server passes the face the player
                // aimed at.
                PlayerInteractEvent event = new PlayerInteractEvent(player, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK,
                        hand.isEmpty() ? null : hand, block, BlockFace.UP);
                server.getPluginManager().callEvent(event);
                boolean use = answer(!event.isCancelled(), "Click cancelled") && right && !(player.isSneaking() && !hand.isEmpty());
                if (use && block.getState() instanceof Container container) {
                    player.openInventory(container.getInventory());
                } else if (use && block.getType() == Material.LEVER) {
                    power(block, !powered(block));
                } else if (use && block.getType().name().endsWith("_BUTTON") && !powered(block)) {
                    power(block, true);
                    server.getScheduler().runTaskLater(self, () -> {
                        if (powered(block)) {
                            power(block, false);
                        }
                    }, block.getType().name().contains("STONE") ? 20 : 30);
                }
            }
            case "place" -> {
                ItemStack hand = player.getInventory().getItemInMainHand();
                Material type = w.length > 5 ? material(w[5]) : hand.getType();
                if (!type.isBlock() || type.isAir()) {
                    throw new IllegalArgumentException("Not a block: " + type);
                }
                Block block = world.getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                Material before = block.getType();
                block.setType(type);
                BlockPlaceEvent event = new BlockPlaceEvent(block, player, hand.getType() == type ? hand : new ItemStack(type));
                server.getPluginManager().callEvent(event);
                if (!answer(!event.isCancelled(), "Place cancelled")) {
                    block.setType(before);
                } else if (hand.getType() == type && player.getGameMode() != GameMode.CREATIVE) {
                    // A block placed by material while something else is held takes no item at
                    // all, whereas the server only ever places the held item.
                    hand.setAmount(hand.getAmount() - 1);
                    player.getInventory().setItemInMainHand(hand);
                }
            }
            case "break" -> {
                Block block = world.getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                if (block.getType().isAir()) {
                    throw new IllegalArgumentException("Nothing to break there");
                }
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (answer(!event.isCancelled(), "Break cancelled")) {
                    // The block turns to air with no drops, unlike survival play on the server,
                    // where the block's items drop.
                    block.setType(Material.AIR);
                }
            }
            case "give" -> {
                String itemPlugin = ITEM_PLUGINS.get(w[2].toLowerCase(Locale.ROOT));
                int amountAt = itemPlugin == null ? 3 : 4;
                ItemStack item = itemPlugin == null ? new ItemStack(material(w[2])) : customItem(itemPlugin, w[3]);
                item.setAmount(w.length > amountAt ? i(w[amountAt]) : 1);
                player.getInventory().addItem(item);
            }
            case "select" -> WorldEdit.getInstance().getSessionManager().get(player).select(world,
                    new BlockVector3(i(w[2]), i(w[3]), i(w[4])), new BlockVector3(i(w[5]), i(w[6]), i(w[7])));
            case "hold" -> {
                Inventory inventory = player.getInventory();
                ItemStack held = inventory.getItem(0);
                inventory.setItem(0, inventory.getItem(i(w[2])));
                inventory.setItem(i(w[2]), held);
            }
            case "slot" -> {
                InventoryView view = player.getOpenInventory();
                // Only LEFT and SHIFT_LEFT exist here; a plain left click changes nothing after
                // the event, while the server would pick the stack up onto the cursor.
                InventoryClickEvent event = new InventoryClickEvent(view, i(w[2]), w.length > 3 ? ClickType.SHIFT_LEFT : ClickType.LEFT);
                server.getPluginManager().callEvent(event);
                ItemStack item = event.getCurrentItem();
                if (answer(!event.isCancelled(), "Click cancelled") && event.isShiftClick() && item != null) {
                    Inventory to = event.getClickedInventory() == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                    event.getClickedInventory().setItem(event.getSlot(), to.addItem(item).get(0));
                }
            }
            case "close" -> player.closeInventory();
            case "kill" -> {
                StandInLivingEntity target = (StandInLivingEntity) world.getEntities().stream()
                        .filter(e -> e instanceof StandInLivingEntity && e != player)
                        .filter(e -> w[2].equals("nearest") ? !(e instanceof ArmorStand || e instanceof Player) : e.getUniqueId().toString().startsWith(w[2]))
                        .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(player.getLocation())))
                        .orElseThrow(() -> new IllegalArgumentException("No such entity in " + world.getName()));
                target.kill(player);
                System.out.println(player.getName() + " killed " + target.getName());
            }
            case "die" -> player.setHealth(0);
            case "respawn" -> player.spigot().respawn();
            case "money" -> economy.depositPlayer(player, d(w[2]));
            // The damage is a fixed 4 whatever the held item, unlike the game, where it depends on
            // the weapon.
            case "attack" -> damage(new EntityDamageByEntityEvent(player, target(player, w[2])), 4, player);
            case "hurt" -> damage(new EntityDamageEvent(player), d(w[2]), null);
            case "interact" -> {
                Entity target = target(player, w[2]);
                PlayerInteractAtEntityEvent event = new PlayerInteractAtEntityEvent(player, target);
                server.getPluginManager().callEvent(event);
                if (answer(!event.isCancelled(), "Interact cancelled") && target instanceof StandInArmorStand stand) {
                    PlayerArmorStandManipulateEvent manipulate = new PlayerArmorStandManipulateEvent(player, stand);
                    server.getPluginManager().callEvent(manipulate);
                    if (answer(!manipulate.isCancelled(), "Manipulate cancelled")) {
                        ItemStack held = player.getInventory().getItemInMainHand();
                        player.getInventory().setItemInMainHand(stand.getEquipment().getItemInMainHand());
                        stand.getEquipment().setItemInMainHand(held);
                    }
                }
            }
            case "eat" -> {
                ItemStack hand = held(player);
                if (!hand.getType().isEdible() && hand.getType() != Material.POTION && hand.getType() != Material.HONEY_BOTTLE) {
                    throw new IllegalArgumentException("Cannot eat " + hand.getType());
                }
                PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, hand.clone());
                server.getPluginManager().callEvent(event);
                if (answer(!event.isCancelled(), "Eating cancelled")) {
                    // Consuming only takes one item here: no hunger, effects or empty bottle
                    // follow, as they do in the game.
                    take(player, hand.getType());
                    if (hand.getType() == Material.CHORUS_FRUIT) {
                        // Only x and z move, by up to 8 each, in one try; in the game chorus fruit
                        // also picks a random height and searches for a safe spot.
                        player.teleport(player.getLocation().add(Math.random() * 16 - 8, 0, Math.random() * 16 - 8), TeleportCause.CONSUMABLE_EFFECT);
                    }
                }
            }
            case "throw" -> {
                ItemStack hand = held(player);
                EntityType type = THROWN.get(hand.getType());
                if (type == null) {
                    throw new IllegalArgumentException("Cannot throw " + hand.getType());
                }
                if (launch(projectile(player, type))) {
                    take(player, hand.getType());
                    if (type == EntityType.ENDER_PEARL) {
                        double yaw = Math.toRadians(player.getLocation().getYaw());
                        // The pearl teleports at once, 8 blocks along the facing yaw (yaw 90 gives
                        // x - 8), whereas the game moves the player only where the flying pearl
                        // lands.
                        player.teleport(player.getLocation().add(-Math.sin(yaw) * 8, 0, Math.cos(yaw) * 8), TeleportCause.ENDER_PEARL);
                    }
                }
            }
            case "shoot" -> {
                Material weapon = held(player).getType();
                if (weapon != Material.BOW && weapon != Material.CROSSBOW) {
                    throw new IllegalArgumentException("Hold a bow or a crossbow");
                }
                // The shot goes ahead even with no arrow carried (take then finds nothing to
                // remove), and a crossbow needs no loading, unlike survival play in the game.
                boolean rocket = weapon == Material.CROSSBOW && Arrays.stream(player.getInventory().getContents())
                        .anyMatch(item -> item != null && item.getType() == Material.FIREWORK_ROCKET);
                StandInProjectile projectile = projectile(player, rocket ? EntityType.FIREWORK_ROCKET : EntityType.ARROW);
                EntityShootBowEvent event = new EntityShootBowEvent(player, projectile);
                server.getPluginManager().callEvent(event);
                if (!answer(!event.isCancelled(), "Shot cancelled")) {
                    projectile.remove();
                } else if (launch(projectile)) {
                    take(player, rocket ? Material.FIREWORK_ROCKET : Material.ARROW);
                }
            }
            case "glide" -> {
                EntityToggleGlideEvent event = new EntityToggleGlideEvent(player, on(w[2]));
                server.getPluginManager().callEvent(event);
                if (answer(!event.isCancelled(), "Glide cancelled")) {
                    player.setGliding(event.isGliding());
                }
            }
            case "fly" -> {
                PlayerToggleFlightEvent event = new PlayerToggleFlightEvent(player, on(w[2]));
                server.getPluginManager().callEvent(event);
                if (answer(!event.isCancelled(), "Flight toggle cancelled")
                        && answer(!event.isFlying() || player.getAllowFlight(), player.getName() + " may not fly")) {
                    player.setFlying(event.isFlying());
                }
            }
            case "ignite" -> {
                Block block = world.getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                if (block.getType() != Material.TNT) {
                    throw new IllegalArgumentException("No TNT there");
                }
                block.setType(Material.AIR);
                Entity tnt = world.spawnEntity(block.getLocation().add(0.5, 0, 0.5), EntityType.TNT);
                server.getScheduler().runTaskLater(self, () -> explode(tnt), 80);
            }
            case "pickup" -> {
                for (Entity entity : world.getEntities()) {
                    // No pickup event fires here, while the server fires EntityPickupItemEvent
                    // before an item enters the inventory.
                    if (entity instanceof Item item && entity.getLocation().distanceSquared(player.getLocation()) <= 4) {
                        ItemStack left = player.getInventory().addItem(item.getItemStack().clone()).get(0);
                        System.out.println(player.getName() + " picked up " + item.getItemStack().getType() + " x"
                                + (item.getItemStack().getAmount() - (left == null ? 0 : left.getAmount())));
                        item.getItemStack().setAmount(left == null ? 0 : left.getAmount());
                        if (left == null) {
                            entity.remove();
                        }
                    }
                }
            }
            case "tab" -> {
                String[] typed = rest(line, 2).replaceFirst("^/", "").split(" ", -1);
                PluginCommand command = server.getPluginManager().getCommand(typed[0]);
                if (command == null) {
                    throw new IllegalArgumentException("Unknown command: " + typed[0]);
                }
                System.out.println("Tab: " + command.tabComplete(player, typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
            }
            case "perm" -> player.setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "show" -> show(player);
            default -> throw new IllegalArgumentException("Unknown command: " + line);
        }
    }

    /** A player (by name) or an entity of the player's world (by uuid prefix), not the player itself. */
    private Entity target(StandInPlayer player, String key) {
        StandInPlayer named = players.get(key.toLowerCase(Locale.ROOT));
        if (named != null && named.isOnline()) {
            return named;
        }
        return player.getWorld().getEntities().stream().filter(e -> e != player && e.getUniqueId().toString().startsWith(key))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No such entity in " + player.getWorld().getName()));
    }

    /** Fires the damage event; unless cancelled an armor stand breaks and a living entity loses the amount (by: the attacker). */
    private void damage(EntityDamageEvent event, double amount, Player by) {
        server.getPluginManager().callEvent(event);
        Entity target = event.getEntity();
        if (!answer(!event.isCancelled(), "Damage to " + target.getName() + " cancelled")) {
            return;
        }
        if (target instanceof ArmorStand) {
            target.remove();
            System.out.println(target.getName() + " broke");
        } else if (target instanceof StandInLivingEntity living && !living.isDead()) {
            if (by != null) {
                living.setKiller(by);
            }
            // The amount is the one passed in, never read back from the event, and armor does not
            // reduce it; the server applies the event's damage as listeners leave it.
            living.setHealth(Math.max(0, living.getHealth() - amount));
            System.out.printf(Locale.ROOT, "%s took %.0f damage, health %.0f%n", target.getName(), amount, living.getHealth());
        }
    }

    /** The held item; an empty hand is refused. */
    private static ItemStack held(StandInPlayer player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            throw new IllegalArgumentException(player.getName() + " holds nothing");
        }
        return hand;
    }

    /** Takes one item of the material, the held one first, unless the player is in creative mode. */
    private static void take(StandInPlayer player, Material material) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize() && player.getGameMode() != GameMode.CREATIVE; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() == material) {
                item.setAmount(item.getAmount() - 1);
                inventory.setItem(slot, item.getAmount() > 0 ? item : null);
                return;
            }
        }
    }

    private static StandInProjectile projectile(StandInPlayer player, EntityType type) {
        StandInProjectile projectile = (StandInProjectile) player.getWorld().spawnEntity(player.getEyeLocation(), type);
        projectile.setShooter(player);
        return projectile;
    }

    /** Fires ProjectileLaunchEvent; the projectile lands at once (it leaves the world) either way. */
    private boolean launch(StandInProjectile projectile) {
        ProjectileLaunchEvent event = new ProjectileLaunchEvent(projectile);
        server.getPluginManager().callEvent(event);
        // The projectile is removed straight after the event, so it never flies or hits anything,
        // unlike in the game.
        projectile.remove();
        return answer(!event.isCancelled(), "Launch cancelled");
    }

    /** A redstone block changes power as the server does it: BlockRedstoneEvent, then the new state. */
    private void power(Block block, boolean on) {
        StandInBlockData data = ((StandInBlock) block).getBlockData();
        // A new current set by a listener is not read back here, while the server uses the event's
        // new current.
        server.getPluginManager().callEvent(new BlockRedstoneEvent(block, on ? 0 : 15, on ? 15 : 0));
        data.power(on ? 15 : 0);
        block.setBlockData(data, true);
    }

    private static boolean powered(Block block) { return ((StandInBlock) block).getBlockData().power() > 0; }

    /** After a move between blocks: a pressure plate left with nobody on it unpowers, one stepped on powers. */
    private void step(StandInPlayer player, Block from, Block to) {
        if (from.equals(to)) {
            return;
        }
        if (from.getType().name().endsWith("_PRESSURE_PLATE") && powered(from)
                && from.getWorld().getPlayers().stream().noneMatch(p -> p.getLocation().getBlock().equals(from))) {
            power(from, false);
        }
        if (to.getType().name().endsWith("_PRESSURE_PLATE")) {
            PlayerInteractEvent event = new PlayerInteractEvent(player, Action.PHYSICAL, null, to, BlockFace.SELF);
            server.getPluginManager().callEvent(event);
            if (answer(!event.isCancelled(), "Step cancelled") && !powered(to)) {
                power(to, true);
            }
        }
    }

    /**
     * A lit TNT's fuse ends: ExplosionPrimeEvent, then EntityExplodeEvent with the blocks within 3; the listed blocks go,
     * and living entities within 8 take damage from the TNT.
     */
    private void explode(Entity tnt) {
        ExplosionPrimeEvent prime = new ExplosionPrimeEvent(tnt);
        server.getPluginManager().callEvent(prime);
        Location at = tnt.getLocation();
        tnt.remove();
        if (!answer(!prime.isCancelled(), "TNT fizzled (prime cancelled)")) {
            return;
        }
        List<Block> blocks = new ArrayList<>();
        for (int x = -3; x <= 3; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -3; z <= 3; z++) {
                    Block block = at.getWorld().getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    // A plain sphere of radius 3 takes every non-air block whatever its blast
                    // resistance, unlike the game's ray-based explosion, and the blocks leave no
                    // drops.
                    if (x * x + y * y + z * z <= 9 && !block.getType().isAir()) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(tnt, at, blocks, 0.25F);
        server.getPluginManager().callEvent(event);
        if (!answer(!event.isCancelled(), "Explosion cancelled")) {
            return;
        }
        event.blockList().forEach(block -> block.setType(Material.AIR));
        System.out.println("TNT exploded, " + event.blockList().size() + " blocks destroyed");
        for (Entity entity : at.getWorld().getEntities()) {
            double distance = Math.sqrt(entity.getLocation().distanceSquared(at));
            if (entity instanceof LivingEntity && distance < 8) {
                // Damage falls off linearly without exposure checks, unlike the game's formula: at
                // distance 2 it is round((1 - 2 / 8) * 16) = 12.
                damage(new EntityDamageByEntityEvent(tnt, entity), Math.round((1 - distance / 8) * 16), null);
            }
        }
    }

    /**
     * Defines an item of the provider's plug-in, or (provider mob) a mob of the mythic plug-in spawned as the entity type;
     * a plug-in not there yet is added, then the loaded plug-ins are enabled again to see it.
     */
    private void define(String provider, String id, String type) {
        boolean mob = provider.equalsIgnoreCase("mob");
        EntityType entityType = mob ? EntityType.valueOf(type.toUpperCase(Locale.ROOT)) : null;
        Material material = mob ? null : material(type);
        String name = ITEM_PLUGINS.get(mob ? "mythic" : provider.toLowerCase(Locale.ROOT));
        if (name == null) {
            throw new IllegalArgumentException("No item plug-in " + provider);
        }
        if (StandInItemPlugin.get(name) == null) {
            StandInItemPlugin plugin = new StandInItemPlugin(name, "1.0");
            server.getPluginManager().addPlugin(plugin);
            server.getPluginManager().enablePlugin(plugin);
            loaded.forEach(server.getPluginManager()::disablePlugin);
            loaded.forEach(server.getPluginManager()::enablePlugin);
        }
        if (mob) {
            MythicBukkit.inst().getMobManager().registerMob(id, entityType);
        } else {
            StandInItemPlugin.get(name).define(id, material);
        }
    }

    private static ItemStack customItem(String pluginName, String id) {
        StandInItemPlugin plugin = StandInItemPlugin.get(pluginName);
        ItemStack item = plugin == null ? null : plugin.create(id);
        if (item == null) {
            throw new IllegalArgumentException("No " + pluginName + " item " + id + " (define it first)");
        }
        return item;
    }

    /** A new player appears at the spawn of "world"; one who comes back is where it left, if that world is loaded. */
    private void join(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), world("world").getSpawnLocation()));
        if (player.isOnline()) {
            throw new IllegalArgumentException(name + " is online already");
        }
        if (!server.getWorlds().contains(player.getWorld())) {
            player.setLocation(world("world").getSpawnLocation());
        }
        server.join(player);
    }

    private void show(StandInPlayer player) {
        Location at = player.getLocation();
        System.out.printf(Locale.ROOT, "%s in %s at %.1f %.1f %.1f, %s, health %.0f%s, flight %s%s, money %s%n", player.getName(),
                at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), player.getGameMode(), player.getHealth(),
                player.isDead() ? " (dead)" : "", player.getAllowFlight() ? "allowed" : "not allowed", player.isFlying() ? " (flying)" : "",
                economy.format(economy.getBalance(player)));
        for (StandInBossBar bar : server.getBossBars()) {
            if (bar.getPlayers().contains(player)) {
                System.out.printf(Locale.ROOT, "  boss bar: %s (%.2f)%n", ChatColor.stripColor(bar.getTitle()), bar.getProgress());
            }
        }
        if (player.getLastActionBar() != null) {
            System.out.println("  action bar: " + player.getLastActionBar());
        }
        InventoryView view = player.getOpenInventory();
        System.out.println("  open: " + view.getTitle());
        for (Inventory inventory : List.of(view.getTopInventory(), view.getBottomInventory())) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null) {
                    System.out.println("  " + (inventory == view.getTopInventory() ? "open" : "own") + " slot " + slot + ": " + item.getType()
                            + " x" + item.getAmount() + (item.getItemMeta().hasDisplayName() ? " \"" + ChatColor.stripColor(item.getItemMeta().getDisplayName()) + "\"" : ""));
                }
            }
        }
    }

    private void entities(List<World> worlds) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                Location at = entity.getLocation();
                System.out.printf(Locale.ROOT, "%s %s \"%s\" in %s at %.1f %.1f %.1f%n", entity.getUniqueId().toString().substring(0, 8),
                        entity.getType(), entity.getName(), world.getName(), at.getX(), at.getY(), at.getZ());
            }
        }
    }

    /** Prints the chat lines each player received since the last print. */
    private void printChat() {
        for (StandInPlayer player : players.values()) {
            List<String> received = player.getReceivedMessages();
            for (int n = printed.getOrDefault(player, 0); n < received.size(); n++) {
                System.out.println("[" + player.getName() + "] " + ChatColor.stripColor(received.get(n)));
            }
            printed.put(player, received.size());
        }
    }

    private static boolean answer(boolean done, String otherwise) {
        if (!done) {
            System.out.println(otherwise);
        }
        return done;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " (join " + name + " first)");
        }
        return player;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = player(name);
        if (!player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name + " (load it with: world " + name + ")");
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("No material " + name);
        }
        return material;
    }

    /** The line after its first n words. */
    private static String rest(String line, int n) { return line.split("\\s+", n + 1)[n]; }
    private static int i(String number) { return Integer.parseInt(number); }
    private static boolean on(String onOrOff) { return onOrOff.equalsIgnoreCase("on"); }
    private static double d(String number) { return Double.parseDouble(number); }
}
