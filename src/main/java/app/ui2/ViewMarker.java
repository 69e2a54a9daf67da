package app.ui2;

/**
 * The generated injector of PaywallActivity, one of the interfaces ActivityComponent implements.
 */
public interface ViewMarker {
    void injectPaywallActivity(dorvaren.app.PaywallActivity activity);
}
