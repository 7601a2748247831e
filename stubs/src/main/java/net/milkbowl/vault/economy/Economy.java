// Stand-in of the Vault economy API (not the real one): a plain working replacement for tests and the host example.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy service: player balances, deposits and withdrawals. */
public interface Economy {
    boolean isEnabled();
    String getName();
    String format(double amount);
    boolean hasAccount(OfflinePlayer player);
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
