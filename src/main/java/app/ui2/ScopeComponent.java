package app.ui2;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Keeps only a reference to its owning AppComponent2.
 */
public final class ScopeComponent implements FragmentComponent, GeneratedComponent, ProviderMarker {
    public final AppComponent2 this$0;

    public ScopeComponent(AppComponent2 appComponent2, ActivityComponent activityComponent) {
        this.this$0 = appComponent2;
    }
}
