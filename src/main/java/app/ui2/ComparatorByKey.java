/*
 * Comparator whose sort key and direction are chosen by an order code fixed at construction,
 * covering kotlin.Pair values, SubtitleItem start times and JobSegment starts.
 */
package app.ui2;

import java.util.Comparator;

import dorvaren.app.SubtitleItem;
import kotlin.jvm.internal.Intrinsics;

public final class ComparatorByKey implements Comparator {
    /**
     * Selects the branch in compare; codes below 0 or above 11 fall through to the SubtitleItem
     * default.
     */
    public final int order;

    public ComparatorByKey(int i) {
        this.order = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Orders 0 and 1 compare obj2 before obj, giving descending order by kotlin.Pair's second as a long.
        // Orders 2 to 7 and the default are ascending by SubtitleItem start time. Orders 8 to 11
        // are ascending by JobSegment start. Equal keys return 0.
        switch (this.order) {
            // Example: pairs with seconds 5 and 9 give compare(9, 5) = 1, so the pair holding 9
            // sorts first. Elements of another type throw ClassCastException.
            case 0:
                return Intrinsics.compare(((Number) ((kotlin.Pair) obj2).getSecond()).longValue(), ((Number) ((kotlin.Pair) obj).getSecond()).longValue());
            case 1:
                return Intrinsics.compare(((Number) ((kotlin.Pair) obj2).getSecond()).longValue(), ((Number) ((kotlin.Pair) obj).getSecond()).longValue());
            case 2:
                // Intrinsics.compare on longs returns -1, 0 or 1; a list that mixes element types
                // for one code fails on the cast.
                return Intrinsics.compare(((SubtitleItem) obj).getStartTimeMs(), ((SubtitleItem) obj2).getStartTimeMs());
            case 3:
                return Intrinsics.compare(((SubtitleItem) obj).getStartTimeMs(), ((SubtitleItem) obj2).getStartTimeMs());
            case 4:
                return Intrinsics.compare(((SubtitleItem) obj).getStartTimeMs(), ((SubtitleItem) obj2).getStartTimeMs());
            case 5:
                return Intrinsics.compare(((SubtitleItem) obj).getStartTimeMs(), ((SubtitleItem) obj2).getStartTimeMs());
            case 6:
                return Intrinsics.compare(((SubtitleItem) obj).getStartTimeMs(), ((SubtitleItem) obj2).getStartTimeMs());
            case 7:
                return Intrinsics.compare(((SubtitleItem) obj).getStartTimeMs(), ((SubtitleItem) obj2).getStartTimeMs());
            // Double.compare orders NaN after every number and -0.0 before 0.0, so the ordering
            // stays total for sorting.
            case 8:
                return Double.compare(((JobSegment) obj).getStart(), ((JobSegment) obj2).getStart());
            case 9:
                return Double.compare(((JobSegment) obj).getStart(), ((JobSegment) obj2).getStart());
            case 10:
                return Double.compare(((JobSegment) obj).getStart(), ((JobSegment) obj2).getStart());
            case 11:
                return Double.compare(((JobSegment) obj).getStart(), ((JobSegment) obj2).getStart());
            default:
                return Intrinsics.compare(((SubtitleItem) obj).getStartTimeMs(), ((SubtitleItem) obj2).getStartTimeMs());
        }
    }
}
