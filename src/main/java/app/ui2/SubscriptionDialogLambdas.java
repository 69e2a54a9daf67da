/*
 * Keeps three composable lambdas for the subscription dialog. They are built once, when the class
 * first loads, and every caller after that shares them. Reading DialogButtonContent's static
 * fields in the initialiser makes the JVM initialise that class first. Each lambda is given its
 * own fixed key.
 */
package app.ui2;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class SubscriptionDialogLambdas {
    /**
     * All three are built once at class load. The third wraps SubscriptionUnavailableContent,
     * unlike the first two.
     */
    public static final ComposableLambdaImpl tryAgainButton;
    public static final ComposableLambdaImpl cancelButton;
    public static final ComposableLambdaImpl title;

    static {
        DialogButtonContent tryAgainContent = DialogButtonContent.tryAgainButton;
        tryAgainButton = new ComposableLambdaImpl(775005345, false, tryAgainContent);
        DialogButtonContent cancelContent = DialogButtonContent.cancelButton;
        cancelButton = new ComposableLambdaImpl(-1198160033, false, cancelContent);
        SubscriptionUnavailableContent titleContent = SubscriptionUnavailableContent.INSTANCE;
        title = new ComposableLambdaImpl(2007302586, false, titleContent);
    }
}
