/*
 * Runs as an Android service that starts a beacon scan in onCreate and routes each scanned beacon
 * by its minor value. Only beacons matching the fixed UUID and BudUtil.beaconMajor count. Minors
 * 7700–7799 raise a session-visit prompt, gated by the stored "next_visit" time and the static
 * _showVisit flag. Minors 1101–1120 become place-enter events in a capped, persisted list, and
 * 1001–1009 go to the callback a bound client registers. Clients bind through aidlServiceBinder to
 * reach this instance, and the static background flag picks a dialog or a notification for visits.
 */
package com.valmerel.encoreseoul2018c.Beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.valmerel.encoreseoul2018c.Act_Home;
import com.valmerel.encoreseoul2018c.DialogActivity;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;
import com.prinedex.indoornow.beacon.sdk.ble.IBeaconListener;
import com.prinedex.indoornow.beacon.sdk.ble.IndoorNowBeaconScanner;
import com.prinedex.indoornow.beacon.sdk.data.BeaconScanInfo;
import com.prinedex.indoornow.beacon.sdk.data.BluetoothScanInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

public class AppService extends Service {
    /**
     * Set to true when a visit prompt is raised. It is cleared by the dialog's reply handler or
     * when launching the dialog fails, and while it is true every further visit beacon is skipped.
     * Being static, it is shared by all instances.
     */
    public static boolean _showVisit = false;
    /**
     * Action of the broadcast that notifyServiceStarted sends on every onStartCommand.
     */
    public static final String APPSERVICE_STARTED_ACTION = "appservice_started";

    private static final String TAG = "IndoorNowBeaconSdk";
    /**
     * Cap for events: addEvent trims the list to 99 before inserting, so it never grows past 100.
     */
    private static final int MAX_NUM_EVENTS = 100;

    /**
     * Newest-first list, filled from GimbalDAO in onCreate; addEvent needs it loaded before the
     * first place-enter beacon.
     */
    private LinkedList<GimbalEvent> events;
    /**
     * Read on each scan: false shows the visit dialog directly, true posts a notification instead;
     * it is also passed to GimbalDAO.setEvents.
     */
    public static Boolean background=false;

    private IndoorNowBeaconScanner mBeaconScanner;
    private Icallback mCallback;
    public void registerCallback(Icallback cb) { mCallback = cb; }
    // 비컨 minor 값을 전달하는 콜백
    public interface Icallback {
        void recvMinor(String data);
    }

    private final IBinder mBinder = new aidlServiceBinder();

    /**
     * Local binder: bound clients call getService to reach this object and then call
     * registerCallback on it. This only works for clients in the same process.
     */
    public class aidlServiceBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The iBeaconListener field initializer has already run before onCreate, so the scanner
        // gets a non-null listener.
        if (mBeaconScanner == null) {
                mBeaconScanner = new IndoorNowBeaconScanner(iBeaconListener);
        }

        // A start failure is only logged; the service keeps running without scanning.
        if (mBeaconScanner.isBeaconScanStarted() == false) {
            try {
                mBeaconScanner.startBeaconScan();
            } catch (Exception e) {
                Log.e(TAG, "startBeaconScan error");
            }
        }

        events = new LinkedList<>(GimbalDAO.getEvents(getApplicationContext()));
    }

    /* Beacon scanner */
    private IBeaconListener iBeaconListener = new IBeaconListener() {
        @Override
        public void onBluetoothScanned(BluetoothScanInfo scanInfo) {
        }

        @Override
        public void onBeaconScanned(BeaconScanInfo scanInfo) {
            // The UUID check is an exact, case-sensitive string comparison.
            if (scanInfo.getUuid().equals("43CBDA6E-28FA-4F5B-AF12-416CAF3E3737") == false) return;
            // Only beacons with this UUID and the event's major are handled; all others are ignored.
            if (scanInfo.getMajor() != BudUtil.beaconMajor) return;

            // Visit range: 7700 is included, 7800 is not.
            if(scanInfo.getMinor()<7800 && scanInfo.getMinor() >= 7700)
            {
                // The dialog handler in showVisitAlert writes next_visit as "yyyyMMdd HH:mm". A
                // value that fails to parse is only printed.
                String nextVisit = BudUtil.getShareValue(getApplicationContext(), "next_visit");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm");
                Date nextVisitDate = null;
                if (nextVisit != null && nextVisit.length() > 0) {
                    try {
                        nextVisitDate = formatter.parse(nextVisit);
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }
                Date currentTime = new Date();

                // 현재 시간이 다음 방문정보 시간보다 최신치라면 다시 다음 세션 방문 알림창 출력
                if (nextVisit != null && nextVisit.length() > 0 && currentTime.after(nextVisitDate) == false) return;

                // Keeps a second prompt from opening while the first is still pending.
                if(_showVisit) return;
                // Session Visit 알림을 출력.
                Log.i(TAG, "## session visit");
                // Set before the prompt, so scans that arrive while it is open return at the check
                // above. In the notification branch nothing in this class clears it.
                _showVisit = true;
                if(!background){
                    showVisitAlert();
                }else {
                    NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText(getString(R.string.visit_title))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                    // Tapping the notification opens Act_Home with ptype "visit". addParentStack
                    // builds Act_Home's declared parent chain, so Back follows it.
                    Intent intent = new Intent(getApplicationContext(), Act_Home.class);
                    intent.putExtra("ptype", "visit");
                    TaskStackBuilder task = TaskStackBuilder.create(getApplicationContext());
                    task.addParentStack(Act_Home.class);
                    task.addNextIntent(intent);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                    // visit notifications and refreshes its extras.
                    PendingIntent pendingIntent = task.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    notification.setContentIntent(pendingIntent);

                    NotificationManager nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id means repeated visit notifications replace one another.
                    nManager.notify(BudUtil.notificationID, notification.build());
                }

                // The visit range is handled completely here and never reaches the minor checks
                // below.
                return;
            }

            // Examples: minor 1005 passes both checks and goes to the callback; 1110 is recorded
            // as PLACE_ENTER; 1050 or 2000 returns at once.
            if (!(scanInfo.getMinor() <= 1009 && scanInfo.getMinor() >= 1001)) {
                if (!(scanInfo.getMinor() <= 1120 && scanInfo.getMinor() >= 1101))
                    return;
                else {
                    // The event id is the minor as a decimal string, stamped with the current
                    // time.
                    GimbalEvent event = new GimbalEvent(GimbalEvent.TYPE.PLACE_ENTER, Integer.toString(scanInfo.getMinor()), new Date());
                    addEvent(event,background);
                    return;
                }
            }
            // Minors 1001 to 1009 go to the callback registered through registerCallback; with no
            // client registered they are dropped.
            if (mCallback != null) mCallback.recvMinor(String.format("%d", scanInfo.getMinor()));
        }
    };

    /* Notifications */
    public void showVisitAlert() {
        // Opens DialogActivity and hands it a Messenger. The dialog replies what=1 or what=2 to
        // set the next allowed visit time, and any reply clears _showVisit.
        Intent noticeActivityIntent = new Intent(getApplicationContext(), DialogActivity.class);
        // Built with the no-argument constructor, so replies run on the Looper of the thread that
        // calls showVisitAlert.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Calendar currentTime = GregorianCalendar.getInstance();
                currentTime.setTime(new Date());
                Date date = null;
                switch(msg.what)
                {
                    case 1: // 3분후 다시보지 않기
                        // what=1 snoozes for three minutes: at 14:20 next_visit becomes that day's
                        // 14:23.
                        currentTime.add(Calendar.MINUTE, 3);
                        date = currentTime.getTime();
                        break;
                    case 2: // 내일 06시 59분 이후 보기.
                        currentTime.add(Calendar.DAY_OF_YEAR, 1);
                        // what=2 moves to the next day and sets 07:00; seconds stay unchanged but
                        // are not in the stored format. For example, 23:50 becomes the following
                        // day at 07:00.
                        currentTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DATE), 7, 0);
                        date = currentTime.getTime();
                        break;
                }

                // Any other what leaves next_visit unchanged but still clears the flag, so the
                // next matching beacon can prompt again right away.
                if (date != null)
                {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm");
                    BudUtil.setShareValue(AppService.this.getApplicationContext(), "next_visit", format.format(date));
                }
                _showVisit = false;
            }
        };
        noticeActivityIntent.putExtra("messenger", new Messenger(handler));
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; it is sent at once from the
        // service.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, noticeActivityIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            intent.send();
        } catch (Exception e) {
            // On failure the error is shown as a toast and the flag is reset so a later beacon can
            // try again.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            _showVisit = false;
        }
    }

    /* Gimbal event */
    private void addEvent(GimbalEvent event, boolean backgroundMode) {
        // Trims the oldest entries from the tail, then inserts at the head. A full list of 100
        // drops to 99 and returns to 100. The whole list is saved through GimbalDAO each time.
        while (events.size() >= MAX_NUM_EVENTS) {
            events.removeLast();
        }
        events.add(0, event);
        GimbalDAO.setEvents(getApplicationContext(), events, backgroundMode);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        notifyServiceStarted();
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and restarts the scan.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
            // Stops the scan started in onCreate.
            mBeaconScanner.stopBeaconScan();
        super.onDestroy();
    }

    private void notifyServiceStarted() {
        // Plain broadcast that carries only the action.
        Intent intent = new Intent(APPSERVICE_STARTED_ACTION);
        sendBroadcast(intent);
    }
}
