/*
 * Wires Hilt injection into an activity. The component manager is created lazily on first request,
 * and injection into the VideoEditorActivity runs once, when the context becomes available. The
 * default ViewModel factory is routed through Hilt's activity factory, which wraps the factory
 * from AppCompatActivity.
 */
package app.ui2;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dorvaren.app.VideoEditorActivity;

public abstract class BaseActivity extends AppCompatActivity implements GeneratedComponentManager {
    /**
     * Volatile with double-checked locking on componentLock, so only one ActivityComponentManager
     * is ever created per activity.
     */
    public volatile ActivityComponentManager componentManager;
    public final Object componentLock = new Object();
    public boolean injected = false;

    public BaseActivity() {
        // Injection is tied to context availability, so subclasses never need to call inject
        // themselves.
        addOnContextAvailableListener(context -> inject());
    }

    @Override
    public final Object generatedComponent() {
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new ActivityComponentManager((Activity) this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    protected void inject() {
        // The flag stops a second injection; the cast requires the concrete activity to be a
        // VideoEditorActivity.
        if (!this.injected) {
            this.injected = true;
            ((VideoEditorActivityInjector) generatedComponent()).injectVideoEditorActivity((VideoEditorActivity) this);
        }
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
