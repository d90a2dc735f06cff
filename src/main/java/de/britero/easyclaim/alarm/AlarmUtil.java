/*
 * Schedules a one-shot wakeup alarm that fires AlarmReceiver, which calls setAlarm again and so
 * keeps a periodic sync running. Also alerts the user: vibration and sound always play, and a
 * notification is posted only when MainActivity.refreshIfInForeground returns false.
 */
package de.britero.easyclaim.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.R;
import de.britero.easyclaim.activity.MainActivity;

public class AlarmUtil {
    public static void setAlarm(Context context) {
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmReceiver.class);
        // The same request code and intent give the same PendingIntent each time, so calling
        // setAlarm again replaces a pending alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // Elapsed realtime ignores wall-clock changes, and the WAKEUP type fires even while the
        // device sleeps; the alarm is due ALARM_INTERVAL milliseconds from now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + EasyClaimConstants.ALARM_INTERVAL,
                pi);
    }

    public static void sendNotification(Context context, String msg) {
        vibrate(context);
        playNotificationSound(context);

        // Vibration and sound run before this check, so the user is alerted even when the
        // foreground screen is only refreshed.
        if(!MainActivity.refreshIfInForeground()){
            NotificationManager mNotificationManager;

            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getString(R.string.your_claim))
                            .setContentText(context.getString(R.string.examination_result))
                            .setAutoCancel(true);

            // A null or empty msg keeps the default examination-result text; otherwise the message
            // replaces it and the big-text style shows it in full.
            if(msg != null && !msg.isEmpty()) {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
            }

            mBuilder.setContentIntent(contentIntent);
            // Fixed id, so a newer notification replaces the previous one.
            mNotificationManager.notify(EasyClaimConstants.NOTIFICATION_ID, mBuilder.build());
        }
    }

    public static void vibrate(Context context){
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for VIBRATE_DURATION milliseconds.
        v.vibrate(EasyClaimConstants.VIBRATE_DURATION);
    }

    public static void playNotificationSound(Context context){
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notificationSound);
        // null when no ringtone can be made for the sound, e.g. none is set
        if (r != null) {
            r.play();
        }
    }
}
