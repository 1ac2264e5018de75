/*
 * Holds one promotion record as Gson maps it from JSON, with each field bound to the key named in
 * its SerializedName. It is also a Parcelable, so it can travel between Android components.
 * writeToParcel flattens the fields in a fixed order, and the protected Parcel constructor,
 * reached through CREATOR, reads them back in exactly that order. The nested content list and
 * rewardInfo are handed to their own parcelable code.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PromotionServer implements Parcelable {


    @SerializedName("event")
    public String event;
    @SerializedName("companyName")
    public String companyName;
    @SerializedName("companyLogo")
    public String companyLogo;
    @SerializedName("description")
    public String description;
    @SerializedName("rewardNumber")
    public String rewardNumber;
    @SerializedName("content")
    public ArrayList<PromotionContent> content;
    @SerializedName("rewardInfo")
    public PromotionReward rewardInfo;
    @SerializedName("updatedAt")
    public String updatedAt;
    @SerializedName("visit")
    public boolean visit;
    @SerializedName("id")
    public String id;
    @SerializedName("createdAt")
    public String createdAt;
    @SerializedName("reward")
    public boolean reward;
    @SerializedName("promotionId")
    public String promotionId;
    @SerializedName("rewardButton")
    public String rewardButton;
    @SerializedName("promotionType")
    public String promotionType;




    /**
     * Returns 0, declaring no special contents such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.event);
        dest.writeString(this.companyName);
        dest.writeString(this.companyLogo);
        dest.writeString(this.description);
        dest.writeString(this.rewardNumber);
        dest.writeTypedList(this.content);
        dest.writeParcelable(this.rewardInfo, flags);
        dest.writeString(this.updatedAt);
        // Each boolean is stored as a single byte, 1 for true and 0 for false, and is read back as
        // true for any non-zero byte.
        dest.writeByte(this.visit ? (byte) 1 : (byte) 0);
        dest.writeString(this.id);
        dest.writeString(this.createdAt);
        dest.writeByte(this.reward ? (byte) 1 : (byte) 0);
        dest.writeString(this.promotionId);
        dest.writeString(this.rewardButton);
        dest.writeString(this.promotionType);
    }




    /**
     * Leaves every field null or false, for code that builds instances without a parcel, such as
     * Gson when it fills the fields from JSON.
     */
    public PromotionServer() {
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; reordering either side alone would
     * shift every later value into the wrong field.
     */
    protected PromotionServer(Parcel in) {


        this.event = in.readString();
        this.companyName = in.readString();
        this.companyLogo = in.readString();
        this.description = in.readString();
        this.rewardNumber = in.readString();
        this.content = in.createTypedArrayList(PromotionContent.CREATOR);
        // Passes PromotionReward's class loader so the nested parcelable's class can be resolved
        // while unparcelling.
        this.rewardInfo = in.readParcelable(PromotionReward.class.getClassLoader());
        this.updatedAt = in.readString();
        this.visit = in.readByte() != 0;
        this.id = in.readString();
        this.createdAt = in.readString();
        this.reward = in.readByte() != 0;
        this.promotionId = in.readString();
        this.rewardButton = in.readString();
        this.promotionType = in.readString();


    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a parcel, and newArray
     * supplies typed arrays of the requested size.
     */
    public static final Parcelable.Creator<PromotionServer> CREATOR = new Parcelable.Creator<PromotionServer>() {
        @Override
        public PromotionServer createFromParcel(Parcel source) {
            return new PromotionServer(source);
        }

        @Override
        public PromotionServer[] newArray(int size) {
            return new PromotionServer[size];
        }
    };
}
