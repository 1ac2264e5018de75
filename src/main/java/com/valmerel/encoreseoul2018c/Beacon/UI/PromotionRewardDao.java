/*
 * Gson target for the reward reply; serverCall treats a null result.error as a granted reward.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import com.google.gson.annotations.SerializedName;

public class PromotionRewardDao {
    @SerializedName("result")
    Error result;

    class Error {
        @SerializedName("error")
        String error;

    }
}
