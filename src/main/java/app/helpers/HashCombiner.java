/*
 * Static helpers called by generated hashCode and toString code; the private constructor keeps the
 * class from being instantiated.
 */
package app.helpers;

/**
 * The step shared by data-class hashCode methods: adds a long field's hash to the running hash,
 * then multiplies.
 */
public final class HashCombiner {
    private HashCombiner() {
    }

    public static int hashStep(int hash, int multiplier, long value) {
        // Int overflow wraps around. For example, hash 0, multiplier 31 and value 5 give (0 + 5) *
        // 31 = 155.
        return (hash + Long.hashCode(value)) * multiplier;
    }

    /** The end of a data-class toString: the last field's value, then the closing character. */
    public static String finishWith(StringBuilder builder, boolean value, char closing) {
        return builder.append(value).append(closing).toString();
    }
}
