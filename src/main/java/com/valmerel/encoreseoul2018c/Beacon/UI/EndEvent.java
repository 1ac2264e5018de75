/*
 * Callback interface with a single no-argument endEvent notification.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

public interface EndEvent {
    public void endEvent();
}
