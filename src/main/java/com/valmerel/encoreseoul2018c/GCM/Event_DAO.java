/*
 * Gson-mapped holder for one event record: each public String field is filled from the JSON key
 * named in its annotation, and keys missing from the JSON leave the field null.
 */
package com.valmerel.encoreseoul2018c.GCM;

import com.google.gson.annotations.SerializedName;

public class Event_DAO {
    @SerializedName("id")
    public String id;
    @SerializedName("eventId")
    public String eventId;
    @SerializedName("map")
    public String map;
    @SerializedName("color")
    public String color;
    @SerializedName("address")
    public String address;
    @SerializedName("description")
    public String description;
    @SerializedName("createdAt")
    public String createdAt;
    @SerializedName("updatedAt")
    public String updatedAt;
    @SerializedName("user")
    public String user;
    @SerializedName("place")
    public String place;
    @SerializedName("is_delete")
    public String is_delete;
    @SerializedName("title")
    public String title;
    @SerializedName("tel")
    public String tel;

}
