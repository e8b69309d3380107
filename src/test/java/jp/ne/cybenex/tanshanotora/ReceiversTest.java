/*
 * Sends broadcasts to the two notification receivers through the Robolectric application and reads
 * what they posted from the shadow NotificationManager. Each test checks the text, the id, and
 * that tapping the notification opens TanshanotoraActivity.
 */
package jp.ne.cybenex.tanshanotora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The notifications posted by the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Draining the main looper makes the receiver run before the test reads the notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpensApp(Notification notification) {
        assertEquals(TanshanotoraActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void staminaNotificationUsesExtrasAndNeedsThem() {
        broadcast(new Intent(context, NotificateReceiver.class));
        // Without the message and key extras, nothing is posted.
        assertEquals(0, notifications.size());

        broadcast(new Intent(context, NotificateReceiver.class).putExtra("message", "全回復").putExtra("key", 7));
        // The key extra becomes the notification id, here 7.
        Notification notification = notifications.getNotification(7);
        assertEquals("全回復", notification.extras.getString(Notification.EXTRA_TEXT));
        assertOpensApp(notification);
    }

    @Test
    public void raceNotificationPostsFixedMessage() {
        // The message extra is ignored; this receiver uses its own text and the fixed id 1011.
        broadcast(new Intent(context, RecoverRaceReceiver.class).putExtra("message", "ignored"));
        Notification notification = notifications.getNotification(1011);
        assertEquals("ゼロヨンのGASが全回復したぞ！", notification.extras.getString(Notification.EXTRA_TEXT));
        assertOpensApp(notification);
    }
}
