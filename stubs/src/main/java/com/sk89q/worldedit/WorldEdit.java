// Stand-in of the WorldEdit API (not the real one): a plain working replacement for tests and the host example.
package com.sk89q.worldedit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** The world-editing plug-in's entry point (one per process): the players' sessions with their selections. */
public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();
    private final SessionManager sessionManager = new SessionManager();

    public static WorldEdit getInstance() { return INSTANCE; }
    public SessionManager getSessionManager() { return sessionManager; }

    /** One session a player. */
    public static final class SessionManager {
        private final Map<UUID, LocalSession> sessions = new ConcurrentHashMap<>();

        public LocalSession get(Player player) { return sessions.computeIfAbsent(player.getUniqueId(), id -> new LocalSession()); }
    }

    /** A player's selection in each world. */
    public static final class LocalSession {
        private final Map<World, Region> selections = new ConcurrentHashMap<>();

        /** Stand-in: selects the box between two corner blocks. */
        public void select(World world, BlockVector3 a, BlockVector3 b) {
            selections.put(world, new Region(new BlockVector3(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                    new BlockVector3(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()))));
        }

        /** The selection in the world; throws when there is none. */
        public Region getSelection(World world) {
            Region region = selections.get(world);
            if (region == null) {
                throw new IllegalStateException("No selection in " + world.getName());
            }
            return region;
        }
    }

    /** A box of blocks from its lowest to its highest corner. */
    public record Region(BlockVector3 getMinimumPoint, BlockVector3 getMaximumPoint) { }

    /** A block position. */
    public record BlockVector3(int x, int y, int z) { }
}
