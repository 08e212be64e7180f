/*
 * Portrait-only menu screen with two image buttons: one opens MainActivity and the other opens
 * Main_getdata1339. onCreate sets the layout before move() looks up the buttons, since
 * findViewById finds nothing until the content view is set.
 */
package com.eltarix.bookchecker.b2client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class B2_Btn_Select_Activity extends AppCompatActivity {

    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_b2__btn__select_);
        // Stored before move() runs so the click listeners have a context for building their
        // intents.
        mContext = this;
        move();

    }

    public void move() {
        ImageView B2btn = findViewById(R.id.enter_B2);
        ImageView Downloadbtn = findViewById(R.id.enter_download);

        B2btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent b2client = new Intent(mContext,MainActivity.class);
                startActivity(b2client);
            }
        });

        Downloadbtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent download = new Intent(mContext,Main_getdata1339.class);
                startActivity(download);
            }
        });
    }
}
