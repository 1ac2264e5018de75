/*
 * A record of one beacon place event, holding its type, title and time, that GimbalDAO turns to
 * and from JSON. PLACE_ENTER is the only type that exists.
 */
package com.valmerel.encoreseoul2018c.Beacon;

import java.util.Date;

/**
 * A beacon place event kept by GimbalDAO.
 */
public class GimbalEvent {

    public enum TYPE {
        PLACE_ENTER
    }

    private TYPE type;
    private String title;
    private Date date;

    public GimbalEvent(TYPE type, String title, Date date) {
        this.type = type;
        this.title = title;
        this.date = date;
    }

    public TYPE getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
