/*
 * Shared steps for the app's Robolectric tests. freshApp puts back the static state of
 * ContextUtil, BasePreferenceUtil and the SppDevice registry, grants permissions and points the PC
 * address at loopback. stopLinks ends the Bluetooth and TCP services a test opened and drains
 * their last messages. waitFor polls the main looper while the app's threads work. pair and pick
 * prepare bonded devices and drive the BluetoothDevices picker so that the chosen device reaches
 * the screen that asked for it.
 */
package com.eltarix.bookchecker.b2client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eltarix.bookchecker.b2client.SocketService.BasePreferenceUtil;
import com.eltarix.bookchecker.b2client.SocketService.ContextUtil;
import com.eltarix.bookchecker.b2client.SocketService.TCPIPSocketService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import stub.SppDevice;

/** What the tests share: a fresh process state, waiting on the app's threads, the device picker. */
final class TestSupport {

    private TestSupport() {
    }

    /** Resets the statics a new process would start with, grants the permissions, turns Bluetooth on. */
    static void freshApp() {
        // These statics are set back by hand so that a link, a match flag or barcodes from an
        // earlier test in the same class loader do not carry over.
        ContextUtil.CONTEXT = null;
        ContextUtil.btService = null;
        ContextUtil.mSocketService = null;
        ContextUtil.isPCMatched = false;
        ContextUtil.mBarcodeTotal = 0;
        ContextUtil.mBarcodeData = new ArrayList<>();
        // _preference is private, so it is nulled through reflection.
        ReflectionHelpers.setStaticField(BasePreferenceUtil.class, "_preference", null);
        SppDevice.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // commit() writes at once, so the loopback PC address under TCPIPSocketService.PC_ADDRESS
        // is stored before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TCPIPSocketService.PC_ADDRESS, "127.0.0.1").commit();
    }

    /** Ends the links a test left open, and lets their last messages arrive before the next test. */
    static void stopLinks() throws InterruptedException {
        // Each service exists only if the test opened that link, hence the null checks.
        if (ContextUtil.btService != null) {
            ContextUtil.btService.Stop();
        }
        if (ContextUtil.mSocketService != null) {
            ContextUtil.mSocketService.disConnect();
        }
        // The 100 ms pause lets the app's threads post their closing messages, and idle() then
        // runs them so they do not land in the next test.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's threads go on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 1000 rounds of idle plus 10 ms, about ten seconds. The final
        // assert checks once more and fails with "timed out".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Replaces the adapter's bonded set with one device per address. Repeated addresses collapse
     * in the set, and a call with no addresses leaves none bonded.
     */
    static void pair(String... addresses) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>();
        for (String address : addresses) {
            devices.add(adapter.getRemoteDevice(address));
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** Opens the picker that the screen asked for, taps the named device and hands the result back. */
    static BluetoothDevices pick(Activity screen, String name) {
        // Must follow the screen's request for the picker. The request's intent both builds the
        // picker and labels the result sent back.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        BluetoothDevices picker = Robolectric.buildActivity(BluetoothDevices.class, asked.intent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.rvBluetoothDevices);
        // Only rows laid out as children are searched. Every row whose name matches is clicked,
        // and with no match the picker's result stays unset.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.tv_scan_bt_name);
            if (name.equals(shown.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        // Hands the picker's result code and intent to the screen's onActivityResult, as the
        // system would once the picker finished.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        return picker;
    }
}
