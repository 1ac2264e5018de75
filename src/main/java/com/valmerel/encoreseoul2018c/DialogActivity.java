/*
 * Dialog-style activity that reports a button choice to its caller through the Messenger in the
 * "messenger" extra. Cancel sends what = 1 and any other button sends what = 2, then the activity
 * finishes. onDestroy then sends a further message with what = 0, so after a button press the
 * caller gets the choice followed by 0. The back key is swallowed, so the dialog cannot be
 * dismissed that way.
 */
package com.valmerel.encoreseoul2018c;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class DialogActivity extends Activity {

    private Messenger mMessenger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_dialog);

        mMessenger = getIntent().getParcelableExtra("messenger");

        Button cancel = (Button) findViewById(R.id.cancel);
        Button submit = (Button) findViewById(R.id.submit);

        cancel.setOnClickListener(new SubmitOnClickListener());
        submit.setOnClickListener(new SubmitOnClickListener());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A freshly obtained Message has what = 0; it is sent on every destroy, including right
        // after a button press.
        Message msg = Message.obtain();

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consuming back makes the two buttons the only in-app way to close the dialog.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class SubmitOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Message msg = Message.obtain();

            // Any view other than cancel, in practice the submit button, is reported as 2.
            if (v.getId() == R.id.cancel)
                msg.what = 1;
            else
                msg.what = 2;

            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Finishing leads to onDestroy, which sends the trailing what = 0 message.
            finish();
        }
    }
}
