/*
 * Gson-mapped reply to the device registration post in BudUtil.postData. The top-level fields
 * describe the registered device, and the nested Apps object carries the server's app release
 * record. postData compares version with apps.version and passes apps.url on when apps.version
 * parses to a larger number.
 */
package com.valmerel.encoreseoul2018c.GCM;

import com.google.gson.annotations.SerializedName;

public class GcmCall_DAO {
    @SerializedName("token")
    public String token;
    @SerializedName("bundle")
    public String bundle;
    @SerializedName("type")
    public String type;
    @SerializedName("version")
    public String version;
    @SerializedName("os")
    public String os;
    @SerializedName("regDate")
    public String regDate;
    @SerializedName("device")
    public String device;
    @SerializedName("createdAt")
    public String createdAt;
    @SerializedName("updatedAt")
    public String updatedAt;
    @SerializedName("event")
    public String event;
    @SerializedName("apps")
    public Apps apps;

    public class Apps {
        @SerializedName("type")
        public String type;
        /**
         * Compared with the outer version in BudUtil.postData; both must parse as floats there, or
         * the exception is caught and no callback fires.
         */
        @SerializedName("version")
        public String version;
        @SerializedName("bundle")
        public String bundle;
        @SerializedName("url")
        public String url;
        @SerializedName("createdAt")
        public String createdAt;
        @SerializedName("updatedAt")
        public String updatedAt;
        @SerializedName("id")
        public String id;


    }


}
