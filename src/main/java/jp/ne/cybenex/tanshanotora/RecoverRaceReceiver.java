/*
 * Posts a fixed message as a notification whenever this receiver gets a broadcast, ignoring the
 * intent's contents. displayNotification builds a pending intent that opens TanshanotoraActivity,
 * sets up the "channel" channel on Android O and later, and posts the notification under id 1011.
 */
package jp.ne.cybenex.tanshanotora;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class RecoverRaceReceiver extends BroadcastReceiver {
    private final String mMessage = "ゼロヨンのGASが全回復したぞ！";
    /**
     * This is the same id as NotificateReceiver's default, so a notification posted by either
     * receiver under 1011 replaces the other's.
     */
    private final int notice_id = 1011;

    /**
     * イベントレシーバ受信時の処理
     *
     * @param context コンテキスト
     * @param intent  インテント
     * @see BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.out("RecoverRaceReceiver");
        displayNotification(context, intent);
    }

    protected void displayNotification(final Context context, final Intent outerIntent) {
        String packageName = context.getString(R.string.app_name);
        Debug.log(mMessage);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //アプリ起動
        Intent intent = new Intent(context, TanshanotoraActivity.class);
        // The request code is always 0, so every broadcast reuses the same pending intent for the
        // launch.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);

        // 通知チャンネルの作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id and name match NotificateReceiver's, so both receivers post into one
            // channel. Creating it again with an existing id does not add a second channel.
            NotificationChannel channel = new NotificationChannel("channel", context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        //通知設定
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel");
        builder.setContentTitle(packageName)
                .setContentText(mMessage)
                .setContentInfo("info")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pending)
                .setSmallIcon(R.drawable.ic_push_notification);
        //通知発行
        manager.notify(notice_id, builder.build());
    }



}
