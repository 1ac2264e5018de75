package com.valmerel.encoreseoul2018c.Beacon;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the beacon place events in shared preferences as JSON, so that they survive a restart of
 * AppService.
 */
public class GimbalDAO {
    private static final String EVENTS = "GIMBAL_EVENTS";

    public static List<GimbalEvent> getEvents(Context context) {
        String json = BudUtil.getShareValue(context, EVENTS);
        // Nothing stored yet reads as an empty list, so callers can add to it without a null
        // check.
        if (json.length() == 0) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<GimbalEvent>>() {}.getType());
    }

    /**
     * The list is stored the same way in the foreground and in the background.
     */
    public static void setEvents(Context context, List<GimbalEvent> events, boolean backgroundMode) {
        // Each call replaces the whole stored list, so callers pass the events they read earlier
        // plus the new one.
        BudUtil.setShareValue(context, EVENTS, new Gson().toJson(events));
    }
}
