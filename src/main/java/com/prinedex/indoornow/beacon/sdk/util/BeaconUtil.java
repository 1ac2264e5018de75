package com.prinedex.indoornow.beacon.sdk.util;

import java.util.Arrays;

public class BeaconUtil {

	/**
	 * AD structure field lengths
	 */
	public static final int UUID_LEN = 16;
	public static final int MAJOR_LEN = 2;
	public static final int MINOR_LEN = 2;
	public static final int TX_LEN = 1;

	/**
	 * iBeacon advertisement prefix (flags, length, manufacturer data, Apple id, iBeacon type)
	 */
	public static final byte[] BeaconHeader = new byte[] { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF,
			0x4C, 0x00, 0x02, 0x15 };

	/**
	 * Minimum number of bytes to decode iBeacon
	 */
	public static final int MINIMUM_LEN = BeaconHeader.length + UUID_LEN + MAJOR_LEN + MINOR_LEN
			+ TX_LEN;

	/**
	 * Whether it is possible to decode the iBeacon
	 */
	public static boolean isIBeacon(final byte[] src) {

		// Shorter input is rejected before the header check, so a true result guarantees every
		// field up to the tx power byte can be read.
		if (src.length < MINIMUM_LEN) {
			return false;
		}
		// Copying only the first header-length bytes lets the comparison ignore everything after
		// the prefix.
		final byte[] dst = Arrays.copyOf(src, BeaconHeader.length);
		return Arrays.equals(dst, BeaconHeader);
	}

	/**
	 * Estimated distance from the RSSI using a log-distance path loss model
	 */
	public static float getLogDistance(final float rssi) {
		// Reference power is -44 at one metre with path-loss exponent 3.5; rssi -79 gives
		// 10^((−79+44)/−35) = 10^1 = 10.
		return (float) Math.pow(10.0, (rssi - -44.0f) / (10 * -3.5));
	}

	/**
	 * UUID from the advertise data
	 */
	public static String getUuid(final byte[] data, final int offset) {

		try {
			String uuid = "";
			for (int i = offset; i < offset + UUID_LEN; i++) {
				uuid += String.format("%02X", data[i] & 0xff);
				// Dashes follow bytes 4, 6, 8 and 10, giving the 8-4-4-4-12 hex grouping.
				if (i == offset + 3 || i == offset + 5 || i == offset + 7 || i == offset + 9) {
					uuid += "-";
				}
			}
			return uuid;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Maps a battery voltage reading to a percentage level
	 */
	public static int convertToBatteryLevel(final int voltage) {
		// Thresholds are strict: 172 gives 95, only 173 and above give 100; 104 or below gives 0.
		return ((172 < voltage) ? 100 : ((170 < voltage) ? 95 : ((168 < voltage) ? 90 : ((167 < voltage) ? 85
				: ((165 < voltage) ? 80 : ((163 < voltage) ? 75 : ((162 < voltage) ? 70 : ((160 < voltage) ? 65
						: ((159 < voltage) ? 60 : ((158 < voltage) ? 55 : ((156 < voltage) ? 50 : ((155 < voltage) ? 45
								: ((154 < voltage) ? 40 : ((150 < voltage) ? 35 : ((140 < voltage) ? 30
										: ((131 < voltage) ? 25 : ((126 < voltage) ? 20 : ((121 < voltage) ? 15
												: ((114 < voltage) ? 10 : ((104 < voltage) ? 5 : 0))))))))))))))))))));
	}

	public static char dec2hex(final int num) {
		if (num < 10) // 0 thru 9 is easy.
		{
			return (char) (num + '0');
		} else {
			// Values 10 to 15 map to 'A' to 'F'.
			return (char) (num + 'A' - 10);
		}
	}
}
