/*
 * Holds one decoded beacon sighting and builds it by walking a raw BLE advertisement's
 * length-type-payload structures. The scan-result constructor calls parseScanRecord, which
 * collects the name, the manufacturer data and up to two type-22 payloads. It then fills the
 * iBeacon identity through parseIBeaconFields and picks a beacon type, decoding sensor readings
 * according to which structures were found. Afterwards the constructor stores the signal strength,
 * a distance derived from it by BeaconUtil, and the scan time. Objects also travel through Android
 * Parcels: writeToParcel and the Parcel constructor must keep the same field order, and
 * BeaconScanInfoCreator calls that constructor.
 */
package com.prinedex.indoornow.beacon.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.prinedex.indoornow.beacon.sdk.util.BeaconUtil;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class BeaconScanInfo implements Parcelable {
    /**
     * Android looks up this static field to recreate instances from a Parcel; the creator
     * delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new BeaconScanInfoCreator();
    private String bssid;
    private String uuid;
    private int major;
    private int minor;
    /**
     * Calibrated signal byte read from the advertisement itself, kept signed, as opposed to rssi,
     * which is the strength this device measured during the scan.
     */
    private int measuredRssi;
    private byte[] scanRecord;
    private String deviceName = "";
    private boolean illuminanceSensorOn;
    private boolean temperatureSensorOn;
    private boolean humiditySensorOn;
    private int illuminanceValue;
    /**
     * -128 serves as the no-reading value: parsing starts INOW_BIG temperatures there, and the
     * sensor flags treat it as off.
     */
    private float temperatureValue;
    private int humidityValue;
    private int batteryLevel;
    private int firmwareVersion;
    /**
     * Starting value; parseScanRecord overwrites it except when a valid iBeacon payload has
     * neither the iNOWB name nor two type-22 structures.
     */
    private BeaconType beaconType = BeaconType.OTHERS;
    private int rssi;
    private double distance;
    private long scannedTimeInMillis;

    public enum BeaconType {
        INOW_OLD,
        INOW_BIG,
        OTHERS,
        NOT_BEACON,
        COORDISPACE
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later read.
     */
    public BeaconScanInfo(Parcel in) {
        this.bssid = in.readString();
        this.uuid = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.measuredRssi = in.readInt();
        // The explicit length written before the array sizes this buffer, so readByteArray
        // receives an array of matching size.
        this.scanRecord = new byte[in.readInt()];
        in.readByteArray(this.scanRecord);
        this.deviceName = in.readString();
        this.illuminanceSensorOn = in.readByte() != 0;
        this.temperatureSensorOn = in.readByte() != 0;
        this.humiditySensorOn = in.readByte() != 0;
        this.illuminanceValue = in.readInt();
        this.temperatureValue = in.readFloat();
        this.humidityValue = in.readInt();
        this.batteryLevel = in.readInt();
        this.firmwareVersion = in.readInt();
        this.beaconType = BeaconType.valueOf(in.readString());
        this.rssi = in.readInt();
        this.distance = in.readDouble();
        this.scannedTimeInMillis = in.readLong();
    }

    /**
     * Parses the record before storing rssi and time; a truncated record can throw
     * BufferUnderflowException out of this constructor, and the scanner catches it.
     */
    public BeaconScanInfo(BluetoothScanInfo scanInfo) {
        this.bssid = scanInfo.getDevice().getAddress();
        parseScanRecord(scanInfo.getScanRecord());
        if (this.deviceName == null) {
            this.deviceName = "";
        }
        this.scanRecord = scanInfo.getScanRecord();
        this.rssi = scanInfo.getRssi();
        // Distance is computed by BeaconUtil from the rssi this device measured, not from
        // measuredRssi.
        this.distance = BeaconUtil.getLogDistance(this.rssi);
        this.scannedTimeInMillis = System.currentTimeMillis();
    }

    /**
     * Stores values as given without parsing; the scanRecord array reference is kept, and the
     * integer temperature is widened into the float field.
     */
    public BeaconScanInfo(String bssid, String uuid, int major, int minor, int measuredRssi, byte[] scanRecord, String deviceName, boolean isIlluminanceSensorOn, boolean isTemperatureSensorOn, boolean isHumiditySensorOn, int illuminanceValue, int temperatureValue, int humidityValue, int batteryLevel, int firmwareVersion, BeaconType beaconType, int rssi, double distance, long scannedTimeInMillis) {
        this.bssid = bssid;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.measuredRssi = measuredRssi;
        this.scanRecord = scanRecord;
        this.deviceName = deviceName;
        this.illuminanceSensorOn = isIlluminanceSensorOn;
        this.temperatureSensorOn = isTemperatureSensorOn;
        this.humiditySensorOn = isHumiditySensorOn;
        this.illuminanceValue = illuminanceValue;
        this.temperatureValue = temperatureValue;
        this.humidityValue = humidityValue;
        this.batteryLevel = batteryLevel;
        this.firmwareVersion = firmwareVersion;
        this.beaconType = beaconType;
        this.rssi = rssi;
        this.distance = distance;
        this.scannedTimeInMillis = scannedTimeInMillis;
    }

    /**
     * Each iteration reads one structure; for example, bytes 2, 9, 0x41 give length 2, type 9 and
     * payload 0x41 decoded as the name "A", leaving offset at 3 for the next structure.
     */
    public void parseScanRecord(byte[] scanRecord) {
        String name = null;
        byte[] coordiSpaceManufacturerData = null;
        byte[] inowOldSensorData = null;
        byte[] inowOldInfoData = null;
        int offset = 0;
        // Walk the advertising data structures: length byte, type byte, payload.
        while (offset < scanRecord.length) {
            int cursor = offset + 1;
            // The length byte is signed, so a zero padding byte or any value of 128 or more ends
            // the walk.
            int length = scanRecord[offset];
            if (length <= 0) {
                break;
            }
            offset = cursor + length;
            // A structure claiming more bytes than remain ends the walk, so a truncated tail is
            // ignored.
            if (offset > scanRecord.length) {
                break;
            }
            // Masked to 0..255 so the type compares as unsigned.
            int type = scanRecord[cursor] & 255;
            if (type == 9) {
                cursor++;
                // A later type-9 structure replaces an earlier name.
                byte[] scanName = Arrays.copyOfRange(scanRecord, cursor, offset);
                try {
                    name = new String(scanName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (type == 255) {
                cursor++;
                // A later type-255 structure replaces the earlier data.
                coordiSpaceManufacturerData = Arrays.copyOfRange(scanRecord, cursor, offset);
            } else if (type == 22) {
                // The first type-22 payload is taken as sensor data and any later one as info
                // data, so a third payload overwrites the second.
                if (inowOldSensorData == null) {
                    cursor++;
                    inowOldSensorData = Arrays.copyOfRange(scanRecord, cursor, offset);
                } else {
                    cursor++;
                    inowOldInfoData = Arrays.copyOfRange(scanRecord, cursor, offset);
                }
            }
        }
        // Only manufacturer data of 25 bytes or more is parsed; shorter data, or data that
        // parseIBeaconFields leaves without a uuid, marks the scan as not a beacon.
        if (coordiSpaceManufacturerData != null && coordiSpaceManufacturerData.length >= 25) {
            parseIBeaconFields(coordiSpaceManufacturerData);
        }
        if (coordiSpaceManufacturerData == null || coordiSpaceManufacturerData.length < 25 || this.uuid == null) {
            this.beaconType = BeaconType.NOT_BEACON;
        } else if (inowOldSensorData == null || inowOldInfoData == null) {
            if (name != null && name.equals("iNOWB")) {
                this.beaconType = BeaconType.INOW_BIG;
                // Starts at the no-reading value, so a missing or mismatched sensor header leaves
                // the temperature reported as off.
                this.temperatureValue = -128.0f;
                if (inowOldSensorData == null) {
                    this.deviceName = name;
                    // Returns before the end of the method, so the name is stored here instead.
                    return;
                }
                ByteBuffer sensorData = ByteBuffer.wrap(inowOldSensorData);
                short header = sensorData.getShort();
                // Any other header skips the readings, leaving all sensor flags false.
                if (header == 8216) {
                    this.illuminanceValue = sensorData.get() & 255;
                    // Signed integer part of the temperature; -128 marks no reading.
                    float num = sensorData.get();
                    int numDec = sensorData.get() & 255;
                    // Combines the integer part and hundredths, e.g. 23 and 45 give 23.45; an
                    // integer of -128 or a fraction of 255 leaves -128.
                    if (num != -128.0f && numDec != 255) {
                        this.temperatureValue = (float) (num + numDec * 0.01d);
                    }
                    // Rounds to two decimals to strip float error from the sum, e.g. 23.450001
                    // becomes 23.45.
                    this.temperatureValue = Math.round(this.temperatureValue * 100.0f) / 100.0f;
                    this.humidityValue = sensorData.get() & 255;
                    this.batteryLevel = sensorData.get() & 255;
                    // An unsigned 255 marks a sensor as absent, here and for humidity.
                    if (this.illuminanceValue == 255) {
                        this.illuminanceSensorOn = false;
                    } else {
                        this.illuminanceSensorOn = true;
                    }
                    if (this.temperatureValue == -128.0f) {
                        this.temperatureSensorOn = false;
                    } else {
                        this.temperatureSensorOn = true;
                    }
                    if (this.humidityValue == 255) {
                        this.humiditySensorOn = false;
                    } else {
                        this.humiditySensorOn = true;
                    }
                    // Skips bytes not used here to reach the firmware byte; the payload must hold
                    // at least 18 bytes in all, or get() throws BufferUnderflowException to the
                    // caller.
                    sensorData.get();
                    sensorData.getShort();
                    sensorData.getShort();
                    sensorData.get();
                    sensorData.get();
                    sensorData.get();
                    sensorData.get();
                    this.firmwareVersion = sensorData.get() & 255;
                    sensorData.get();
                }
            }
        } else {
            // Two type-22 payloads: the first must start with one header constant for sensor
            // readings, the second with another for the firmware byte.
            this.beaconType = BeaconType.INOW_OLD;
            ByteBuffer sensorData = ByteBuffer.wrap(inowOldSensorData);
            if (sensorData.getShort() == 8216) {
                this.illuminanceValue = sensorData.get() & 255;
                // Here temperature is a signed byte, so the no-reading byte 0x80 gives -128 and
                // turns the temperature sensor off.
                this.temperatureValue = sensorData.get();
                this.humidityValue = sensorData.get() & 255;
                // The raw byte is mapped by BeaconUtil rather than stored as is, unlike INOW_BIG.
                this.batteryLevel = BeaconUtil.convertToBatteryLevel(sensorData.get() & 255);
                if (this.illuminanceValue == 255) {
                    this.illuminanceSensorOn = false;
                } else {
                    this.illuminanceSensorOn = true;
                }
                if (this.temperatureValue == -128.0f) {
                    this.temperatureSensorOn = false;
                } else {
                    this.temperatureSensorOn = true;
                }
                if (this.humidityValue == 255) {
                    this.humiditySensorOn = false;
                } else {
                    this.humiditySensorOn = true;
                }
                // A flag byte of 1 means the sensor data carries major and minor, which replace
                // the values parsed from the iBeacon data.
                if ((sensorData.get() & 255) == 1) {
                    this.major = sensorData.getShort() & 65535;
                    this.minor = sensorData.getShort() & 65535;
                }
            }
            // Info data is parsed even when the sensor header did not match.
            ByteBuffer data = ByteBuffer.wrap(inowOldInfoData);
            if (data.getShort() == 8472) {
                this.firmwareVersion = data.get() & 255;
            }
        }
        // Null when no type-9 structure was found; the scan constructor replaces null with an
        // empty string.
        this.deviceName = name;
    }

    /**
     * Expects the 4-byte prefix followed by UUID_LEN id bytes, two big-endian shorts and one
     * signed byte.
     */
    private void parseIBeaconFields(byte[] coordiSpaceManufacturerData) {
        // The 4-byte manufacturer prefix is skipped before reading the UUID.
        byte[] manufacturerKey = new byte[]{76, 0, 2, 21};
        if (coordiSpaceManufacturerData.length < manufacturerKey.length) {
            throw new BufferUnderflowException();
        }
        // Data with another company or type prefix is not decoded and leaves the uuid unset.
        if (!Arrays.equals(Arrays.copyOf(coordiSpaceManufacturerData, manufacturerKey.length), manufacturerKey)) {
            return;
        }
        // The view starts after the prefix, so the first get() reads the first id byte; its limit
        // is the array end, so short data throws BufferUnderflowException.
        ByteBuffer byteBuffer = ByteBuffer.wrap(coordiSpaceManufacturerData, manufacturerKey.length, coordiSpaceManufacturerData.length - manufacturerKey.length);
        StringBuilder uuidStr = new StringBuilder();
        for (int i = 0; i < BeaconUtil.UUID_LEN; i++) {
            // Dashes go before the 5th, 7th, 9th and 11th bytes, grouping hex digits 8-4-4-4 and
            // then the rest.
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                uuidStr.append('-');
            }
            byte data = byteBuffer.get();
            // Each byte becomes two hex digits, high nibble first: byte 0xA7 yields dec2hex(10)
            // then dec2hex(7); the mask undoes sign extension from the shift.
            uuidStr.append(BeaconUtil.dec2hex((data >> 4) & 15));
            uuidStr.append(BeaconUtil.dec2hex(data & 15));
        }
        this.uuid = uuidStr.toString();
        // Masking turns the signed short into 0..65535, e.g. bytes 0xFF 0xFE give 65534 rather
        // than -2.
        this.major = byteBuffer.getShort() & 65535;
        this.minor = byteBuffer.getShort() & 65535;
        // Kept signed, so byte 0xC5 gives -59.
        this.measuredRssi = byteBuffer.get();
    }

    public String getBssid() {
        return this.bssid;
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public int getMeasuredRssi() {
        return this.measuredRssi;
    }

    public byte[] getScanRecord() {
        return this.scanRecord;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public boolean isIlluminanceSensorOn() {
        return this.illuminanceSensorOn;
    }

    public boolean isTemperatureSensorOn() {
        return this.temperatureSensorOn;
    }

    public boolean isHumiditySensorOn() {
        return this.humiditySensorOn;
    }

    public int getIlluminanceValue() {
        return this.illuminanceValue;
    }

    /**
     * The float field is widened to double on return.
     */
    public double getTemperatureValue() {
        return this.temperatureValue;
    }

    public int getHumidityValue() {
        return this.humidityValue;
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public int getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public BeaconType getBeaconType() {
        return this.beaconType;
    }

    public int getRssi() {
        return this.rssi;
    }

    public double getDistance() {
        return this.distance;
    }

    public long getScannedTimeInMillis() {
        return this.scannedTimeInMillis;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; the array length goes first so the reader can
     * size its buffer.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.bssid);
        parcel.writeString(this.uuid);
        parcel.writeInt(this.major);
        parcel.writeInt(this.minor);
        parcel.writeInt(this.measuredRssi);
        parcel.writeInt(this.scanRecord.length);
        parcel.writeByteArray(this.scanRecord);
        parcel.writeString(this.deviceName);
        parcel.writeByte(this.illuminanceSensorOn ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.temperatureSensorOn ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.humiditySensorOn ? (byte) 1 : (byte) 0);
        parcel.writeInt(this.illuminanceValue);
        parcel.writeFloat(this.temperatureValue);
        parcel.writeInt(this.humidityValue);
        parcel.writeInt(this.batteryLevel);
        parcel.writeInt(this.firmwareVersion);
        // A null type is written as an empty string.
        parcel.writeString(this.beaconType == null ? "" : this.beaconType.name());
        parcel.writeInt(this.rssi);
        parcel.writeDouble(this.distance);
        parcel.writeLong(this.scannedTimeInMillis);
    }

    /**
     * Omits the raw scan record and the scan time.
     */
    public String toString() {
        return "class BeaconScanInfo { bssid: " + this.bssid + ", uuid: " + this.uuid + ", major: " + this.major + ", minor: " + this.minor + ", measuredRssi: " + this.measuredRssi + ", deviceName: " + this.deviceName + ", isIlluminanceSensorOn: " + this.illuminanceSensorOn + ", isTemperatureSensorOn: " + this.temperatureSensorOn + ", isHumiditySensorOn: " + this.humiditySensorOn + ", illuminanceValue: " + this.illuminanceValue + ", temperatureValue: " + this.temperatureValue + ", humidityValue: " + this.humidityValue + ", batteryLevel: " + this.batteryLevel + ", firmwareVersion: " + this.firmwareVersion + ", beaconType: " + this.beaconType.name() + ", rssi: " + this.rssi + ", distance: " + this.distance + "}";
    }
}
