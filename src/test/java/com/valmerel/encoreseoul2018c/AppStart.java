package com.valmerel.encoreseoul2018c;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.EventBackend;

/**
 * The start example: the stand-in back end, then the app as Android starts it, by its launcher
 * activity. Prints what the home shows and what the back end received.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        EventBackend backend = EventBackend.start();
        Act_Home home = AppFlow.startHome();
        // Waits until the back end has recorded a device, so the lists printed below include it.
        // The result is not checked, so a timeout shows up as empty lists.
        AppFlow.waitFor(() -> !backend.devices.isEmpty());

        System.out.println("activity: " + home.getClass().getName());
        System.out.println("page: " + shadowOf(Act_Home.webView).getLastLoadedUrl());
        // Null unless a fragment was added with the tag "dialog".
        DialogFragment popup = (DialogFragment) home.getFragmentManager().findFragmentByTag("dialog");
        System.out.println("sponsor popup: " + (popup != null && popup.getDialog().isShowing() ? "showing" : "none"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("latest dialog: " + (dialog == null ? "none" : dialog.getClass().getSimpleName()
                + (dialog.isShowing() ? " showing" : " closed")));
        // getNextStartedService takes the entry off the queue and gives null when no service was
        // started.
        System.out.println("service started: " + shadowOf(home).getNextStartedService());
        System.out.println("back end received: " + backend.requests);
        System.out.println("devices registered: " + backend.devices);
    }
}
