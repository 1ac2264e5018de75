/*
 * Callback interface whose endEvent hands over a PromotionServer result.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

public interface EndEventServerData {
    public void endEvent(PromotionServer result);
}
