// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.command;

/** Runs a command; false makes the server send the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
