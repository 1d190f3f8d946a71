/*
 * Chainable builder setters for API 29 options: one allows system-generated contextual actions,
 * the other clears bubble metadata; each returns the builder it was given.
 */
package H;

import android.app.Notification;

/** Notification settings that need Android 10 or later, left at the platform defaults. */
public final class NotificationExtender {
    private NotificationExtender() {}

    public static Notification.Builder setAllowSystemGeneratedContextualActions(Notification.Builder builder) {
        return builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static Notification.Builder setBubbleMetadata(Notification.Builder builder) {
        return builder.setBubbleMetadata(null);
    }
}
