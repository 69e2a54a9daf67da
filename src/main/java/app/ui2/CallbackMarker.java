package app.ui2;

import dorvaren.app.VideoEditorActivity;

/**
 * Empty interface with no members. Its only role is as a type to implement.
 */
public interface CallbackMarker {
    void injectVideoEditorActivity(VideoEditorActivity activity);
}
