package app.ui2;

/**
 * The generated injector of SplashActivity, one of the interfaces ActivityComponent implements.
 */
public interface ActivityMarker {
}
