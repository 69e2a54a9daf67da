package app.ui2;

/**
 * The generated injector of MainActivity, one of the interfaces ActivityComponent implements.
 */
public interface LifecycleMarker {
}
