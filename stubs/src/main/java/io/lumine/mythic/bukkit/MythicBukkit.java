// Stand-in of the MythicMobs API (not the real one): a plain working replacement for tests and the host example.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.items.ItemManager;
import io.lumine.mythic.core.mobs.MobManager;

/** The mob plug-in's entry point (one per process); its items are kept per server (see ItemManager). */
public class MythicBukkit {
    private static final MythicBukkit INSTANCE = new MythicBukkit();
    private final MobManager mobManager = new MobManager();
    private final BukkitAPIHelper apiHelper = new BukkitAPIHelper(mobManager);
    private final ItemManager itemManager = new ItemManager();

    public static MythicBukkit inst() { return INSTANCE; }
    public MobManager getMobManager() { return mobManager; }
    public BukkitAPIHelper getAPIHelper() { return apiHelper; }
    public ItemManager getItemManager() { return itemManager; }
}
