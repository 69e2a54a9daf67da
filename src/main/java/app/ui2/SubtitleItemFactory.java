/*
 * Creates a new SubtitleItem for a text and time range, with a random UUID id, a fixed default
 * TextStyle and a fixed placement.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dorvaren.app.SubtitleItem;
import dorvaren.app.TextStyle;
import kotlin.collections.EmptyList;

public final class SubtitleItemFactory {
    public static SubtitleItem createSubtitleItem(String text, long startMs, long endMs, ArrayList arrayList) {
        // A null list becomes Kotlin's shared EmptyList, so the item never holds null.
        List items = arrayList == null ? EmptyList.INSTANCE : arrayList;
        // The style's and the item's other fields keep their declared defaults.
        TextStyle style = new TextStyle(text, 6.0f, Color.WHITE, Color.BLACK, 2.0f, 0.0f, Paint.Join.ROUND, Paint.Cap.ROUND, Color.BLACK, 2f, 1f, 1f, 0f,
                false, Color.BLACK, 0.7f, 8f, 0f, new PointF(0.5f, 0.5f), false, false, Color.YELLOW, Color.YELLOW);
        // Each call gets a new random id, so two items with identical text and times still differ
        // by id.
        return new SubtitleItem(UUID.randomUUID().toString(), null, text, style, startMs, endMs, new PointF(0.5f, 0.8f), 0.0f, 0.0f, 0.0f, false, items, Color.YELLOW, false, false, Color.BLACK,
                0.7f, 8f, 4f, 0);
    }
}
