/*
 * Resume point for VideoExporter.exportMinimal. invokeSuspend stores the delivered result, marks
 * label as resumed and calls exportMinimal again with this object and null or false for the
 * remaining arguments. This class itself writes only result and label; the other public fields are
 * not touched here.
 */
package app.ui2;

import androidx.media3.common.MediaItem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MediaItemContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object entries;
    public MediaItem mediaItem;
    public ExportConfig settings;
    public kotlin.Pair current;
    public ExportCallbacks callback;
    public Map entryMap;
    public List items;
    public List pending;
    public Iterator iterator;
    public TimeSegment segment;
    public Map keyMap;
    public String key;
    public boolean done;
    public Object result;
    public int label;
    public final VideoExporter this$0;

    public MediaItemContinuation(VideoExporter videoExporter, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.this$0 = videoExporter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit of label flags the call as a resume.
        this.label |= Integer.MIN_VALUE;
        Object exportMinimal = VideoExporter.exportMinimal(null, null, null, this.this$0, null, null, this, false);
        // The suspension marker and a finished value are both returned as they are.
        return exportMinimal;
    }
}
