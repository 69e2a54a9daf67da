package app.ui2;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SubtitleRotator implements Runnable {
    public final List<TextView> items;
    public final StyleTemplate style;
    public final TextView textView;
    public final Handler handler;
    public final long intervalMs;
    public int index;

    /**
     * The start index is random in [0, size) for a non-empty list, and 0 for an empty one.
     */
    public SubtitleRotator(ArrayList<TextView> list, StyleTemplate styleTemplate, TextView textView, Handler handler, long intervalMs) {
        this.items = list;
        this.style = styleTemplate;
        this.textView = textView;
        this.handler = handler;
        this.intervalMs = intervalMs;
        int i;
        if (!list.isEmpty()) {
            kotlin.random.Random.Default defaultRandom = kotlin.random.Random.Default;
            int size = list.size();
            defaultRandom.getClass();
            i = defaultRandom.nextInt(size);
        } else {
            i = 0;
        }
        this.index = i;
    }

    @Override
    public final void run() {
        // With no items, nothing is reposted, so the rotation stops for good.
        if (this.items.isEmpty()) {
            return;
        }
        // Every item is reset to its base look first, so only the chosen one stays highlighted.
        Iterator<TextView> it = this.items.iterator();
        while (it.hasNext()) {
            TextView textView = it.next();
            StyleTemplate styleTemplate = this.style;
            TextView textView2 = this.textView;
            if (styleTemplate.style.getKaraokeUseBackground()) {
                textView.setBackground(null);
                // Padding is 4dp horizontally and half that vertically. At density 2.75 that is
                // 11px and 5px.
                float f = (float) 4;
                float f2 = textView2.getResources().getDisplayMetrics().density;
                int i = (int) (f * f2);
                int i2 = i / 2;
                textView.setPadding(i, i2, i, i2);
            } else {
                textView.setTextColor(styleTemplate.previewStyle.getColor());
            }
        }
        // The modulo keeps the growing index within the list.
        TextView textView3 = this.items.get(this.index % this.items.size());
        StyleTemplate styleTemplate2 = this.style;
        TextView textView4 = this.textView;
        int index = this.index;
        if (styleTemplate2.style.getKaraokeUseBackground()) {
            int karaokeHighlightBackgroundColor = styleTemplate2.style.getKaraokeHighlightBackgroundColor();
            float cornerRadius = styleTemplate2.previewStyle.getCornerRadius() * textView4.getResources().getDisplayMetrics().density;
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(0);
            gradientDrawable.setColor(karaokeHighlightBackgroundColor);
            gradientDrawable.setCornerRadius(cornerRadius);
            textView3.setBackground(gradientDrawable);
        } else {
            int color;
            // The parity test below uses the index before it is incremented. Consecutive ticks
            // therefore alternate colours.
            if (kotlin.text.StringsKt.contains(styleTemplate2.name, "Dual", true)) {
                // "Dual" styles alternate between magenta and cyan
                if (index % 2 != 0) {
                    color = -16711681;
                } else {
                    color = -65281;
                }
            } else {
                color = styleTemplate2.style.getKaraokeHighlightColor();
            }
            textView3.setTextColor(color);
        }
        this.index++;
        long jitter = kotlin.random.Random.Default.nextLong(-40L, 40L);
        long delay = kotlin.ranges.RangesKt.coerceAtLeast(this.intervalMs + jitter, 120L);
        // Reposting itself keeps the rotation going until its callbacks are removed from the
        // handler.
        this.handler.postDelayed(this, delay);
    }
}
