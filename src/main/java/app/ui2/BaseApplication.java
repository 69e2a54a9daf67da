/*
 * Builds the application-wide Hilt component and starts app-start timing. onCreate stamps the
 * uptime first and opens Sentry's application-onCreate span only if that span has not started. It
 * then injects the config repository from AppGraph's provider once, calls Application.onCreate,
 * and finally tells Sentry that the post-create point has been reached.
 */
package app.ui2;

import android.app.Application;
import android.os.SystemClock;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dorvaren.app.DorvarenApplication;
import dorvaren.app.config.ConfigRepository;
import io.sentry.android.core.performance.AppStartMetrics;
import io.sentry.android.core.performance.TimeSpan;

public abstract class BaseApplication extends Application implements GeneratedComponentManager {
    public boolean injected = false;
    /**
     * Given a supplier, so AppGraph is built from this application's context module when the
     * component is first requested.
     */
    public final ApplicationComponentManager component = new ApplicationComponentManager(() -> new AppGraph(new ApplicationContextModule(this)));

    @Override
    public final Object generatedComponent() {
        return this.component.generatedComponent();
    }

    @Override
    public void onCreate() {
        // Read before any other work, so the span's start reflects the earliest point of onCreate.
        long uptimeMillis = SystemClock.uptimeMillis();
        AppStartMetrics metrics = AppStartMetrics.getInstance();
        TimeSpan span = metrics.getApplicationOnCreateTimeSpan();
        // The start time is recorded only while the span is unstarted, so the value from the first
        // onCreate is kept.
        if (span.hasNotStarted()) {
            span.setStartedAt(uptimeMillis);
            metrics.registerLifecycleCallbacks(this);
        }
        if (!this.injected) {
            this.injected = true;
            // Injection comes before super.onCreate, so configRepository is set before the rest of
            // startup; the cast requires this to be a DorvarenApplication.
            AppComponent appComponent = (AppComponent) this.component.generatedComponent();
            DorvarenApplication application = (DorvarenApplication) this;
            application.configRepository = (ConfigRepository) ((AppGraph) appComponent).configRepositoryProvider.get();
        }
        super.onCreate();
        AppStartMetrics.onApplicationPostCreate(this);
    }
}
