/*
 * Broadcast receiver that posts a high-priority lecture notification, with sound and vibration,
 * whose text is the "msg" extra. Tapping it opens Act_Home on top of its parent stack. Every alarm
 * uses the same notification id, so a new one replaces the one already shown.
 */
package com.valmerel.encoreseoul2018c;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

public class AlarmReceive extends BroadcastReceiver {
    /**
     * Fixed notification id shared by every alarm, which makes each notify replace the previous
     * notification.
     */
    static final int mId = 3232123;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast is needed because the inherited setters return the support-v4 builder type
        // rather than this v7 subclass.
        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("강의 알림")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentText(intent.getExtras().getString("msg"))
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        Intent resultIntent = new Intent(context, Act_Home.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds Act_Home's declared parent activities, so back navigation from the opened screen
        // follows them.
        stackBuilder.addParentStack(Act_Home.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates
        // its extras instead of creating another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(mId, mBuilder.build());


    }
}
