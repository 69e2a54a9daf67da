package app.ui2;

public final class AppComponent2 implements k5.a_2, n5.d_2, p5.a_2, AppComponent {
    public final r5.a_2 fileManagerProvider;
    public final q5.a_2 lazyProvider;
    public final J3.b_2 module;
    public final r5.a_2 provider;
    public final r5.a_2 providerA;
    public final r5.a_2 providerC;
    public final r5.a_2 providerE;
    public final r5.a_2 providerF;
    public final r5.a_2 providerG;
    public final r5.a_2 providerH;
    public final r5.a_2 providerI;
    public final r5.a_2 providerJ;
    public final r5.a_2 providerK;
    public final r5.a_2 providerL;
    public final r5.a_2 providerM;
    public final AppComponent2 appComponentImpl = this;

    public AppComponent2(J3.b_2 module) {
        // Providers are built in this order, each from an AppServiceFactory with its own index.
        this.provider = q5.b_2.a(new AppServiceFactory(this, 2));
        this.lazyProvider = new q5.a_2(0);
        this.providerE = q5.b_2.a(new AppServiceFactory(this, 6));
        this.providerF = q5.b_2.a(new AppServiceFactory(this, 7));
        this.providerG = q5.b_2.a(new AppServiceFactory(this, 8));
        this.providerH = q5.b_2.a(new AppServiceFactory(this, 5));
        this.providerI = q5.b_2.a(new AppServiceFactory(this, 4));
        this.providerJ = q5.b_2.a(new AppServiceFactory(this, 3));
        this.providerK = q5.b_2.a(new AppServiceFactory(this, 1));
        // The delegate may only be set once
        q5.a_2 delegate = this.lazyProvider;
        r5.a_2 delegateProvider = q5.b_2.a(new AppServiceFactory(this, 0));
        if (((r5.a_2) delegate.b) != null) {
            // A second assignment throws IllegalStateException instead of replacing the delegate.
            throw new IllegalStateException();
        }
        delegate.b = delegateProvider;
        this.providerL = q5.b_2.a(new AppServiceFactory(this, 10));
        this.providerM = q5.b_2.a(new AppServiceFactory(this, 11));
        this.providerA = q5.b_2.a(new AppServiceFactory(this, 9));
        this.fileManagerProvider = q5.b_2.a(new AppServiceFactory(this, 12));
        this.providerC = q5.b_2.a(new AppServiceFactory(this, 13));
        // module is assigned last, so it is still null while the factories above are constructed.
        this.module = module;
    }
}
