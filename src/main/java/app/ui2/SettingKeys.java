package app.ui2;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class SettingKeys {
    /**
     * All three are built once at class load. The third wraps SubscriptionUnavailableContent,
     * unlike the first two.
     */
    public static final ComposableLambdaImpl firstKey;
    public static final ComposableLambdaImpl secondKey;
    public static final ComposableLambdaImpl thirdKey;

    static {
        DialogButtonContent firstContent = DialogButtonContent.firstKeyContent;
        firstKey = new ComposableLambdaImpl(775005345, false, firstContent);
        DialogButtonContent secondContent = DialogButtonContent.secondKeyContent;
        secondKey = new ComposableLambdaImpl(-1198160033, false, secondContent);
        SubscriptionUnavailableContent thirdContent = SubscriptionUnavailableContent.thirdKeyContent;
        thirdKey = new ComposableLambdaImpl(2007302586, false, thirdContent);
    }
}
