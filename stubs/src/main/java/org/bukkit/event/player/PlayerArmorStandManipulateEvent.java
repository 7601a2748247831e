// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;

/** A player takes or swaps an armor stand's equipment. */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    public PlayerArmorStandManipulateEvent(Player player, ArmorStand armorStand) { super(player, armorStand); }
    public ArmorStand getRightClicked() { return (ArmorStand) super.getRightClicked(); }
}
