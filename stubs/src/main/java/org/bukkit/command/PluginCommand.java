// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml; runs its executor (the plug-in itself by default). */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor != null ? executor : owner instanceof CommandExecutor own ? own : null; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** The tab completer's suggestions for the arguments (the last one being typed); none without one. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> suggestions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return suggestions == null ? List.of() : suggestions;
    }

    /** Runs the executor; when it returns false the usage lines are sent. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot run /" + label + ": " + owner.getName() + " is disabled");
        }
        if (!testPermission(sender) || getExecutor() == null) {
            return true;
        }
        boolean done = getExecutor().onCommand(sender, this, label, args);
        if (!done && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return done;
    }
}
