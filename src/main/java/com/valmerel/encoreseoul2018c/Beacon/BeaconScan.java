/*
 * Defines a BLE scan callback for advertisements whose bytes 9–24 all equal 0xCC. For these it
 * reads the major and minor bytes at 25–28 and computes two distance strings from the RSSI,
 * passing -62 as txPower. getDistance uses a log-distance formula, and calculateDistance uses a
 * ratio power curve. A small one-dimensional Kalman filter sits alongside for smoothing a scalar
 * series.
 */
package com.valmerel.encoreseoul2018c.Beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.math.BigDecimal;

public class BeaconScan {
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    /* 9~24 바이트가 모두 0xCC(-52)인 경우에만 처리 */
                    boolean isBattery = true;
                    for (int i = 9; i < 25; i++) {
                        if (scanRecord[i] != -52) {
                            isBattery = false;
                            break;
                        }
                    }
                    if (isBattery) {
                        // Each byte is widened to int with its sign; the pairs are not combined
                        // into 16-bit values here.
                        int Major0 = scanRecord[25];
                        int Major1 = scanRecord[26];
                        int Minor0 = scanRecord[27];
                        int Minor1 = scanRecord[28];
                        String distance = getDistance(rssi, -62);
                        String distance1 = calculateDistance(-62, rssi);
                    }
                }

                // Log-distance estimate with path-loss exponent 2. For example, rssi -72 and
                // txPower -62 give 10^(10/20) ≈ 3.16, shown as "3.16". Shorter results, such as
                // "1.0", are kept whole.
                private String getDistance(double rssi, int txPower) {
                    String distance = String.valueOf(Math.pow(10.0, (txPower - rssi) / 20.0));
                    return distance.substring(0, Math.min(4, distance.length()));
                }

                // An RSSI of exactly 0 is treated as no reading and yields "-1.0".
                protected String calculateDistance(int txPower, double rssi) {
                    if (rssi == 0.0) {
                        return "-1.0";
                    }
                    double ratio = rssi * 1.0 / txPower;
                    if (ratio < 1.0) {
                        // For example, rssi -31 gives ratio 0.5, and 0.5^10 ≈ 0.00098 is cut to
                        // "0.00"; the plain string keeps it out of E-notation.
                        return BigDecimal.valueOf(Math.pow(ratio, 10.0)).toPlainString().substring(0, 4);
                    }
                    // For ratios of 1 and above: rssi -62 gives ratio 1, and 0.89976 + 0.111 =
                    // 1.01076 becomes "1.01".
                    return String.valueOf(0.89976 * Math.pow(ratio, 7.7095) + 0.111).substring(0, 4);
                }

                // Scalar Kalman filter for a constant signal, with process noise Q and measurement
                // noise R. Starting from P=1, the first gain K≈0.999, so X jumps almost to the
                // measurement and P drops to about 0.000999. The second gain is ≈0.502, and later
                // gains keep shrinking.
                class KalmanFilter {
                    private double K;
                    private double Q = 1e-05;
                    private double R = 0.001;
                    private double X = 0.0;
                    private double P = 1.0;

                    KalmanFilter(double initialValue) {
                        X = initialValue;
                    }

                    /**
                     * Gain and covariance are updated before X, so update always applies the new
                     * gain.
                     */
                    private void measurementUpdate() {
                        K = (P + Q) / (P + Q + R);
                        P = R * (P + Q) / (R + P + Q);
                    }

                    public double update(double measurement) {
                        measurementUpdate();
                        X += (measurement - X) * K;
                        return X;
                    }
                }
            };
}
