/*
 * Result screen for a drawing, with the message taken from the "msg" extra. The string extra
 * "isWinner" picks one of two looks. The winning look has a blue image background, the win image
 * and a transparent button that asks for confirmation before closing. The losing look has a red
 * background, the lose image and a white close button that finishes at once.
 */
package com.valmerel.encoreseoul2018c;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Act_drawing extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_drawing);
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        String isWinner = getIntent().getStringExtra("isWinner");
        ImageView iv_isWinner = (ImageView)findViewById(R.id.iv_isWinner);
        Button bt_close = (Button)findViewById(R.id.bt_close);
        TextView tv_msg = (TextView)findViewById(R.id.tv_msg);

        tv_msg.setText(getIntent().getStringExtra("msg"));

        // Only the exact lowercase string "true" chooses the winning look; any other value, such
        // as "TRUE" or "1", shows the losing look.
        if(isWinner.equals("true")){
            iv_isWinner.setBackgroundColor(Color.parseColor("#0000ff"));
            iv_isWinner.setImageResource(R.mipmap.win);
            bt_close.setBackgroundColor(Color.TRANSPARENT);
            bt_close.setText("당첨자 확인");
            bt_close.setTextColor(Color.WHITE);
            bt_close.setOnClickListener(v -> {
                // Confirming dismisses the dialog and finishes; cancelling only dismisses it and
                // leaves the result on screen.
                new AlertDialog.Builder(this).setMessage(getString(R.string.msg_drawing))
                        .setPositiveButton("확인", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .setNegativeButton("취소", (dialog, which) -> {
                            dialog.dismiss();
                        }).show();

            });

        }else{
            iv_isWinner.setBackgroundColor(Color.parseColor("#ff0000"));
            iv_isWinner.setImageResource(R.mipmap.lose);
            bt_close.setBackgroundColor(Color.WHITE);
            bt_close.setTextColor(Color.BLACK);
            bt_close.setText("닫기");
            bt_close.setOnClickListener(v -> {
                // The losing button closes the screen directly, with no confirmation.
                finish();
            });
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both extras so the intent does not carry the old result if it is reused.
        getIntent().removeExtra("msg");
        getIntent().removeExtra("isWinner");
    }
}
