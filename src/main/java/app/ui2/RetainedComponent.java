/*
 * Serves as the Hilt activity-retained component. It keeps one retained lifecycle, memoized by
 * DoubleCheck, and builds a fresh ActivityComponent from the app graph and itself whenever an
 * activity asks. The builder ignores the activity it is given.
 */
package app.ui2;

import android.app.Activity;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DoubleCheck;
import javax.inject.Provider;

public final class RetainedComponent implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    /**
     * DoubleCheck caches the first get(), so every getActivityRetainedLifecycle call on this
     * component returns the same RetainedLifecycleImpl.
     */
    public final Provider retainedLifecycleProvider;
    public final RetainedComponent retainedComponentImpl = this;
    /**
     * The app-level graph, passed on to every ActivityComponent.
     */
    public final AppGraph this$0;

    public RetainedComponent(AppGraph appGraph) {
        this.this$0 = appGraph;
        // The RetainedLifecycleProvider is wrapped once for each RetainedComponent.
        this.retainedLifecycleProvider = DoubleCheck.provider(new RetainedLifecycleProvider());
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
        return new ActivityComponentBuilder() {
            @Override
            public ActivityComponentBuilder activity(Activity activity) {
                // The activity is discarded; build() does not depend on which activity was passed.
                return this;
            }

            @Override
            public ActivityComponent build() {
                // Every build() creates a new ActivityComponent that shares this retained
                // component and its lifecycle.
                return new ActivityComponent(RetainedComponent.this.this$0, RetainedComponent.this);
            }
        };
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        return (ActivityRetainedLifecycle) this.retainedLifecycleProvider.get();
    }
}
