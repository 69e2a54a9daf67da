package app.ui2;

/**
 * The generated injector of TakeoverActivity, one of the interfaces ActivityComponent implements.
 */
import dorvaren.app.TakeoverActivity;

public interface FragmentMarker {
    void injectTakeoverActivity(TakeoverActivity activity);
}
