/*
 * Creates the app's USB-permission notification channel and builders tied to it, and registers
 * receivers with the not-exported flag, all through calls MainActivity keeps behind its version
 * checks. The caller creates the channel with newChannel, passes it to configure before
 * registering it, and then builds notifications with newBuilder. newBuilder uses the same channel
 * id, so every notification lands in that channel. The set* helpers take the builder and return
 * it, so they chain.
 */
package F;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Notification and receiver calls that need Android 8 or later. MainActivity calls them only
 * behind its own version checks.
 */
public final class OreoApi {
    /** Must match MainActivity's NOTIFICATION_CHANNEL_ID. */
    private static final String CHANNEL_ID = "fiscool_usb_permissions";

    private OreoApi() {}

    /** The platform classes need no set-up; MainActivity calls this before making the channel. */
    public static void init() {}

    public static NotificationChannel newChannel() {
        // IMPORTANCE_HIGH lets the permission notice show as a heads-up; MainActivityTest looks
        // the channel up by this same id.
        return new NotificationChannel(CHANNEL_ID, "Permisiuni USB", NotificationManager.IMPORTANCE_HIGH);
    }

    /** Sound, lights and vibration of the permission notifications come from here. */
    public static void configure(NotificationChannel channel) {
        channel.setDescription("Cereri de permisiune pentru dispozitivele USB");
        channel.enableLights(true);
        channel.enableVibration(true);
    }

    public static Notification.Builder newBuilder(Context context) {
        // Binding the builder to CHANNEL_ID is what puts each posted notification in the channel
        // above; MainActivityTest checks the notification's channelId.
        return new Notification.Builder(context, CHANNEL_ID);
    }

    // Each setter below writes the platform default, so the notification stays as MainActivity
    // built it.
    public static Notification.Builder setBadgeIconType(Notification.Builder builder) {
        return builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static Notification.Builder setSettingsText(Notification.Builder builder) {
        return builder.setSettingsText(null);
    }

    public static Notification.Builder setShortcutId(Notification.Builder builder) {
        return builder.setShortcutId(null);
    }

    public static Notification.Builder setTimeoutAfter(Notification.Builder builder) {
        return builder.setTimeoutAfter(0);
    }

    public static Notification.Builder setGroupAlertBehavior(Notification.Builder builder) {
        return builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    /** Not exported: the USB permission broadcast comes from the app's own PendingIntent. */
    public static void registerUsbReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The flag form of registerReceiver keeps other apps from delivering this action;
        // MainActivityTest checks that the permission PendingIntent is limited to the app's
        // package.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
