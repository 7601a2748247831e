// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

/** The console: holds every permission, prints what it is sent and keeps it. */
public class StandInConsole implements ConsoleCommandSender {
    private final List<String> received = new CopyOnWriteArrayList<>();

    public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        System.out.println("[Console] " + ChatColor.stripColor(message));
    }

    public void sendMessage(Component message) { sendMessage(StandInPlayer.plainText(message)); }

    /** Every line sent to the console, as sent (with colour codes). */
    public List<String> getReceivedMessages() { return received; }
    public boolean hasPermission(String name) { return true; }
    public boolean isOp() { return true; }
    public void recalculatePermissions() { }
}
