/*
 * Declares the one method through which the dependency graph fills a WelcomeActivity's injected
 * fields.
 */
package app.ui2;

/**
 * The generated injector of WelcomeActivity, one of the interfaces ActivityComponent implements.
 */
import dorvaren.app.WelcomeActivity;

public interface WelcomeActivityInjector {
    void injectWelcomeActivity(WelcomeActivity activity);
}
