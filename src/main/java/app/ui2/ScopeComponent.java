package app.ui2;

/**
 * Keeps only a reference to its owning AppComponent2.
 */
public final class ScopeComponent implements p5.a_2, ProviderMarker {
    public final AppComponent2 this$0;

    public ScopeComponent(AppComponent2 appComponent2, ActivityComponent activityComponent) {
        this.this$0 = appComponent2;
    }
}
