// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.command;

import java.util.List;

/** Suggests completions for the last argument of a command line. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
