package com.valmerel.encoreseoul2018c.GCM;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Reads the FCM token and, when there is one, hands it to the caller.
 */
public class CallGCM {

    public void GcmCall(Context context, CallGCM_IMP gcm, CallVerCheck check) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token can be null before Firebase has issued one. Nothing is handed on then, and
        // nothing here retries.
        if (!TextUtils.isEmpty(token)) {
            gcm.getGCM(token);
        }
    }
}
