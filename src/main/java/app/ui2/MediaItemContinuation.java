package app.ui2;

import androidx.media3.common.MediaItem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * These fields hold the values exportMinimal keeps across a suspension: the iterator, the current
 * key and item, the pending list and the maps.
 */
public final class MediaItemContinuation extends A5.c_2 {
    public Object entries;
    public MediaItem mediaItem;
    public ExportConfig cut;
    public u5.k current;
    public ExportCallbacks callback;
    public Map entryMap;
    public List items;
    public List pending;
    public Iterator iterator;
    public TimeSegment source;
    public Map keyMap;
    public String key;
    public boolean done;
    public Object result;
    public int label;
    public final VideoExporter this$0;

    public MediaItemContinuation(VideoExporter videoExporter, y5.d_2 continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The top bit of label is set before exportMinimal is re-entered with this object.
        this.label |= Integer.MIN_VALUE;
        Object exportMinimal = VideoExporter.exportMinimal(null, null, null, this.this$0, null, null, this, false);
        // A result that did not suspend is wrapped in u5.n_2.
        return exportMinimal == z5.a_2.COROUTINE_SUSPENDED ? exportMinimal : new u5.n_2(exportMinimal);
    }
}
