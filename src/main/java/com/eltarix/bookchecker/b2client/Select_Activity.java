/*
 * Entry screen with two image buttons, one starting B2_Btn_Select_Activity and the other
 * Main_getdata1339. While it exists it keeps an appNetwork receiver registered for
 * connectivity-change broadcasts, added in onCreate and removed in onDestroy. On API 23 and up,
 * creation asks at runtime for a fixed set of storage, network, location and Bluetooth permissions
 * if any of them is not yet granted. Pressing back opens a confirmation dialog whose exit choice
 * finishes the activity and kills the process.
 */
package com.eltarix.bookchecker.b2client;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.eltarix.bookchecker.b2client.SocketService.appNetwork;

public class Select_Activity extends AppCompatActivity {

    ImageView go_b2, go_1339b;
    private Context mContext;
    /**
     * Request code that identifies this permission request in the runtime-permission result.
     */
    private int PERMISSION_ALL = 1;
    private appNetwork receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This action string is the platform's connectivity-change broadcast.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

        receiver = new appNetwork();
        // The same instance must be the one passed to unregisterReceiver in onDestroy, so it is
        // kept in a field.
        registerReceiver(receiver, intentFilter);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_select_);

        mContext = this;

        // The permission request is asynchronous, so the buttons below are wired up whatever the
        // user answers.
        check();

        go_b2 = findViewById(R.id.enter_b2);
        go_1339b = findViewById(R.id.enter_1339b);

        go_b2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), B2_Btn_Select_Activity.class);

                startActivity(intent);
            }
        });


        go_1339b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), Main_getdata1339.class);

                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle("북체커 매니저");
        alertDlg.setCancelable(false);
        alertDlg.setMessage("북체커 매니저를 종료하시겠습니까?");
        // The positive button carries the "stay" answer and only dismisses the dialog; exiting is
        // on the negative button.
        alertDlg.setPositiveButton("아니오", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Cancle 이벤트
            }
        });
        alertDlg.setNegativeButton("예", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //OK 이벤트
                Select_Activity.this.finish();
                // Killing its own process after finish ends every activity and service running in
                // this app's process, not just this screen.
                Process.killProcess(Process.myPid());
            }
        });
        alertDlg.show();
    }

    public void check(){
        // Runtime permission requests exist only from API 23; below that, manifest permissions are
        // granted at install.
        if (Build.VERSION.SDK_INT >= 23) {

            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            }
        }
    }

    /**
     * Returns false at the first permission not granted, and true when all are granted or when
     * context or permissions is null. For example, if only BLUETOOTH is missing, the loop stops
     * there and returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
