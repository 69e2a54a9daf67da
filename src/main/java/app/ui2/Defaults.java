package app.ui2;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class Defaults {
    /**
     * Built once in the static initializer and shared by every user.
     */
    public static final ComposableLambdaImpl defaults;

    static {
        DialogButtonContent content = DialogButtonContent.defaultsContent;
        defaults = new ComposableLambdaImpl(143481006, false, content);
    }
}
