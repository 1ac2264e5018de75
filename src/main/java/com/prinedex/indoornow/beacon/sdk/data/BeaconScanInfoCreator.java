/*
 * Rebuilds BeaconScanInfo objects from a Parcel and allocates typed arrays, acting as the class's
 * Parcelable creator.
 */
package com.prinedex.indoornow.beacon.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

final class BeaconScanInfoCreator implements Parcelable.Creator {
    BeaconScanInfoCreator() {
    }

    public final Object createFromParcel(Parcel in) {
        return new BeaconScanInfo(in);
    }

    public final Object[] newArray(int size) {
        return new BeaconScanInfo[size];
    }
}
