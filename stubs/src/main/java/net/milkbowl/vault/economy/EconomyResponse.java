/* Stand-in for the Vault economy API (no registry here serves it): only the members the plug-in calls. */
package net.milkbowl.vault.economy;

/** The outcome of a transaction: what was moved and the balance after it. */
public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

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
}
