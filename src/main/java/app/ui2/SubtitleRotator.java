/*
 * Moves a highlight across a list of text views on a Handler. Each run resets every view,
 * highlights the view at the current index, advances the index and posts itself again after a
 * jittered delay. As a result, one post starts a loop that keeps repeating while the list is
 * non-empty.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SubtitleRotator implements Runnable {
    public final List<TextView> items;
    public final StyleTemplate template;
    public final TextView hostView;
    public final Handler handler;
    public final long intervalMs;
    /**
     * Next position to highlight; it only grows and is reduced with % size when used.
     */
    public int index;

    public SubtitleRotator(ArrayList<TextView> list, StyleTemplate styleTemplate, TextView textView, Handler handler, long intervalMs) {
        this.items = list;
        this.template = styleTemplate;
        this.hostView = textView;
        this.handler = handler;
        this.intervalMs = intervalMs;
        int start;
        // A non-empty list starts at a random index from 0 to size - 1; an empty list starts at 0,
        // and run() then returns without reposting.
        if (!list.isEmpty()) {
            kotlin.random.Random.Default defaultRandom = kotlin.random.Random.Default;
            int size = list.size();
            defaultRandom.getClass();
            start = defaultRandom.nextInt(size);
        } else {
            start = 0;
        }
        this.index = start;
    }

    @Override
    public final void run() {
        if (this.items.isEmpty()) {
            return;
        }
        Iterator<TextView> it = this.items.iterator();
        while (it.hasNext()) {
            TextView item = it.next();
            StyleTemplate template = this.template;
            TextView hostView = this.hostView;
            // The reset clears the background and sets 4dp horizontal padding with half that
            // vertically; at density 2.75 that is 11 px and 5 px.
            if (template.style.getKaraokeUseBackground()) {
                item.setBackground(null);
                float paddingDp = (float) 4;
                float density = hostView.getResources().getDisplayMetrics().density;
                int horizontal = (int) (paddingDp * density);
                int vertical = horizontal / 2;
                item.setPadding(horizontal, vertical, horizontal, vertical);
            } else {
                item.setTextColor(template.previewStyle.getColor());
            }
        }
        // Example: with 3 views and index 7, 7 % 3 picks the view at position 1.
        TextView highlighted = this.items.get(this.index % this.items.size());
        StyleTemplate template = this.template;
        TextView hostView = this.hostView;
        int index = this.index;
        if (template.style.getKaraokeUseBackground()) {
            int karaokeHighlightBackgroundColor = template.style.getKaraokeHighlightBackgroundColor();
            float cornerRadius = template.previewStyle.getCornerRadius() * hostView.getResources().getDisplayMetrics().density;
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(karaokeHighlightBackgroundColor);
            gradientDrawable.setCornerRadius(cornerRadius);
            highlighted.setBackground(gradientDrawable);
        } else {
            int color;
            // The match ignores case, and parity uses the index before the increment, so index 0
            // gets magenta and index 1 gets cyan.
            if (kotlin.text.StringsKt.contains(template.name, "Dual", true)) {
                // "Dual" styles alternate between magenta and cyan
                if (index % 2 != 0) {
                    color = Color.CYAN;
                } else {
                    color = Color.MAGENTA;
                }
            } else {
                color = template.style.getKaraokeHighlightColor();
            }
            highlighted.setTextColor(color);
        }
        this.index++;
        long jitter = kotlin.random.Random.Default.nextLong(-40L, 40L);
        // Jitter runs from -40 to 39 and the delay is at least 120 ms: interval 100 with jitter
        // -30 gives 70, raised to 120, while 500 with 25 gives 525.
        long delay = kotlin.ranges.RangesKt.coerceAtLeast(this.intervalMs + jitter, 120L);
        this.handler.postDelayed(this, delay);
    }
}
