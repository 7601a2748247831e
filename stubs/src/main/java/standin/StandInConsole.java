// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

/** The console: holds every permission and prints what it is sent. */
public class StandInConsole implements ConsoleCommandSender {
    @Override
    public void sendMessage(String message) {
        System.out.println("[Console] " + ChatColor.stripColor(message));
    }

    public void sendMessage(Component message) { sendMessage(StandInPlayer.plainText(message)); }

    public boolean hasPermission(String name) { return true; }
    public boolean isOp() { return true; }
    public void recalculatePermissions() { }
}
