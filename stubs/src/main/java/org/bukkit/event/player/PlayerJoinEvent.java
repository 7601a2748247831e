// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joins the server. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
