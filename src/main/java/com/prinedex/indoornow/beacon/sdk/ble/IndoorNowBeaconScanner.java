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
            // The flag is set only when the scan starts, so a start call made while Bluetooth is
            // off can be repeated once it is on.
            if (BluetoothUtil.isBluetoothEnabled()) {
                this.scanning = true;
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
                // A truncated record can underflow a ByteBuffer while parsing, and a record whose
                // manufacturer data holds no iBeacon is marked not a beacon; either advertisement is
                // dropped and its beacon callback is skipped.
                BeaconScanInfo beaconScanInfo = new BeaconScanInfo(scanInfo);
                if (beaconScanInfo.getBeaconType() != BeaconScanInfo.BeaconType.NOT_BEACON) {
                    this.listener.onBeaconScanned(beaconScanInfo);
                }
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
            }
        }
    }
}
