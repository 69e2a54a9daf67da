/*
 * Purchase flow event values; ordinal() and values() follow declaration order.
 */
package app.ui2;

public enum PurchaseEvent {
    ATTEMPTED_PURCHASE,
    ATTEMPTED_RESTORE,
    SUCCESSFUL_PURCHASE,
    SUCCESSFUL_RESTORE,
    CANCELLED
}
