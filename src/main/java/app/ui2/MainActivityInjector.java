/*
 * Declares the single call through which the activity component fills MainActivity's injected
 * members.
 */
package app.ui2;

import dorvaren.app.MainActivity;

/**
 * The generated injector of MainActivity, one of the interfaces ActivityComponent implements.
 */
public interface MainActivityInjector {
    void injectMainActivity(MainActivity activity);
}
