// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package net.milkbowl.vault.economy;

/** The outcome of an economy transaction. */
public class EconomyResponse {
    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }

    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }
}
