package app.ui2;

/**
 * Declares its two interfaces only and has no state or methods of its own.
 */
public final class NoOpComponent implements m5.d_2, p5.a_2 {
}
