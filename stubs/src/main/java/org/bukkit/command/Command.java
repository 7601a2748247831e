// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.command;

import java.util.List;
import org.bukkit.ChatColor;

/** A command with its name, aliases, usage and permission. */
public abstract class Command {
    private final String name;
    private String usage;
    private String permission;
    private List<String> aliases = List.of();

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** True when the sender may run it; otherwise tells the sender so. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
        return false;
    }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) { this.permission = permission; }
    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
        return this;
    }

    public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
