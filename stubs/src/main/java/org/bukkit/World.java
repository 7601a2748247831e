// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/** A loaded world: blocks, entities, players and settings. */
public interface World extends WorldInfo, Keyed {
    File getWorldFolder();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    boolean isChunkLoaded(int chunkX, int chunkZ);
    Chunk getChunkAt(int chunkX, int chunkZ);
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    List<Player> getPlayers();
    Entity getEntity(UUID id);
    /** Spawns an entity of the class; the function sets it up before it joins the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    Entity spawnEntity(Location location, EntityType type);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    Location getSpawnLocation();
    void setDifficulty(Difficulty difficulty);
    <T> boolean setGameRule(GameRule<T> rule, T value);
    void setAutoSave(boolean autoSave);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
}
