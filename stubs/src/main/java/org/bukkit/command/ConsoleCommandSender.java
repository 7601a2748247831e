// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.command;

/** The server console: an operator with every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
