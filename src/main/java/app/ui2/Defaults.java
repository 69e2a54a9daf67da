package app.ui2;

public abstract class Defaults {
    /**
     * Built once in the static initializer and shared by every user.
     */
    public static final d0.b_2 defaults;

    static {
        DialogButtonContent content = DialogButtonContent.defaultsContent;
        defaults = new d0.b_2(143481006, content, false);
    }
}
