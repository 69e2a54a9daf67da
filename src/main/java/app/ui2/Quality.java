/*
 * Four quality values, LOW through ULTRA, whose ordinals follow declaration order.
 */
package app.ui2;

public enum Quality {
    LOW,
    MEDIUM,
    HIGH,
    ULTRA
}
