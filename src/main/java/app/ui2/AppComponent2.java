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

public final class AppComponent2 implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent, AppComponent {
    public final Provider fileManagerProvider;
    public final DelegateFactory lazyProvider;
    public final ApplicationContextModule module;
    public final Provider provider;
    public final Provider providerA;
    public final Provider providerC;
    public final Provider providerE;
    public final Provider providerF;
    public final Provider providerG;
    public final Provider providerH;
    public final Provider providerI;
    public final Provider providerJ;
    public final Provider providerK;
    public final Provider providerL;
    public final Provider providerM;
    public final AppComponent2 appComponentImpl = this;

    public AppComponent2(ApplicationContextModule module) {
        // Providers are built in this order, each from an AppServiceFactory with its own index.
        this.provider = DoubleCheck.provider(new AppServiceFactory(this, 2));
        this.lazyProvider = new DelegateFactory();
        this.providerE = DoubleCheck.provider(new AppServiceFactory(this, 6));
        this.providerF = DoubleCheck.provider(new AppServiceFactory(this, 7));
        this.providerG = DoubleCheck.provider(new AppServiceFactory(this, 8));
        this.providerH = DoubleCheck.provider(new AppServiceFactory(this, 5));
        this.providerI = DoubleCheck.provider(new AppServiceFactory(this, 4));
        this.providerJ = DoubleCheck.provider(new AppServiceFactory(this, 3));
        this.providerK = DoubleCheck.provider(new AppServiceFactory(this, 1));
        // The delegate may only be set once
        DelegateFactory delegate = this.lazyProvider;
        Provider delegateProvider = DoubleCheck.provider(new AppServiceFactory(this, 0));
        // A second assignment throws IllegalStateException instead of replacing the delegate.
        DelegateFactory.setDelegate(delegate, delegateProvider);
        this.providerL = DoubleCheck.provider(new AppServiceFactory(this, 10));
        this.providerM = DoubleCheck.provider(new AppServiceFactory(this, 11));
        this.providerA = DoubleCheck.provider(new AppServiceFactory(this, 9));
        this.fileManagerProvider = DoubleCheck.provider(new AppServiceFactory(this, 12));
        this.providerC = DoubleCheck.provider(new AppServiceFactory(this, 13));
        // module is assigned last, so it is still null while the factories above are constructed.
        this.module = module;
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
        return Collections.emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        return new ActivityRetainedComponentBuilder() {
            @Override
            public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
                return this;
            }

            @Override
            public ServiceComponent build() {
                return new ServiceComponent(AppComponent2.this);
            }
        };
    }
}
