/*
 * Tests the beacon path under Robolectric, from raw scan records to app behavior: the scanner's
 * parsing, the service's routing of located beacons to the home page, stored place events, and the
 * visit alert. Records are fed straight to every LE scan callback on the shadow adapter, and the
 * main looper is idled so that posted work runs before the asserts.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.prinedex.indoornow.beacon.sdk.ble.IBeaconListener;
import com.prinedex.indoornow.beacon.sdk.ble.IndoorNowBeaconScanner;
import com.prinedex.indoornow.beacon.sdk.data.BeaconScanInfo;
import com.prinedex.indoornow.beacon.sdk.data.BluetoothScanInfo;
import com.valmerel.encoreseoul2018c.Beacon.AppService;
import com.valmerel.encoreseoul2018c.Beacon.BeaconScan;
import com.valmerel.encoreseoul2018c.Beacon.GimbalDAO;
import com.valmerel.encoreseoul2018c.Beacon.GimbalEvent;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * This is the UUID the service acts on. The routing test also sends a record whose UUID
     * differs only in its last digit, and that record must be ignored.
     */
    private static final String UUID = "43CBDA6E-28FA-4F5B-AF12-416CAF3E3737";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * AppService's static flags outlive a single test, and the visit test sets background to true.
     * So every test resets them to the foreground state and turns Bluetooth on.
     */
    @Before
    public void enableBluetooth() {
        shadowOf(adapter).setEnabled(true);
        AppService.background = false;
        AppService._showVisit = false;
    }

    /**
     * Builds a 30-byte record: a fixed 9-byte prefix, then the 16 UUID bytes parsed from hex
     * pairs, then major and minor as big-endian two-byte values, then one fixed byte. Major 65535
     * still round-trips, because the short cast keeps its low 16 bits.
     */
    private static byte[] record(String uuid, int major, int minor) {
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 32; i += 2) {
            b.put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return b.putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    private void scan(byte[] record) {
        // The loop runs over a copy of the callbacks, so a callback that starts or stops scanning
        // during delivery doesn't disturb it. Every callback gets the same device and an RSSI of
        // -70.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -70, record);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerParsesIBeaconRecordsOnly() {
        List<BluetoothScanInfo> scanned = new ArrayList<>();
        List<BeaconScanInfo> beacons = new ArrayList<>();
        IndoorNowBeaconScanner scanner = new IndoorNowBeaconScanner(new IBeaconListener() {
            public void onBluetoothScanned(BluetoothScanInfo info) {
                scanned.add(info);
            }

            public void onBeaconScanned(BeaconScanInfo info) {
                beacons.add(info);
            }
        });
        // The first start happens with Bluetooth off. Only after the second start, with Bluetooth
        // on, is a record delivered and parsed.
        shadowOf(adapter).setEnabled(false);
        scanner.startBeaconScan();
        shadowOf(adapter).setEnabled(true);
        scanner.startBeaconScan();
        scan(record("0123ABCD-4567-89EF-FEDC-BA9876543210", 65535, 7701));
        assertEquals("0123ABCD-4567-89EF-FEDC-BA9876543210", beacons.get(0).getUuid());
        assertEquals(65535, beacons.get(0).getMajor());
        assertEquals(7701, beacons.get(0).getMinor());

        byte[] other = record(UUID, 2018, 1001);
        // Changing the second byte spoils the prefix, so this record, like the 11-byte one after
        // it, counts as a scan but not as a beacon. That gives three scans and one beacon.
        other[1] = 9;
        scan(other);
        scan(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15, 1, 2});
        assertEquals(3, scanned.size());
        assertEquals(1, beacons.size());
        BluetoothScanInfo shortData = new BluetoothScanInfo(adapter.getRemoteDevice("00:11:22:33:44:55"), -70,
                new byte[]{2, 1, 6, 5, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        // Nine bytes hold only the prefix, with no room for the UUID, so the record is classed as
        // NOT_BEACON.
        assertEquals(BeaconScanInfo.BeaconType.NOT_BEACON, new BeaconScanInfo(shortData).getBeaconType());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        IndoorNowBeaconScanner noAdapter = new IndoorNowBeaconScanner(null);
        noAdapter.startBeaconScan();
        assertFalse(noAdapter.isBeaconScanStarted());
    }

    @Test
    public void beaconScanTakesReadingAtReferencePower() {
        // The record is thirty bytes with positions 9 through 24 set to 0xCC and the rest zero.
        // The private callback is reached by reflection, and the test passes as long as handling
        // this record throws nothing.
        byte[] record = new byte[30];
        Arrays.fill(record, 9, 25, (byte) 0xCC);
        BluetoothAdapter.LeScanCallback callback = ReflectionHelpers.getField(new BeaconScan(), "mLeScanCallback");
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -62, record);
    }

    /**
     * Registers the new service's binder for the home's service intent, then binds using the
     * home's own private connection, so the home talks to this exact instance. Activities started
     * so far are cleared, so later asserts see only what the scans start.
     */
    private ServiceController<AppService> bindAsHome(Act_Home home) {
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create();
        AppService service = controller.get();
        Intent intent = new Intent(home, AppService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        home.bindService(intent, (ServiceConnection) ReflectionHelpers.getField(home, "mConnection"), Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return controller;
    }

    @Test
    public void appServiceRoutesLocatesAndPlacesForItsUuidAndMajor() {
        EventBackend.start();
        Act_Home home = AppFlow.startHome();
        ServiceController<AppService> first = bindAsHome(home);
        scan(record(UUID, 2018, 1005));
        scan(record(UUID, 2018, 1010));
        scan(record(UUID, 2019, 1002));
        scan(record("43CBDA6E-28FA-4F5B-AF12-416CAF3E3738", 2018, 1003));
        scan(record(UUID, 2018, 7800));
        // The last script the page ran is still the one for minor 1005. So none of the four later
        // records ran a script after it, started an activity or stored a place event.
        assertEquals("setLocateActivation('1005');", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, GimbalDAO.getEvents(app).size());

        // Minor 1101 is scanned while the first service is still bound. After that service is
        // destroyed, a new unbound service is created and two more records are scanned.
        scan(record(UUID, 2018, 1101));
        first.destroy();
        Robolectric.buildService(AppService.class).create();
        scan(record(UUID, 2018, 1005));
        scan(record(UUID, 2018, 1120));
        // Two events are stored, newest first: 1120 from the second service and 1101 from the
        // first. So events survive the service restart, and 1005 adds no place event.
        List<GimbalEvent> events = GimbalDAO.getEvents(app);
        assertEquals(2, events.size());
        assertEquals("1120", events.get(0).getTitle());
        assertEquals("1101", events.get(1).getTitle());
        assertEquals(GimbalEvent.TYPE.PLACE_ENTER, events.get(1).getType());
    }

    @Test
    public void visitAlertOnceThenWaitsForNextVisitOrNotifiesInBackground() throws Exception {
        EventBackend.start();
        bindAsHome(AppFlow.startHome());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm");
        scan(record(UUID, 2018, 7700));
        scan(record(UUID, 2018, 7799));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), alert.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(DialogActivity.class, alert).setup().get().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long next = format.parse(BudUtil.getShareValue(app, "next_visit")).getTime();
        // Two visit records in a row start only one alert. Cancel stores the next allowed visit
        // about 150 seconds ahead. The stored text keeps only minutes, so the check allows 35
        // seconds either way, and a visit right afterwards starts nothing.
        assertEquals(150000, next - now, 35000);
        scan(record(UUID, 2018, 7700));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A next_visit in the past lets the alert show again, and submit then moves next_visit to
        // 07:00 tomorrow.
        BudUtil.setShareValue(app, "next_visit", "20180101 07:00");
        scan(record(UUID, 2018, 7750));
        Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 7);
        tomorrow.set(Calendar.MINUTE, 0);
        assertEquals(format.format(tomorrow.getTime()), BudUtil.getShareValue(app, "next_visit"));

        // With no next_visit and the service in background mode, a visit posts notification 32324
        // instead of starting the alert.
        BudUtil.setShareValue(app, "next_visit", "");
        AppService.background = true;
        scan(record(UUID, 2018, 7700));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32324));
    }
}
