/*
 * Tests the B2 main screen against the SppDevice shadow and a PcProgram listening on port 7979.
 * Most tests start the activity and wait for a session file whose path lastinfo.txt records.
 * Helpers then connect a B2 through the picker, scan on it, and match with the PC by feeding back
 * a fake QR scan result. Assertions read the static state in ContextUtil and PreferenceUtil, the
 * session file, view text and icons, and what PcProgram received. Teardown stops the links before
 * closing the PC program.
 */
package com.eltarix.bookchecker.b2client;

import static com.eltarix.bookchecker.b2client.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltarix.bookchecker.b2client.FileUtil.FileUtil;
import com.eltarix.bookchecker.b2client.SocketService.ContextUtil;
import com.eltarix.bookchecker.b2client.SocketService.PreferenceUtil;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.PcProgram;
import stub.SppDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SppDevice.class)
public class MainActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private PcProgram pc;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        // Each test gets its own PC program on the fixed port, closed again in tearDown.
        pc = new PcProgram(7979);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopLinks();
        pc.close();
    }

    private MainActivity start() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The session file appears after setupActivity returns, so start waits for it before any
        // test writes to or reads it.
        waitFor(() -> sessionFile() != null && sessionFile().exists());
        return activity;
    }

    private static File lastInfo() {
        return new File(Environment.getExternalStorageDirectory(), "BookcheckerData/lastinfo.txt");
    }

    private static File sessionFile() {
        // lastinfo.txt holds the current session file's path; with no lastinfo, or no path in it,
        // this returns null.
        String path = lastInfo().exists() ? FileUtil.getLastinfo(lastInfo().getPath()) : null;
        return path != null ? new File(path) : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shownIcon(int id) {
        // getCreatedFromResId maps the shown drawable back to its resource id, so icons compare
        // against R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean warningShown() {
        return activity.findViewById(R.id.tv_warning_data).getVisibility() == View.VISIBLE;
    }

    /** Connects the B2 stand-in through the picker and waits for the PC link it opens. */
    private SppDevice.Remote connectB2(String name, int storedCount) throws Exception {
        // The device is registered and paired before the picker opens, so pick can find its row by
        // name.
        SppDevice.Remote b2 = SppDevice.b2(ADDRESS, name, storedCount);
        TestSupport.pair(ADDRESS);
        activity.findViewById(R.id.on_OffB2).performClick();
        TestSupport.pick(activity, name);
        // The handshake must finish and the PC side must report the device name before a test
        // scans.
        waitFor(b2::handshakeDone);
        waitFor(() -> pc.deviceNames.contains(name));
        return b2;
    }

    /** Starts, connects a B2 and scans two barcodes on it before any PC is matched. */
    private SppDevice.Remote scanTwoWhileUnmatched() throws Exception {
        start();
        SppDevice.Remote b2 = connectB2("B2-0001", 0);
        b2.scan("9788937460470");
        b2.scan("9788932917245");
        // While no PC is matched, scans collect in ContextUtil.mBarcodeData; the wait ensures both
        // arrived.
        waitFor(() -> ContextUtil.mBarcodeData.size() == 2);
        return b2;
    }

    /** The app's own AlertDialogs shown so far, oldest first. */
    private static List<AlertDialog> alerts() {
        List<AlertDialog> alerts = new ArrayList<>();
        // ShadowDialog lists every dialog shown, so only AlertDialogs are kept to make indexes
        // match the app's prompts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                alerts.add((AlertDialog) dialog);
            }
        }
        return alerts;
    }

    private static void clickLatestAlert(int which) {
        List<AlertDialog> alerts = alerts();
        // Throws when no alert was shown, because the index is then -1.
        alerts.get(alerts.size() - 1).getButton(which).performClick();
    }

    /** The PC button opens the QR dialog; its scan button starts the scanner app, whose result carries the key. */
    private void matchWith(String key) throws Exception {
        activity.findViewById(R.id.on_OffPC).performClick();
        // The QR dialog is not shown at once, so the helper waits before reaching its scan button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dqi_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // receiveResult routes the SCAN_RESULT extra through onActivityResult with the recorded
        // request code, so the key arrives as if it had been scanned.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", key));
    }

    @Test
    public void firstStartMakesTheSessionFileAndALaterStartReloadsIt() throws Exception {
        start();
        File session = sessionFile();
        // The name is b2data followed by 14 digits and .txt.
        assertTrue(session.getName().matches("b2data\\d{14}\\.txt"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "BookcheckerData"), session.getParentFile());
        assertFalse(warningShown());

        FileUtil.fileAppend(session.getPath(), "9788937460470");
        FileUtil.fileAppend(session.getPath(), "9788932917245");
        // freshApp clears in-memory state while files on external storage stay, so this start must
        // find lastinfo and reload the two lines.
        TestSupport.freshApp();
        start();
        assertEquals(session, sessionFile());
        assertEquals(Arrays.asList("9788937460470", "9788932917245"), ContextUtil.mBarcodeData);
        assertTrue(warningShown());
        // Reloaded barcodes raise the warning but add nothing to the total.
        assertEquals("0 건", text(R.id.tv_total_barcode));
    }

    @Test
    public void anEmptyLastinfoStartsANewSessionFile() throws Exception {
        // An existing but empty lastinfo holds no path and must lead to a new session file, as if
        // none existed.
        lastInfo().getParentFile().mkdirs();
        lastInfo().createNewFile();
        start();
        assertTrue(sessionFile().getName().matches("b2data\\d{14}\\.txt"));
    }

    @Test
    public void storageGrantedAtThePromptMakesTheSessionFile() throws Exception {
        // With storage denied, the activity asks at startup and can make the session file only
        // after the grant.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is not delivered automatically, so the test calls the callback with the
        // recorded request code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> sessionFile() != null && sessionFile().exists());
    }

    @Test
    public void connectingAB2ShowsItOnlineAndOpensThePcLink() throws Exception {
        start();
        connectB2("B2-0001", 0);
        assertEquals("B2-0001", text(R.id.tvCurrentBookChecker));
        assertEquals(R.drawable.icon_status_b2_online, shownIcon(R.id.connect_scanner));
        assertTrue(ContextUtil.mSocketService.isConnected());
    }

    @Test
    public void aB2ThatCannotBeReachedShowsTheFailure() throws Exception {
        start();
        SppDevice.b2(ADDRESS, "B2-0001", 0);
        TestSupport.pair(ADDRESS);
        activity.findViewById(R.id.on_OffB2).performClick();
        // The adapter is switched off after the picker opens, so the connection attempt fails and
        // must surface as this alert message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TestSupport.pick(activity, "B2-0001");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "북체커를 찾지 못했습니다."
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void aDeviceThatAnswersWithTheConnectionAcceptStillSendsItsScans() throws Exception {
        start();
        // reader1339 answers the handshake with the connection-accept reply; the app must still
        // take this device's scans.
        SppDevice.Remote device = SppDevice.reader1339(ADDRESS, "B2-0001", Collections.<String>emptyList());
        TestSupport.pair(ADDRESS);
        activity.findViewById(R.id.on_OffB2).performClick();
        TestSupport.pick(activity, "B2-0001");
        waitFor(device::handshakeDone);
        device.scan("9788937460470");
        waitFor(() -> ContextUtil.mBarcodeData.size() == 1);
    }

    @Test
    public void aBarcodeThatArrivesInPiecesIsKeptWhole() throws Exception {
        start();
        SppDevice.Remote b2 = connectB2("B2-0001", 0);
        // 978 + 8937 + 460470\r + \n join into 9788937460470; the CR LF ends it and is dropped, so
        // one entry is stored, not four.
        b2.scanInPieces("978", "8937", "460470\r", "\n");
        waitFor(() -> ContextUtil.mBarcodeData.size() == 1);
        assertEquals(Arrays.asList("9788937460470"), FileUtil.fileRead(sessionFile().getPath()));
    }

    @Test
    public void scansWhileUnmatchedAreKeptInTheSessionFile() throws Exception {
        scanTwoWhileUnmatched();
        assertEquals(Arrays.asList("9788937460470", "9788932917245"), FileUtil.fileRead(sessionFile().getPath()));
        assertTrue(warningShown());
        assertEquals("2 건", text(R.id.tv_total_barcode));
        // Nothing reaches the PC before a match.
        assertTrue(pc.barcodes.isEmpty());
    }

    @Test
    public void storedCountOfAFirstAndOfTheSameDevice() throws Exception {
        start();
        // The device reports 1234 stored records; after a disconnect the total resets to 0 건, and
        // reconnecting the same name shows 1234 grouped as 1,234 건.
        connectB2("B2-0001", 1234);
        waitFor(() -> "B2-0001".equals(text(R.id.tvLastBookChecker)));
        assertEquals("B2-0001", PreferenceUtil.lastConnectedDeviceName());
        activity.findViewById(R.id.on_OffB2).performClick();
        // Confirms the disconnect prompt that the B2 button raises while connected.
        clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "연결하기".equals(text(R.id.on_OffB2)) && "0 건".equals(text(R.id.tv_total_barcode)));

        activity.findViewById(R.id.on_OffB2).performClick();
        TestSupport.pick(activity, "B2-0001");
        waitFor(() -> "1,234 건".equals(text(R.id.tv_total_barcode)));
    }

    @Test
    public void anotherDeviceAsksAndContinueTakesItsNameCountAndClearsKeptData() throws Exception {
        PreferenceUtil.instance(RuntimeEnvironment.getApplication());
        // A different stored last name makes the new device raise the change prompt.
        PreferenceUtil.putLastConnectedDeviceName("B2-OLD");
        start();
        FileUtil.fileAppend(sessionFile().getPath(), "9788937460470");
        ContextUtil.mBarcodeData.add("9788937460470");
        connectB2("B2-0002", 7);
        // Kept data plus a changed device raise two alerts; confirming both takes the new name and
        // count 7 and clears the kept barcodes in memory and in the file.
        waitFor(() -> alerts().size() == 2);
        List<AlertDialog> dialogs = alerts();

        dialogs.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogs.get(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "7 건".equals(text(R.id.tv_total_barcode)));
        assertEquals("B2-0002", text(R.id.tvLastBookChecker));
        assertEquals("B2-0002", PreferenceUtil.lastConnectedDeviceName());
        assertTrue(ContextUtil.mBarcodeData.isEmpty());
        assertEquals(Collections.emptyList(), FileUtil.fileRead(sessionFile().getPath()));
        assertFalse(warningShown());
    }

    @Test
    public void anotherDeviceCancelStopsTheLink() throws Exception {
        PreferenceUtil.instance(RuntimeEnvironment.getApplication());
        PreferenceUtil.putLastConnectedDeviceName("B2-OLD");
        start();
        // With no kept data only the device-change alert appears.
        connectB2("B2-0002", 0);
        waitFor(() -> alerts().size() == 1);
        // Cancel drops the link and leaves the stored name B2-OLD.
        clickLatestAlert(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> !ContextUtil.btService.isConnected());
        assertEquals("B2-OLD", PreferenceUtil.lastConnectedDeviceName());
    }

    @Test
    public void matchingWithThePcSendsTheKeptBarcodesThenEachScan() throws Exception {
        SppDevice.Remote b2 = scanTwoWhileUnmatched();

        // On a match the two kept barcodes go out first, each with the device name, and the
        // session file is emptied.
        matchWith(pc.key);
        waitFor(() -> pc.barcodes.size() == 2);
        assertEquals(Arrays.asList("9788937460470", "9788932917245"), pc.barcodes);
        assertEquals(Arrays.asList("B2-0001", "B2-0001"), pc.deviceNames);
        assertTrue(ContextUtil.isPCMatched);
        assertEquals(Collections.emptyList(), FileUtil.fileRead(sessionFile().getPath()));
        assertEquals(R.drawable.icon_status_pc_online, shownIcon(R.id.btn_connect_pc));

        // After a match a scan goes straight to the PC rather than into mBarcodeData; the total is
        // 2 kept plus 1 new, 3 건.
        b2.scan("9791190090018");
        waitFor(() -> pc.barcodes.size() == 3);
        assertEquals("9791190090018", pc.barcodes.get(2));
        assertTrue(ContextUtil.mBarcodeData.isEmpty());
        assertEquals("3 건", text(R.id.tv_total_barcode));
    }

    @Test
    public void aWrongKeyShowsTheFailure() throws Exception {
        start();
        connectB2("B2-0001", 0);
        // A key that is not PcProgram's only toasts and leaves isPCMatched false.
        matchWith("not the key");
        waitFor(() -> "PC와의 연결이 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ContextUtil.isPCMatched);
    }

    @Test
    public void disconnectingThePcAndThenTheB2() throws Exception {
        start();
        SppDevice.Remote b2 = connectB2("B2-0001", 0);
        matchWith(pc.key);
        waitFor(() -> ContextUtil.isPCMatched);
        b2.scan("9788937460470");
        waitFor(() -> "1 건".equals(text(R.id.tv_total_barcode)));

        activity.findViewById(R.id.on_OffPC).performClick();
        // Confirms the PC disconnect prompt; the PC icon must go offline while the B2 stays
        // connected.
        clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "PC와 연결이 끊겼습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ContextUtil.isPCMatched);
        assertEquals(R.drawable.icon_status_pc_offline, shownIcon(R.id.btn_connect_pc));

        activity.findViewById(R.id.on_OffB2).performClick();
        clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "0 건".equals(text(R.id.tv_total_barcode)));
        // The B2 link is down at once, while the PC socket may close later, so only that one is
        // polled.
        assertFalse(ContextUtil.btService.isConnected());
        assertEquals(R.drawable.icon_status_b2_offline, shownIcon(R.id.connect_scanner));
        waitFor(() -> !ContextUtil.mSocketService.isConnected());
    }

    @Test
    public void thePcsKeepAliveIsAnsweredAndItsLostConnectionUnmatches() throws Exception {
        start();
        connectB2("B2-0001", 0);
        matchWith(pc.key);
        waitFor(() -> ContextUtil.isPCMatched);

        // The PC's keep-alive 0x07 must be answered with 0x08.
        pc.send(0x07, "");
        waitFor(() -> pc.protocols.contains(0x08));
        // Both messages arrive in one write, so one read must handle each: 0x07 still gets a
        // second 0x08, and 0x11 unmatches.
        pc.sendTogether(0x07, 0x11);
        waitFor(() -> "PC와 연결이 끊겼습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ContextUtil.isPCMatched);
        waitFor(() -> Collections.frequency(pc.protocols, 0x08) == 2);
    }

    @Test
    public void backWhileConnectedAsksBeforeLeaving() throws Exception {
        start();
        connectB2("B2-0001", 0);
        // While connected, back shows a framework AlertDialog instead of finishing; its negative
        // button leaves and drops the link.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> activity.isFinishing());
        assertFalse(ContextUtil.btService.isConnected());
    }
}
