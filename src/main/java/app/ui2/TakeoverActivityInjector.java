/*
 * Declares the one method through which the dependency graph fills a TakeoverActivity's injected
 * fields.
 */
package app.ui2;

/**
 * The generated injector of TakeoverActivity, one of the interfaces ActivityComponent implements.
 */
import dorvaren.app.TakeoverActivity;

public interface TakeoverActivityInjector {
    void injectTakeoverActivity(TakeoverActivity activity);
}
