package app.ui2;

/**
 * The generated injector of SplashActivity, one of the interfaces ActivityComponent implements.
 */
import dorvaren.app.SplashActivity;

public interface SplashActivityInjector {
    void injectSplashActivity(SplashActivity activity);
}
