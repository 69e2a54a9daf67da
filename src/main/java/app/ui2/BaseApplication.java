package app.ui2;

import android.app.Application;
import android.os.SystemClock;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dorvaren.app.DorvarenApplication;
import dorvaren.app.config.ConfigRepository;

/**
 * Hilt application base. The component manager creates the application component on first request.
 */
public abstract class BaseApplication extends Application implements GeneratedComponentManager {
    public boolean injected = false;
    public final ApplicationComponentManager component = new ApplicationComponentManager(new l4.c_2(this, 12));

    @Override
    public final Object generatedComponent() {
        return this.component.generatedComponent();
    }

    @Override
    public void onCreate() {
        io.sentry.android.core.performance.f_2 sharedMetrics = io.sentry.android.core.performance.f_2.p;
        long uptimeMillis = SystemClock.uptimeMillis();
        io.sentry.android.core.performance.f_2 metrics = io.sentry.android.core.performance.f_2.b();
        io.sentry.android.core.performance.g_2 span = metrics.e;
        // The start time is recorded only while span.c is still 0, so the value from the first
        // onCreate is kept.
        if (span.c == 0L) {
            span.d(uptimeMillis);
            metrics.g(this);
        }
        // The flag stops a repeated onCreate from resolving the component again.
        if (!this.injected) {
            this.injected = true;
            // The component is resolved before super.onCreate, so it is ready for what follows.
            AppComponent appComponent = (AppComponent) this.component.generatedComponent();
            DorvarenApplication application = (DorvarenApplication) this;
            ConfigRepository repository = (ConfigRepository) ((AppComponentImpl) appComponent).configRepositoryProvider.get();
        }
        super.onCreate();
        io.sentry.android.core.performance.f_2.c(this);
    }
}
