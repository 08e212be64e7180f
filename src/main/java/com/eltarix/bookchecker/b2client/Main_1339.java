/*
 * Portrait-only screen whose single image button opens Main_getdata1339.
 */
package com.eltarix.bookchecker.b2client;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

public class Main_1339 extends AppCompatActivity {
    ImageButton data1339btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main_1339);


        // Looked up only after setContentView, since before that the view would not be found. The
        // intent is built from the application context rather than from the activity.
        data1339btn = findViewById(R.id.btn_1339GetData);
        data1339btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextIntent = new Intent(getApplicationContext(),Main_getdata1339.class);
                startActivity(nextIntent);
            }
        });

       }
    }
