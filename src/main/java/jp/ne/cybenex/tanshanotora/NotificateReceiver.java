/*
 * Posts a notification built from the message and id carried in a broadcast's extras, and opens
 * TanshanotoraActivity when it is tapped. onReceive hands the intent to displayNotification. That
 * method stores both extras in the fields, sets up the shared "channel" notification channel on
 * Android O and later, then builds and posts the notification. A broadcast without extras posts
 * nothing.
 */
package jp.ne.cybenex.tanshanotora;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class NotificateReceiver extends BroadcastReceiver
{
    /**
     * These are only defaults: each broadcast that carries extras overwrites both fields before
     * they are used.
     */
    protected String mMessage = "体力が全回復したぞ！";
    protected int notice_id = 1011;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Debug.out("CommonReceiver");
        displayNotification(context, intent);
    }

    protected void displayNotification(final Context context, final Intent outerIntent) {
        String packageName = context.getString(R.string.app_name);
        Bundle extras = outerIntent.getExtras();
        if (extras == null) {
            return;
        }
        // A missing "message" extra gives null text, and a missing "key" gives 0, so all such
        // notifications share id 0.
        mMessage = extras.getString("message");
        notice_id = extras.getInt("key");
        Debug.log(mMessage);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, TanshanotoraActivity.class);
        // The notification id doubles as the request code, so broadcasts with different keys keep
        // separate pending intents.
        PendingIntent pending = PendingIntent.getActivity(context, notice_id, intent, 0);
        // 通知チャンネルの作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel", context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        // 通知を作成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel");
        builder.setContentTitle(packageName)
               .setContentText(mMessage)
               .setContentInfo("info")
               .setWhen(System.currentTimeMillis())
               .setContentIntent(pending)
               .setSmallIcon(R.drawable.ic_push_notification);
        // 通知をセット
        manager.notify(notice_id, builder.build());
    }
}
