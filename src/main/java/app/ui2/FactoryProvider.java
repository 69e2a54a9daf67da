package app.ui2;

public final class FactoryProvider implements r5.a_2 {
    @Override // r5.a_2
    public final Object get() {
        // Each get() call builds a new m5.f_2.
        return new m5.f_2();
    }
}
