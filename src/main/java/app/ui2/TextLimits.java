/*
 * Immutable pair of per-line limits, maximum characters and maximum words, with value equality
 * over both fields; the constructor accepts any int, including zero or negative.
 */
package app.ui2;

public final class TextLimits {
    public final int maxCharsPerLine;

    public final int maxWordsPerLine;

    public TextLimits(final int maxCharsPerLine, final int maxWordsPerLine) {
        this.maxCharsPerLine = maxCharsPerLine;
        this.maxWordsPerLine = maxWordsPerLine;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof TextLimits)) return false;
        final TextLimits that = (TextLimits) other;
        return maxCharsPerLine == that.maxCharsPerLine && maxWordsPerLine == that.maxWordsPerLine;
    }

    @Override
    public final int hashCode() {
        // Combines both fields as 31 * chars + words, so limits (40, 7) hash to 1247, consistent
        // with equals.
        int result = Integer.hashCode(maxCharsPerLine);
        result = 31*result + Integer.hashCode(maxWordsPerLine);
        return result;
    }

    @Override
    public final String toString() {
        // Output begins with "Limits(", for example "Limits(maxCharsPerLine=40,
        // maxWordsPerLine=7)".
        StringBuilder sb = new StringBuilder("Limits(");
        sb.append("maxCharsPerLine=");
        sb.append(maxCharsPerLine);
        sb.append(", ");
        sb.append("maxWordsPerLine=");
        sb.append(maxWordsPerLine);
        sb.append(')');
        return sb.toString();
    }
}
