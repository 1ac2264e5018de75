/*
 * Callback that BudUtil.postData calls with the server's app URL when the reported app version is
 * higher.
 */
package com.valmerel.encoreseoul2018c.GCM;

public interface CallVerCheck {
    void callVerCheck(String url);
}
