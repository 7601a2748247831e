// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A world in memory. Its blocks (type, powered state or power level, chest contents and chest data) and its spawn are
 * saved to {@value #DATA_FILE} in the world folder and loaded from there, so a copy of the folder loads with the same
 * blocks. A new world writes its folder at once; with auto-save on (the default) every block change is written too,
 * while chest contents are written by {@link #save()}. Entities, game rules and the other settings live in memory only;
 * sounds and particles are ignored.
 */
public class StandInWorld implements World {
    public static final String DATA_FILE = "standin-world.yml";

    private final String name;
    private final File folder;
    /**
     * A fresh random UID is made on every construction, so loading the same folder twice gives two
     * different UIDs, unlike Bukkit, which keeps a world's UID in its folder across restarts.
     */
    private final UUID uid = UUID.randomUUID();
    private final Map<Pos, Entry> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean autoSave;

    private record Pos(int x, int y, int z) { }

    /** What a non-air block holds; a chest also has an inventory (without holder) and persistent data. */
    static final class Entry {
        StandInBlockData data;
        StandInInventory inventory;
        StandInDataContainer tileData;
    }

    /** Loads the world saved in the folder, if any. */
    @SuppressWarnings("unchecked")
    public StandInWorld(String name, File folder) {
        this.name = name;
        this.folder = folder;
        spawn = new Location(this, 0.5, 64, 0.5);
        File file = new File(folder, DATA_FILE);
        if (!file.isFile()) {
            save();
            autoSave = true;
            return;
        }
        Map<String, Object> saved;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            saved = new Yaml().load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load world " + name, e);
        }
        List<Number> at = (List<Number>) saved.get("spawn");
        spawn = new Location(this, at.get(0).doubleValue(), at.get(1).doubleValue(), at.get(2).doubleValue(),
                at.get(3).floatValue(), at.get(4).floatValue());
        for (Map<String, Object> block : (List<Map<String, Object>>) saved.get("blocks")) {
            StandInBlockData blockData = StandInBlockData.of(Material.valueOf((String) block.get("type")));
            blockData.power((Integer) block.get("power"));
            Entry entry = put((Integer) block.get("x"), (Integer) block.get("y"), (Integer) block.get("z"), blockData);
            if (entry.inventory != null) {
                ((Map<Integer, Map<?, ?>>) block.get("items")).forEach((slot, item) ->
                        entry.inventory.setItem(slot, ItemStack.deserialize(item)));
                entry.tileData = StandInDataContainer.fromMap((Map<?, ?>) block.get("data"));
            }
        }
        autoSave = true;
    }

    /** Writes the blocks and the spawn into the world folder (created if missing). */
    public void save() {
        List<Map<String, Object>> savedBlocks = new ArrayList<>();
        blocks.forEach((pos, entry) -> {
            Map<String, Object> block = new LinkedHashMap<>(Map.of("x", pos.x(), "y", pos.y(), "z", pos.z(),
                    "type", entry.data.getMaterial().name(), "power", entry.data.power()));
            if (entry.inventory != null) {
                Map<Integer, Object> items = new LinkedHashMap<>();
                for (int slot = 0; slot < entry.inventory.getSize(); slot++) {
                    if (entry.inventory.getItem(slot) != null) {
                        items.put(slot, entry.inventory.getItem(slot).serialize());
                    }
                }
                block.put("items", items);
                block.put("data", entry.tileData.toMap());
            }
            savedBlocks.add(block);
        });
        Map<String, Object> out = Map.of("blocks", savedBlocks, "spawn",
                List.of(spawn.getX(), spawn.getY(), spawn.getZ(), (double) spawn.getYaw(), (double) spawn.getPitch()));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.createDirectories(folder.toPath());
            try (Writer writer = Files.newBufferedWriter(new File(folder, DATA_FILE).toPath())) {
                new Yaml(options).dump(out, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save world " + name, e);
        }
    }

    /** Writes the world after a block change when auto-save is on. */
    void changed() {
        if (autoSave) {
            save();
        }
    }

    Entry entry(int x, int y, int z) {
        return blocks.get(new Pos(x, y, z));
    }

    /** Replaces the block; null or air data removes it. A new chest starts empty. */
    Entry put(int x, int y, int z, StandInBlockData blockData) {
        if (blockData == null || blockData.getMaterial().isAir()) {
            blocks.remove(new Pos(x, y, z));
            changed();
            return null;
        }
        Entry entry = new Entry();
        entry.data = blockData;
        if (blockData.getMaterial() == Material.CHEST || blockData.getMaterial() == Material.TRAPPED_CHEST) {
            entry.inventory = new StandInInventory(null, 27, "Chest");
            entry.tileData = new StandInDataContainer();
        }
        blocks.put(new Pos(x, y, z), entry);
        changed();
        return entry;
    }

    BlockState[] tileEntities(int chunkX, int chunkZ) {
        return blocks.entrySet().stream()
                .filter(e -> e.getValue().inventory != null && e.getKey().x() >> 4 == chunkX && e.getKey().z() >> 4 == chunkZ)
                .map(e -> getBlockAt(e.getKey().x(), e.getKey().y(), e.getKey().z()).getState()).toArray(BlockState[]::new);
    }

    void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    void removeEntity(Entity entity) { entities.remove(entity); }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)); }
    public File getWorldFolder() { return folder; }
    /**
     * Fixed at -64 whatever the world, unlike Bukkit, where the minimum height comes from the
     * world's dimension type.
     */
    public int getMinHeight() { return -64; }
    /**
     * Fixed at 320 whatever the world, unlike Bukkit, where the maximum height comes from the
     * world's dimension type.
     */
    public int getMaxHeight() { return 320; }
    public StandInBlock getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    public Block getBlockAt(Location at) { return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()); }
    /**
     * Every chunk counts as loaded here, unlike Bukkit, which reports whether the server has the
     * chunk loaded.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }
    public Chunk getChunkAt(int chunkX, int chunkZ) { return new StandInChunk(this, chunkX, chunkZ); }

    /** The chunks that hold blocks or entities, and the spawn chunk. */
    public Chunk[] getLoadedChunks() {
        Set<Chunk> chunks = new LinkedHashSet<>();
        chunks.add(getChunkAt(spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4));
        blocks.keySet().forEach(pos -> chunks.add(getChunkAt(pos.x() >> 4, pos.z() >> 4)));
        getEntities().forEach(e -> chunks.add(getChunkAt(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4)));
        return chunks.toArray(new Chunk[0]);
    }

    /** The entities in the world; players only while online. */
    public List<Entity> getEntities() {
        return entities.stream().filter(e -> e instanceof Player player ? player.isOnline() : e.isValid()).toList();
    }

    public List<Player> getPlayers() {
        return getEntities().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    public Entity getEntity(UUID id) {
        return getEntities().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Armor stands only. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        // Any class other than an armor stand throws here, unlike Bukkit, whose spawn accepts most
        // spawnable entity classes.
        if (!ArmorStand.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Cannot spawn an entity of class " + type.getName());
        }
        T entity = type.cast(new StandInArmorStand(here(location)));
        if (function != null) {
            function.accept(entity);
        }
        addEntity(entity);
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        if (!type.isSpawnable()) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        }
        Location at = here(location);
        StandInEntity entity = type == EntityType.ARMOR_STAND ? new StandInArmorStand(at)
                : type == EntityType.TNT ? new StandInTNTPrimed(at)
                : type.isProjectile() ? new StandInProjectile(type, at)
                : type.isAlive() ? new StandInLivingEntity(type, at) : new StandInEntity(type, at);
        addEntity(entity);
        return entity;
    }

    private Location here(Location location) {
        Location at = location.clone();
        at.setWorld(this);
        return at;
    }

    public Item dropItem(Location location, ItemStack item) {
        StandInItem dropped = new StandInItem(here(location), item.clone());
        addEntity(dropped);
        return dropped;
    }

    /**
     * Drops at exactly the given location, unlike Bukkit, whose natural drop adds a small random
     * offset.
     */
    public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }
    public Location getSpawnLocation() { return spawn.clone(); }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    /** Stand-in: the game rules set so far. */
    public Map<GameRule<?>, Object> getGameRules() { return Map.copyOf(rules); }

    /**
     * Any rule and value are stored and true is returned without validation, unlike Bukkit, which
     * checks the rule and value.
     */
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }

    // Sounds and particles are visuals: accepted and ignored.
    public void playSound(Location location, Sound sound, float volume, float pitch) { }
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) { }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
