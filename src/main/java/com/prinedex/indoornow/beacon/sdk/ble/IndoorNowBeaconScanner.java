package com.prinedex.indoornow.beacon.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.prinedex.indoornow.beacon.sdk.data.BeaconScanInfo;
import com.prinedex.indoornow.beacon.sdk.data.BluetoothScanInfo;
import com.prinedex.indoornow.beacon.sdk.util.BeaconUtil;
import com.prinedex.indoornow.beacon.sdk.util.BluetoothUtil;

import java.nio.BufferUnderflowException;

/**
 * Legacy LE scan callback that forwards raw scan results and parsed beacons to one listener.
 */
public class IndoorNowBeaconScanner implements BluetoothAdapter.LeScanCallback {
    private boolean scanning;
    private IBeaconListener listener;

    public IndoorNowBeaconScanner(IBeaconListener listener) {
        this.listener = listener;
    }

    public void startBeaconScan() {
        if (!this.scanning) {
            // The flag is set even when Bluetooth is off, so a later start call does nothing until
            // stop is called first.
            this.scanning = true;
            if (BluetoothUtil.isBluetoothEnabled()) {
                BluetoothAdapter.getDefaultAdapter().startLeScan(this);
            }
        }
    }

    public void stopBeaconScan() {
        if (this.scanning) {
            this.scanning = false;
            try {
                // Exceptions are swallowed so that stopping always clears the scanning flag, even
                // if the adapter is unavailable.
                BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isBeaconScanStarted() {
        return this.scanning;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BluetoothScanInfo scanInfo = new BluetoothScanInfo(device, rssi, scanRecord);
        // Every advertisement reaches the listener before the iBeacon check, so non-beacon devices
        // are reported too.
        this.listener.onBluetoothScanned(scanInfo);
        if (BeaconUtil.isIBeacon(scanRecord)) {
            try {
                // A truncated record can underflow a ByteBuffer while parsing; that advertisement
                // is then dropped and its beacon callback is skipped.
                this.listener.onBeaconScanned(new BeaconScanInfo(scanInfo));
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
            }
        }
    }
}
