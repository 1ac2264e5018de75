/*
 * Callback contract for Bluetooth scanning: one method receives raw scan results, the other
 * receives results decoded into beacon data.
 */
package com.prinedex.indoornow.beacon.sdk.ble;

import com.prinedex.indoornow.beacon.sdk.data.BeaconScanInfo;
import com.prinedex.indoornow.beacon.sdk.data.BluetoothScanInfo;

public interface IBeaconListener {
    public abstract void onBluetoothScanned(BluetoothScanInfo bluetoothScanInfo);

    public abstract void onBeaconScanned(BeaconScanInfo beaconScanInfo);
}
