// Stand-in of the Vault economy API (not the real one): a plain working replacement for tests and the host example.
package net.milkbowl.vault.economy;

/** The outcome of an economy transaction. */
public class EconomyResponse {
    public final ResponseType type;

    public EconomyResponse(ResponseType type) { this.type = type; }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }

    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }
}
