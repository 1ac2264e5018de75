/*
 * Handles Firebase data messages keyed by ptype, with vid, sid, event and message. A message
 * without ptype is dropped. When the static background flag is false, an activity opens directly:
 * Act_CallNotifications for notices, Act_Quiz for quizzes, Act_Voting for anything else. For
 * notices, Act_Home's WebView is also asked to reload its notices. When the flag is true,
 * sendNotification posts a system notification instead. Both paths act only when event equals the
 * stored USER_ID, and they swallow NullPointerExceptions from missing values.
 */
package com.valmerel.encoreseoul2018c;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FcmListenerService extends FirebaseMessagingService {

    public static Boolean background = false;

    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        Map<String,String> data = remoteMessage.getData();

        String ptype = data.get("ptype");
        String vid = data.get("vid");
        String sid = data.get("sid");
        String event = data.get("event");
        String messageText = data.get("message");
        String title = data.get("title");
        Log.e("fcm","ptype = "+ptype+", vid = "+vid);
        // Without a ptype nothing happens, in either mode.
        if (ptype==null) return;

        if (!background){
            Intent intent =null;
            if(ptype.equals("notice")) {
                Boolean flag = false;
                ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                // Looks at the top activity of up to five running tasks. The notice screen is
                // skipped while Act_Voting is on top.
                List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(5);
                String className;
                for (ActivityManager.RunningTaskInfo info:task) {
                    className = info.topActivity.getClassName();
                    if (className.equals("com.valmerel.encoreseoul2018c.Act_Voting")) flag = true;
                }
                if(!flag) {
                    intent = new Intent(getApplicationContext(), Act_CallNotifications.class);
                    // Observable.just is used only to move onto the main thread, where the WebView
                    // must be called.
                    Observable.just(1)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(integer -> {
                                // Reloads only when the WebView shows the notice page for the
                                // stored USER_ID. evaluateJavascript is used on API 19 and above,
                                // and a javascript: URL otherwise.
                                if (Act_Home.webView != null && Act_Home.webView.getUrl().equals("http://event-web.example/#/event/" + BudUtil.getShareValue(getApplicationContext(), "USER_ID") + "/notice")) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        Act_Home.webView.evaluateJavascript("roadNotices();", null);
                                    } else {
                                        Act_Home.webView.loadUrl("javascript:roadNotices();");
                                    }
                                }
                            });
                }
            }else if(ptype.equals("quiz")) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Quiz and voting pushes vibrate for 500 ms before opening their screen.
                vibrator.vibrate(500);
                intent = new Intent(getApplicationContext(), Act_Quiz.class);
            }else {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                intent = new Intent(getApplicationContext(), Act_Voting.class);
            }

            //App 실행중
            try {
                // A null event, or a null intent (a notice while Act_Voting is on top), throws a
                // NullPointerException caught below, so no activity starts.
                if(event.equals(BudUtil.getShareValue(getApplicationContext(),"USER_ID"))) {
                    // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
                    // brings an existing instance forward and closes the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("ptype", ptype);
                    intent.putExtra("vid", vid);
                    intent.putExtra("sid", sid);
                    startActivity(intent);
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }else {
            //App 종료
            try {
                sendNotification(ptype, vid, messageText, event, sid);
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the background notification. It routes by ptype as onMessageReceived does, but also
     * sets a title and body for each type. Notice and quiz notifications are suppressed while
     * Act_Voting is on top of one of five running tasks. Voting notifications are always built.
     */
    private void sendNotification(String ptype, String vid, String message, String event, String sid) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Boolean flag = false;
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(5);
        String className;
        for (ActivityManager.RunningTaskInfo info:task) {
            className = info.topActivity.getClassName();
            if (className.equals("com.valmerel.encoreseoul2018c.Act_Voting")) flag = true;
        }
        Intent intent =null;
        String title = null;
        String body = null;

        if (ptype.equals("notice")) {
            if (!flag) { //투표 화면이 떠 있으면 noti 생성 X
                intent = new Intent(this, Act_CallNotifications.class);
                title = "Notice";
                body = message;
            }
        }else if (ptype.equals("quiz")){
            if(!flag){
                intent = new Intent(getApplicationContext(),Act_Quiz.class);
                // A quiz shows the message as its title and has no body.
                title = message;
                body = null;
            }
        }else {
            // Voting ignores the Act_Voting check, so a vote push is always posted.
            title = "Voting";
            body = message;
            intent = new Intent(getApplicationContext(), Act_Voting.class);
        }

        try {
            if(event.equals(BudUtil.getShareValue(getApplicationContext(),"USER_ID"))) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ptype", ptype);
                intent.putExtra("vid", vid);
                intent.putExtra("sid", sid);
                // FLAG_ONE_SHOT with request code 0 lets the PendingIntent be used only once;
                // FLAG_UPDATE_CURRENT puts this push's extras in an untapped earlier one.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this);

                notiBuilder.setSmallIcon(R.mipmap.ic_launcher);

                // BigTextStyle lets the full body show when the notification is expanded.
                notiBuilder.setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body)) // notification 제목 긴 내용 볼수있게
                        .setContentText(body) // notification 간략한 내용

                        .setAutoCancel(true) // 터치시 자동으로 사라진다.(알림바에서)
                        .setPriority(Notification.PRIORITY_HIGH) // 헤드업 나오도록
                        .setVisibility(Notification.VISIBILITY_PUBLIC) //잠금화면에 완전히 나오게
                        .setWhen(System.currentTimeMillis())// 컨텐츠 발생 시간을 정보제공
                        .setVibrate(new long[]{0, 2000}); // 알림시 진동
                notiBuilder.setContentIntent(pendingIntent);

                // The constant id means each new push replaces the previous notification.
                int notificationId = 1;
                Notification notification = notiBuilder.build();

                notificationManager.notify(notificationId, notification);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }
}
