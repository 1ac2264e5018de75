/*
 * Pairs a contentUrl and a name, filled by Gson from the JSON keys in the annotations and passed
 * between components as a Parcelable; the parcel constructor reads the two strings in the order
 * writeToParcel writes them, and either may be null.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PromotionReward implements Parcelable {
    @SerializedName("contentUrl")
    String contentUrl;

    @SerializedName("name")
    String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.contentUrl);
        dest.writeString(this.name);
    }

    /**
     * Gson uses this no-argument constructor, so keys missing from the JSON leave their fields
     * null.
     */
    public PromotionReward() {
    }

    protected PromotionReward(Parcel in) {
        this.contentUrl = in.readString();
        this.name = in.readString();
    }

    public static final Creator<PromotionReward> CREATOR = new Creator<PromotionReward>() {
        @Override
        public PromotionReward createFromParcel(Parcel source) {
            return new PromotionReward(source);
        }

        @Override
        public PromotionReward[] newArray(int size) {
            return new PromotionReward[size];
        }
    };
}
