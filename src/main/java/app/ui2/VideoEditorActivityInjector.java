/*
 * Declares the one method through which the dependency graph fills a VideoEditorActivity's
 * injected fields.
 */
package app.ui2;

import dorvaren.app.VideoEditorActivity;

/**
 * The generated injector of VideoEditorActivity, one of the interfaces ActivityComponent implements.
 */
public interface VideoEditorActivityInjector {
    void injectVideoEditorActivity(VideoEditorActivity activity);
}
