/*
 * Builds one row per bonded device of the default adapter and shows them in a vertical
 * RecyclerView. A tap stores the address through PreferenceUtil as the last requested device,
 * returns it in the result Intent and finishes. The address is both saved and returned, so code
 * that reads either gets the same pick.
 */
package com.eltarix.bookchecker.b2client;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.eltarix.bookchecker.b2client.SocketService.PreferenceUtil;

import java.util.ArrayList;

/**
 * Device picker: lists the paired Bluetooth devices and returns the picked one's address under
 * SCAN_EXTRA_DEVICE_ADDRESS. Back leaves the result at RESULT_CANCELED.
 */
public class BluetoothDevices extends AppCompatActivity {

    public static final String SCAN_EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_bluetooth_devices);

        ArrayList<ItemBluetoothDevices> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth; the list then stays empty
        // and nothing can be picked.
        if (adapter != null) {
            // Only bonded devices are listed and no discovery runs, so a device must be paired
            // beforehand to appear.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                ItemBluetoothDevices item = new ItemBluetoothDevices();
                // getName can return null when the remote name is unknown, so btName may be null
                // while MACAddr is always set.
                item.btName = device.getName();
                item.MACAddr = device.getAddress();
                devices.add(item);
            }
        }

        RecyclerViewAdapter listAdapter = new RecyclerViewAdapter(this, devices);
        listAdapter.setOnItemSelectedListener(new RecyclerViewAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ItemBluetoothDevices item) {
                // The 1339 screen sets no ContextUtil.CONTEXT, so the preferences get a context here.
                PreferenceUtil.instance(getApplicationContext());
                // Saved before finishing, so the preference already holds this address when the
                // caller's result arrives.
                PreferenceUtil.putLastRequestDeviceAddress(item.MACAddr);
                Intent intent = new Intent();
                intent.putExtra(SCAN_EXTRA_DEVICE_ADDRESS, item.MACAddr);
                setResult(Activity.RESULT_OK, intent);
                // finish hands the Intent set above to the caller's onActivityResult.
                finish();
            }
        });

        RecyclerView list = findViewById(R.id.rvBluetoothDevices);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(listAdapter);
    }
}
