/*
 * Gson-mapped record that joins a session with its date and room; each nested class holds the
 * fields of the JSON sub-object named by the matching outer field.
 */
package com.valmerel.encoreseoul2018c.GCM;

import com.google.gson.annotations.SerializedName;

public class SessionInfo_DAO {
    @SerializedName("session")
    public Session session;
    @SerializedName("date")
    public Date date;
    @SerializedName("room")
    public Room room;

    public class Session {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("startTime")
        public String startTime;
        @SerializedName("endTime")
        public String endTime;
        @SerializedName("createdAt")
        public String createdAt;
    }

    /**
     * This nested Date is not java.util.Date, so its date value stays a raw string.
     */
    public class Date {
        @SerializedName("id")
        public String id;
        @SerializedName("date")
        public String date;
    }

    public class Room {
        @SerializedName("id")
        public String id;
        @SerializedName("roomName")
        public String roomName;
    }
}
