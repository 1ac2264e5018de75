/*
 * Plain Gson data holder for a promotion visit record, binding each package-private field to its
 * JSON key; unlike PromotionServer, reward here is a String rather than a boolean.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import com.google.gson.annotations.SerializedName;

public class PromotionVisitDAO {

    @SerializedName("createdAt")
    String createdAt;
    @SerializedName("updatedAt")
    String updatedAt;
    @SerializedName("id")
    String id;
    @SerializedName("promotionId")
    String promotionId;
    @SerializedName("promotionType")
    String promotionType;
    @SerializedName("token")
    String token;
    @SerializedName("reward")
    String reward;
    @SerializedName("device")
    String device;
}
