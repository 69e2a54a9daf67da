package app.ui2;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class SingleKeys {

    /**
     * Built once in the static initializer and shared by every user.
     */
    public static final ComposableLambdaImpl key;

    static {
        DialogButtonContent content = DialogButtonContent.keyContent;
        key = new ComposableLambdaImpl(-875786648, false, content);
    }
}
