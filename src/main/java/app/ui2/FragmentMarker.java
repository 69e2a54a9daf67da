package app.ui2;

/**
 * The generated injector of TakeoverActivity, one of the interfaces ActivityComponent implements.
 */
public interface FragmentMarker {
}
