/*
 * A DialogFragment that shows the sponsor layout and closes itself from its close button.
 * newInstance just returns a fresh fragment, with no arguments passed.
 */
package com.valmerel.encoreseoul2018c;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The sponsor popup that the home shows on start.
 */
public class DialogAdActivity extends DialogFragment {

    public static DialogAdActivity newInstance() {
        return new DialogAdActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ad, container, false);
        // Dismissing through the fragment, rather than the dialog, also removes the fragment from
        // its manager.
        view.findViewById(R.id.bt_close).setOnClickListener(v -> dismiss());
        return view;
    }
}
