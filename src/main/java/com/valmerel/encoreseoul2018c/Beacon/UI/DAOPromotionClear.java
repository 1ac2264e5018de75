/*
 * Gson-mapped holder binding the JSON key result to a list of strings.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DAOPromotionClear {

    @SerializedName("result")
    ArrayList<String> result;
}
