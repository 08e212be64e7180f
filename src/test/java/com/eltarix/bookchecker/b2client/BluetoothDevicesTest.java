/*
 * Opens the picker from the 1339 download screen with two paired SppDevice readers and checks that
 * the picked one becomes ContextUtil.btService's connection. It then checks that ACL broadcasts
 * store the connected address or drop the link. Setup resets app state and registers both readers
 * before pairing them; teardown stops links so each test starts unconnected.
 */
package com.eltarix.bookchecker.b2client;

import static com.eltarix.bookchecker.b2client.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eltarix.bookchecker.b2client.SocketService.ContextUtil;
import com.eltarix.bookchecker.b2client.SocketService.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import stub.SppDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SppDevice.class)
public class BluetoothDevicesTest {
    private static final String FIRST = "00:11:22:33:44:01";
    private static final String SECOND = "00:11:22:33:44:02";

    @Before
    public void setUp() {
        TestSupport.freshApp();
        SppDevice.reader1339(FIRST, "1339-A", Collections.<String>emptyList());
        SppDevice.reader1339(SECOND, "1339-B", Collections.<String>emptyList());
        // Both addresses are paired, so the picker must list exactly two rows.
        TestSupport.pair(FIRST, SECOND);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopLinks();
    }

    @Test
    public void thePickedDeviceIsConnectedAndAclBroadcastsKeepOrStopIt() throws Exception {
        Main_getdata1339 screen = Robolectric.setupActivity(Main_getdata1339.class);
        screen.findViewById(R.id.btn_get_data).performClick();
        // pick taps the row named 1339-B, so the connection below must be to SECOND.
        BluetoothDevices picker = TestSupport.pick(screen, "1339-B");
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.rvBluetoothDevices);
        assertEquals(2, list.getChildCount());
        // The row's name view shows this fixed label whatever the device's name.
        assertEquals("북체커 B2", ((TextView) list.getChildAt(0).findViewById(R.id.tv_scan_prd_name)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The connection is made off the test thread, so waitFor polls until it is up.
        waitFor(() -> ContextUtil.btService.isConnected());
        assertEquals(SECOND, ContextUtil.btService.getAddress());
        assertEquals("1339-B", ContextUtil.btService.getBTName());

        // This broadcast carries no device extra, so the stored address has to come from the
        // current connection, SECOND.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        waitFor(() -> SECOND.equals(PreferenceUtil.lastConnectedDeviceAddress()));
        // A disconnect broadcast must end the service's connection.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        waitFor(() -> !ContextUtil.btService.isConnected());
    }
}
