/*
 * Holds one scan result exactly as it was passed to the constructor: the device, its signal
 * strength and the raw record bytes. The getter hands back that same array without copying it.
 */
package com.prinedex.indoornow.beacon.sdk.data;

import android.bluetooth.BluetoothDevice;

/**
 * One raw BLE advertisement as the LE scan callback delivered it.
 */
public class BluetoothScanInfo {
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;

    public BluetoothScanInfo(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
