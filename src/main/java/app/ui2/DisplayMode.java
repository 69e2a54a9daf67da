/*
 * Display mode values; ordinal() and values() follow declaration order.
 */
package app.ui2;

public enum DisplayMode {
    NORMAL,
    ANIMATION
}
