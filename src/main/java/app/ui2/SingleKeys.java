package app.ui2;

public abstract class SingleKeys {

    /**
     * Built once in the static initializer and shared by every user.
     */
    public static final d0.b_2 key;

    static {
        DialogButtonContent content = DialogButtonContent.keyContent;
        key = new d0.b_2(-875786648, content, false);
    }
}
