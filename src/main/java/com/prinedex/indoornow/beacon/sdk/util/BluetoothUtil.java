package com.prinedex.indoornow.beacon.sdk.util;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtil {

  /** * Bluetooth On/Off check */
  public static boolean isBluetoothEnabled() {

    // getDefaultAdapter returns null on devices without Bluetooth; every method here then
    // reports false.
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null && adapter.isEnabled();
  }

  /** * Bluetooth turn on. */
  public static boolean enableBluetooth() {

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null && adapter.enable();
  }

  /** * Bluetooth turn off. */
  public static boolean disableBluetooth() {

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null && adapter.disable();
  }
}
