package app.ui2;

public abstract class SettingKeys {
    /**
     * All three are built once at class load. The third wraps SubscriptionUnavailableContent,
     * unlike the first two.
     */
    public static final d0.b_2 firstKey;
    public static final d0.b_2 secondKey;
    public static final d0.b_2 thirdKey;

    static {
        DialogButtonContent firstContent = DialogButtonContent.firstKeyContent;
        firstKey = new d0.b_2(775005345, firstContent, false);
        DialogButtonContent secondContent = DialogButtonContent.secondKeyContent;
        secondKey = new d0.b_2(-1198160033, secondContent, false);
        SubscriptionUnavailableContent thirdContent = SubscriptionUnavailableContent.thirdKeyContent;
        thirdKey = new d0.b_2(2007302586, thirdContent, false);
    }
}
