/*
 * Exposes DialogButtonContent.gotItButton to Compose as one untracked ComposableLambdaImpl,
 * created when the class is first loaded.
 */
package app.ui2;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class GotItButtonLambda {

    /**
     * Built once in the static initializer and shared by every user.
     */
    public static final ComposableLambdaImpl content;

    static {
        DialogButtonContent button = DialogButtonContent.gotItButton;
        content = new ComposableLambdaImpl(-875786648, false, button);
    }
}
