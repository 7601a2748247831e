// Stand-in of the custom-item plug-ins (not the real ones): a plain working replacement for tests and the host example.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * A custom-item plug-in ("ItemsAdder", "Oraxen", "Nexo", "MythicMobs") with the items defined in it at run time: each
 * a real ItemStack named after its id and tagged in its persistent data with this plug-in's key, so that only this
 * plug-in knows it back.
 */
public class StandInItemPlugin extends StandInPlugin {
    /** What the item plug-ins' lookups by id hand out: build() gives a fresh copy of the item. */
    public record Builder(ItemStack item) {
        public ItemStack build() { return item.clone(); }
    }

    private final NamespacedKey key = new NamespacedKey(this, "id");
    private final Map<String, ItemStack> items = new LinkedHashMap<>();

    public StandInItemPlugin(String name, String version) { super(name, version); }

    /** The enabled item plug-in of that name on the server, or null. */
    public static StandInItemPlugin get(String name) {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().getPlugin(name) instanceof StandInItemPlugin p && p.isEnabled() ? p : null;
    }

    /** Defines (or redefines) the item id as a stack of the material. */
    public void define(String id, Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(id);
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        items.put(id, item);
    }

    public Set<String> ids() { return new LinkedHashSet<>(items.keySet()); }

    /** A copy of the item, or null when no item has that id. */
    public ItemStack create(String id) { return items.containsKey(id) ? items.get(id).clone() : null; }

    /** The id the stack is tagged with by this plug-in, or null. */
    public String idOf(ItemStack stack) {
        return stack == null || !stack.hasItemMeta() ? null : stack.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }
}
