/*
 * Exposes DialogButtonContent.continueButton to Compose as one untracked ComposableLambdaImpl,
 * created when the class is first loaded.
 */
package app.ui2;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ContinueButtonLambda {
    /**
     * Built once in the static initializer and shared by every user.
     */
    public static final ComposableLambdaImpl content;

    static {
        DialogButtonContent button = DialogButtonContent.continueButton;
        content = new ComposableLambdaImpl(143481006, false, button);
    }
}
