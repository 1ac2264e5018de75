/*
 * Plain Gson-mapped holder whose five string fields bind to the JSON keys device, id, token,
 * registrationCode and event.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import com.google.gson.annotations.SerializedName;

public class DAOAppTour {
    @SerializedName("device")
    String device;
    @SerializedName("id")
    String id;
    @SerializedName("token")
    String token;
    @SerializedName("registrationCode")
    String registrationCode;
    @SerializedName("event")
    String event;

}
