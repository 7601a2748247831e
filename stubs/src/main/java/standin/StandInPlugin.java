// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** A plug-in that is only its name and version (the host adds such as "Multiverse-Core" 5.5.2, "Vault", "MythicMobs"). */
public class StandInPlugin extends JavaPlugin {
    public StandInPlugin(String name, String version) { super(new PluginDescriptionFile(name, version, StandInPlugin.class.getName())); }
}
