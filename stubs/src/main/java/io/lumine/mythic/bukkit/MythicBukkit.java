// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobManager;

/** The mob plug-in's entry point (one per process). */
public class MythicBukkit {
    private static final MythicBukkit INSTANCE = new MythicBukkit();
    private final MobManager mobManager = new MobManager();
    private final BukkitAPIHelper apiHelper = new BukkitAPIHelper(mobManager);

    public static MythicBukkit inst() { return INSTANCE; }
    public MobManager getMobManager() { return mobManager; }
    public BukkitAPIHelper getAPIHelper() { return apiHelper; }
}
