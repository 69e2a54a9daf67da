package app.ui2;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Keeps only a reference to its owning AppGraph.
 */
public final class ScopeComponent implements FragmentComponent, GeneratedComponent, ProviderMarker {
    public final AppGraph this$0;

    public ScopeComponent(AppGraph appGraph, ActivityComponent activityComponent) {
        this.this$0 = appGraph;
    }
}
