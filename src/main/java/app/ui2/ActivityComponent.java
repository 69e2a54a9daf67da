/*
 * Supplies activity-level dependencies for Hilt. Each inject method reads providers on the
 * AppGraph held in this$0 and assigns the results to the activity's public fields, so it has to
 * run before the activity reads those fields. Fragments get a builder whose build creates a
 * ScopeComponent tied to the same graph and to this component. View models go through an internal
 * factory built on an empty map, whose component builder ignores its inputs and returns a
 * NoOpComponent. Both fields are final, so one instance can serve repeated injections.
 */
package app.ui2;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponent;
import dorvaren.app.SplashActivity;
import dorvaren.app.TakeoverActivity;
import dorvaren.app.config.ConfigManager;
import dorvaren.app.WelcomeActivity;
import dorvaren.app.MainActivity;
import dorvaren.app.VideoEditorActivity;
import dorvaren.app.config.ConfigRepository;
import dorvaren.app.config.DeviceInfoProvider;
import java.util.Collections;

/**
 * Keeps the AppGraph it was created from. activityImpl refers to this object.
 */
public final class ActivityComponent implements dagger.hilt.android.components.ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, GeneratedComponent, MainActivityInjector, PaywallActivityInjector, SplashActivityInjector, TakeoverActivityInjector, VideoEditorActivityInjector, WelcomeActivityInjector {
    public final ActivityComponent activityImpl = this;
    public final AppGraph this$0;

    public ActivityComponent(AppGraph appGraph, RetainedComponent retainedComponent) {
        this.this$0 = appGraph;
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Each call makes a new factory. The builder returns itself from savedStateHandle and
        // viewModelLifecycle without storing either value, so every build yields a fresh
        // NoOpComponent whatever was set.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(Collections.emptyMap(), new ViewModelComponentBuilder() {
            @Override
            public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
                return this;
            }

            @Override
            public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
                return this;
            }

            @Override
            public NoOpComponent build() {
                return new NoOpComponent();
            }
        });
    }

    @Override
    public void injectPaywallActivity(dorvaren.app.PaywallActivity activity) {
        // Each get() runs at this moment, so the activity holds whatever the graph's provider
        // returns when injection happens. The casts narrow the provider results to the field
        // types.
        activity.subscriptionManager = (SubscriptionManager) this$0.subscriptionManagerProvider.get();
        activity.revenueCatManager = (RevenueCatManager) this$0.revenueCatManagerProvider.get();
        activity.configRepository = (dorvaren.app.config.ConfigRepository) this$0.configRepositoryProvider.get();
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
        // Each call creates a new anonymous builder. fragment() returns the builder without
        // keeping the fragment, so every component it builds has the same content.
        return new FragmentComponentBuilder() {
            @Override
            public FragmentComponentBuilder fragment(Fragment fragment) {
                return this;
            }

            @Override
            public ScopeComponent build() {
                // Every build creates a new ScopeComponent from the outer graph and this activity
                // component; nothing is cached between builds.
                return new ScopeComponent(ActivityComponent.this.this$0, ActivityComponent.this);
            }
        };
    }

    @Override
    public void injectSplashActivity(SplashActivity activity) {
        activity.configManager = (ConfigManager) this.this$0.configManagerProvider.get();
        activity.configRepository = (ConfigRepository) this.this$0.configRepositoryProvider.get();
        activity.revenueCatManager = (RevenueCatManager) this.this$0.revenueCatManagerProvider.get();
    }

    @Override
    public void injectTakeoverActivity(TakeoverActivity activity) {
        // Only the config repository is assigned, the same as for the welcome screen below.
        activity.configRepository = (ConfigRepository) this.this$0.configRepositoryProvider.get();
    }

    @Override
    public void injectWelcomeActivity(WelcomeActivity activity) {
        activity.configRepository = (ConfigRepository) this.this$0.configRepositoryProvider.get();
    }

    @Override
    public void injectMainActivity(MainActivity activity) {
        // The main screen gets five dependencies, including the ad manager, but not the device
        // info or translation service that the editor receives.
        activity.projectRepository = (ProjectRepository) this$0.projectRepositoryProvider.get();
        activity.configRepository = (ConfigRepository) this$0.configRepositoryProvider.get();
        activity.subscriptionManager = (SubscriptionManager) this$0.subscriptionManagerProvider.get();
        activity.revenueCatManager = (RevenueCatManager) this$0.revenueCatManagerProvider.get();
        activity.appLovinAdManager = (AppLovinAdManager) this$0.appLovinAdManagerProvider.get();
    }

    @Override
    public void injectVideoEditorActivity(VideoEditorActivity activity) {
        // The editor takes the widest set, seven fields. translationService is filled from the
        // TranslationApi provider, so its field type must accept that result.
        activity.projectRepository = (ProjectRepository) this$0.projectRepositoryProvider.get();
        activity.configRepository = (ConfigRepository) this$0.configRepositoryProvider.get();
        activity.subscriptionManager = (SubscriptionManager) this$0.subscriptionManagerProvider.get();
        activity.deviceInfoProvider = (DeviceInfoProvider) this$0.deviceInfoProviderProvider.get();
        activity.appLovinAdManager = (AppLovinAdManager) this$0.appLovinAdManagerProvider.get();
        activity.revenueCatManager = (RevenueCatManager) this$0.revenueCatManagerProvider.get();
        activity.translationService = (TranslationApi) this$0.translationApiProvider.get();
    }
}
