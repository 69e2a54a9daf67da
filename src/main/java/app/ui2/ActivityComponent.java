package app.ui2;

/**
 * Keeps the AppComponent2 it was created from. activityImpl refers to this object.
 */
public final class ActivityComponent implements m5.a_2, n5.h_2, p5.a_2, LifecycleMarker, ViewMarker, ActivityMarker, FragmentMarker, CallbackMarker, Marker {
    public final ActivityComponent activityImpl = this;
    public final AppComponent2 this$0;

    public ActivityComponent(AppComponent2 appComponent2, ServiceComponent serviceComponent) {
        this.this$0 = appComponent2;
    }
}
