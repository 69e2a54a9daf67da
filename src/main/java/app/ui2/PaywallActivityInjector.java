/*
 * Declares the single call through which the activity component fills PaywallActivity's injected
 * members.
 */
package app.ui2;

/**
 * The generated injector of PaywallActivity, one of the interfaces ActivityComponent implements.
 */
public interface PaywallActivityInjector {
    void injectPaywallActivity(dorvaren.app.PaywallActivity activity);
}
