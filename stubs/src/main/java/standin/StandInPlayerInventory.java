// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's inventory (slot 0 in hand), also serving as the equipment of a player or a mob. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {
    private static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;

    public StandInPlayerInventory(InventoryHolder holder) {
        super(holder, 41, "Inventory");
    }

    @Override
    protected int storageSize() { return 36; }

    private ItemStack orAir(int slot) {
        return items[slot] == null ? new ItemStack(Material.AIR, 0) : items[slot];
    }

    public ItemStack getItemInMainHand() { return orAir(0); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    public ItemStack getItemInOffHand() { return orAir(OFF_HAND); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }
    public void setLeggings(ItemStack item) { setItem(LEGGINGS, item); }
    public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {items[BOOTS], items[LEGGINGS], items[CHESTPLATE], items[HELMET]};
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, armor != null && i < armor.length ? armor[i] : null);
        }
    }
}
