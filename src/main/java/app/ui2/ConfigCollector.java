/*
 * Collects flow values and refreshes the activity's help and premium menu items. Mode 0 expects
 * RemoteConfig values and reads both flags from their features. Any other mode expects
 * SubscriptionStatus values and, on each one, rereads the flags from the activity's config
 * repository instead of from the emitted status.
 */
package app.ui2;

import dorvaren.app.MainActivity;
import dorvaren.app.config.RemoteConfig;

public final class ConfigCollector implements kotlinx.coroutines.flow.FlowCollector<Object> {
    public final int mode;
    public final MainActivity activity;

    public ConfigCollector(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object emit(Object obj, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
        // Each cast assumes the flow that matches the mode; a value of another type throws
        // ClassCastException.
        switch (this.mode) {
            case 0:
                RemoteConfig remoteConfig = (RemoteConfig) obj;
                MainActivity activity = this.activity;
                MainActivity.updateHelpMenuItem(activity, remoteConfig.getFeatures().isHelpEnabled());
                MainActivity.updatePremiumMenuItem(activity, remoteConfig.getFeatures().isPremiumEnabled());
                return kotlin.Unit.INSTANCE;
            default:
                SubscriptionStatus status = (SubscriptionStatus) obj;
                MainActivity activity2 = this.activity;
                MainActivity.updateHelpMenuItem(activity2, activity2.getConfigRepository().isHelpEnabled());
                MainActivity.updatePremiumMenuItem(activity2, activity2.getConfigRepository().isPremiumEnabled());
                return kotlin.Unit.INSTANCE;
        }
    }
}
