/*
 * Posts notifications through the system NotificationManager under the fixed id 1, so each send
 * replaces the one before instead of stacking; the manager is looked up on every call.
 */
package w;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts the app's notification; a new one replaces the one shown before. */
public final class NotificationSender {
    private static final int NOTIFICATION_ID = 1;

    private final Context context;

    public NotificationSender(Context context) {
        this.context = context;
    }

    public void send(Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
