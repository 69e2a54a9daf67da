package app.ui2;

import java.util.ArrayList;
import java.util.List;

import dorvaren.app.SubtitleItem;
import dorvaren.app.TextStyle;
import kotlin.collections.EmptyList;

public final class SubtitleItemFactory {
    /**
     * Builds a subtitle with the given text and time range and default styling. A null list
     * becomes an empty list.
     */
    public static SubtitleItem createSubtitleItem(String text, long startMs, long endMs, ArrayList arrayList) {
        List items = arrayList == null ? EmptyList.INSTANCE : arrayList;
        TextStyle style = new TextStyle(text, 6.0f, -1, -16777216, 2.0f, 0.0f, null, null, 0, 0.0f, 0.0f, 0.0f, 0.0f,
                false, 0, 0.0f, 0.0f, 0.0f, null, false, false, 0, 0, 8388576, null);
        return new SubtitleItem(null, null, text, style, startMs, endMs, null, 0.0f, 0.0f, 0.0f, false, items, 0, false, false, 0,
                0.0f, 0.0f, 0.0f, 0, 1045443, null);
    }
}
