// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

/** Anything that runs commands and receives chat messages (players, the console). */
public interface CommandSender extends Permissible, Audience {
    void sendMessage(String message);
}
