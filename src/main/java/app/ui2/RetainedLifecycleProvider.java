/*
 * Supplies RetainedLifecycleImpl objects to RetainedComponent, whose DoubleCheck keeps just the
 * first one per component.
 */
package app.ui2;

import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl;
import javax.inject.Provider;

public final class RetainedLifecycleProvider implements Provider {
    @Override
    public final Object get() {
        // Each get() call builds a new RetainedLifecycleImpl.
        return new RetainedLifecycleImpl();
    }
}
