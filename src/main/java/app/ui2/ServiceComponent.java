package app.ui2;

public final class ServiceComponent implements n5.a_2, n5.f_2, p5.a_2 {
    public final r5.a_2 factoryProvider;
    public final ServiceComponent serviceComponentImpl = this;
    public final AppComponent2 this$0;

    public ServiceComponent(AppComponent2 appComponent2) {
        this.this$0 = appComponent2;
        // The FactoryProvider is wrapped once for each ServiceComponent.
        this.factoryProvider = q5.b_2.a(new FactoryProvider());
    }
}
