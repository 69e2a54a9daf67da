/*
 * Application-level Hilt component. Its constructor builds one memoized provider per app-wide
 * service, and it also serves as the entry point Hilt asks for the fragment context flag and for
 * the activity-retained component builder. Every provider wraps an AppServiceFactory that holds
 * this graph and an index. The config repository goes through a DelegateFactory, so factories
 * built before its real provider can still refer to it.
 */
package app.ui2;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import java.util.Collections;
import java.util.Set;
import javax.inject.Provider;

public final class AppGraph implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent, AppComponent {
    public final Provider appLovinAdManagerProvider;
    /**
     * Typed as DelegateFactory rather than Provider so the constructor can set its delegate after
     * other factories have taken it.
     */
    public final DelegateFactory configRepositoryProvider;
    public final ApplicationContextModule module;
    public final Provider deviceInfoProviderProvider;
    public final Provider projectRepositoryProvider;
    public final Provider translationApiProvider;
    public final Provider exportLimitResolverProvider;
    public final Provider revenueCatManagerProvider;
    public final Provider secureSubscriptionStorageProvider;
    public final Provider subscriptionManagerProvider;
    public final Provider requestHeadersProvider;
    public final Provider headerInterceptorProvider;
    public final Provider configManagerProvider;
    public final Provider appDatabaseProvider;
    public final Provider sharedPreferencesProvider;
    public final AppGraph appGraph = this;

    public AppGraph(ApplicationContextModule module) {
        // Providers are built in this order, each from an AppServiceFactory with its own index.
        this.deviceInfoProviderProvider = DoubleCheck.provider(new AppServiceFactory(this, 2));
        // Created empty before the factories that may use it; calling get on it before setDelegate
        // throws.
        this.configRepositoryProvider = new DelegateFactory();
        this.exportLimitResolverProvider = DoubleCheck.provider(new AppServiceFactory(this, 6));
        this.revenueCatManagerProvider = DoubleCheck.provider(new AppServiceFactory(this, 7));
        this.secureSubscriptionStorageProvider = DoubleCheck.provider(new AppServiceFactory(this, 8));
        this.subscriptionManagerProvider = DoubleCheck.provider(new AppServiceFactory(this, 5));
        this.requestHeadersProvider = DoubleCheck.provider(new AppServiceFactory(this, 4));
        this.headerInterceptorProvider = DoubleCheck.provider(new AppServiceFactory(this, 3));
        this.configManagerProvider = DoubleCheck.provider(new AppServiceFactory(this, 1));
        // The delegate may only be set once
        DelegateFactory delegate = this.configRepositoryProvider;
        // This memoized provider is the one configRepositoryProvider forwards to, so every user
        // shares one instance.
        Provider delegateProvider = DoubleCheck.provider(new AppServiceFactory(this, 0));
        // A second assignment throws IllegalStateException instead of replacing the delegate.
        DelegateFactory.setDelegate(delegate, delegateProvider);
        this.appDatabaseProvider = DoubleCheck.provider(new AppServiceFactory(this, 10));
        this.sharedPreferencesProvider = DoubleCheck.provider(new AppServiceFactory(this, 11));
        this.projectRepositoryProvider = DoubleCheck.provider(new AppServiceFactory(this, 9));
        this.appLovinAdManagerProvider = DoubleCheck.provider(new AppServiceFactory(this, 12));
        this.translationApiProvider = DoubleCheck.provider(new AppServiceFactory(this, 13));
        // module is assigned last, so it is still null while the factories above are constructed.
        this.module = module;
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
        // An empty set means no flag is bound, so Hilt falls back to its default for
        // Fragment.getContext.
        return Collections.emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        return new ActivityRetainedComponentBuilder() {
            @Override
            public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
                // The holder is not stored, so the component is built the same way with or without
                // it.
                return this;
            }

            @Override
            public RetainedComponent build() {
                // Each build call makes a new RetainedComponent linked to this graph, giving it
                // access to the providers above.
                return new RetainedComponent(AppGraph.this);
            }
        };
    }
}
