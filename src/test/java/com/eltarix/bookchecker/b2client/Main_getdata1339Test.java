/*
 * Tests the 1339 download screen: receiving records from an SppDevice reader via the picker, the
 * save dialog's name checks, and the list of files in the Bookchecker folder with its delete,
 * merge and mail buttons. Files get chosen modification times so the newest-first order is known.
 * Clicks are followed by idling the main looper, so posted UI work runs before the assertions.
 * Received or merged records wait in the static Main_getdata1339.mBarcodeArray until they are
 * saved or dropped.
 */
package com.eltarix.bookchecker.b2client;

import static com.eltarix.bookchecker.b2client.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltarix.bookchecker.b2client.SocketService.ContextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stub.SppDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SppDevice.class)
public class Main_getdata1339Test {
    private static final String ADDRESS = "00:11:22:33:44:66";

    /**
     * This folder is separate from the BookcheckerData folder that MainActivity uses.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Bookchecker");
    private Main_getdata1339 activity;

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopLinks();
    }

    private File file(String name, String content, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        // Times 60000 ms apart fix the list order independently of creation order.
        file.setLastModified(modified);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private void start() {
        activity = Robolectric.setupActivity(Main_getdata1339.class);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lvFileList);
    }

    private String rowName(int position) {
        ListView list = list();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvFLName)).getText().toString();
    }

    private void tap(int position) {
        ListView list = list();
        // The row view must already be laid out for getChildAt; the id passed equals the position.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickLatest(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a name into the open save dialog and presses save. */
    private static void saveAs(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDlgSaveFileName)).setText(name);
        dialog.findViewById(R.id.btnDlgSaveFileOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivesTheReadersRecordsAndSavesThem() throws Exception {
        // An older file already exists, so the new save must sort above it as row 0.
        file("old.txt", "1\r\n", 1000000000000L);
        SppDevice.reader1339(ADDRESS, "1339-01", Arrays.asList("EM0000001", "EM0000002", "EM0000003"));
        TestSupport.pair(ADDRESS);
        start();

        click(R.id.btn_get_data);
        TestSupport.pick(activity, "1339-01");
        // The save dialog, the one with the name field, opens once the transfer completes.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.etDlgSaveFileName) != null);
        ProgressDialog progress = null;
        // The last progress dialog with this title is kept; it must have counted all 3 records and
        // be dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && "데이터 수신".equals(shadowOf(dialog).getTitle())) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertFalse(progress.isShowing());

        saveAs("inventory");
        // Each record is followed by CRLF, the last one included.
        assertEquals("EM0000001\r\nEM0000002\r\nEM0000003\r\n", read(new File(dir, "inventory.txt")));
        assertTrue(ShadowToast.showedToast("파일 저장이 완료되었습니다."));
        assertEquals("inventory.txt", rowName(0));
        // The link is closed after a transfer.
        assertFalse(ContextUtil.btService.isConnected());

        Dialog saved = ShadowDialog.getLatestDialog();
        click(R.id.btn_get_data);
        TestSupport.pick(activity, "1339-01");
        // The second save dialog is told apart by identity; its file holds the same three records,
        // not six, so nothing is carried over.
        waitFor(() -> ShadowDialog.getLatestDialog() != saved
                && ShadowDialog.getLatestDialog().findViewById(R.id.etDlgSaveFileName) != null);
        saveAs("again");
        assertEquals("EM0000001\r\nEM0000002\r\nEM0000003\r\n", read(new File(dir, "again.txt")));
    }

    @Test
    public void aTransferCutShortLeavesTheNextOneWhole() throws Exception {
        SppDevice.Remote reader = SppDevice.reader1339(ADDRESS, "1339-01", Arrays.asList("EM0000001", "EM0000002", "EM0000003"));
        // The reader stops after one record; the link-lost toast must appear, and the retry must
        // still yield all three records.
        reader.dropNextTransferAfter(1);
        TestSupport.pair(ADDRESS);
        start();
        click(R.id.btn_get_data);
        TestSupport.pick(activity, "1339-01");
        waitFor(() -> "블루투스 연결이 끊겼습니다.".equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.btn_get_data);
        TestSupport.pick(activity, "1339-01");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etDlgSaveFileName) != null);
        saveAs("whole");
        assertEquals("EM0000001\r\nEM0000002\r\nEM0000003\r\n", read(new File(dir, "whole.txt")));
    }

    @Test
    public void theSaveDialogRefusesEmptyAndExistingNamesAndItsCancelDropsTheRecords() throws Exception {
        file("a.txt", "A1\r\n", 1000000000000L);
        file("b.txt", "B1\r\n", 1000000060000L);
        start();
        tap(0);
        tap(1);
        click(R.id.btn_file_fusion);

        // A name of only spaces counts as empty.
        saveAs("  ");
        assertEquals("파일명을 입력하세요!", ShadowToast.getTextOfLatestToast());
        // a becomes a.txt, which exists, so the save is refused and a.txt stays as it was.
        saveAs("a");
        assertEquals("같은 이름의 파일이 존재합니다!", ShadowToast.getTextOfLatestToast());
        assertEquals("A1\r\n", read(new File(dir, "a.txt")));
        // The slash makes the write fail; the dialog stays open for another name.
        saveAs("12/17");
        assertEquals("파일 저장에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgSaveFileCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel empties the kept records and writes nothing, so only the two source files remain.
        assertTrue(Main_getdata1339.mBarcodeArray.isEmpty());
        assertEquals(2, dir.list().length);
    }

    @Test
    public void listsNewestFirstOrTheEmptyRowAndATapTogglesTheCheck() throws Exception {
        start();
        // With no folder at all, the list shows one message row, and tapping it must not throw.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("저장된 파일이 없습니다.",
                ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.tvEmpty)).getText().toString());
        tap(0);

        dir.mkdirs();
        start();
        // An existing but empty folder also gets the EmptyAdapter.
        assertTrue(list().getAdapter() instanceof EmptyAdapter);

        file("older.txt", "1\r\n", 1000000000000L);
        file("newest.txt", "2\r\n", 1000000120000L);
        file("middle.txt", "3\r\n", 1000000060000L);
        start();
        // Rows follow modification time, newest first, not creation order.
        assertEquals(Arrays.asList("newest.txt", "middle.txt", "older.txt"),
                Arrays.asList(rowName(0), rowName(1), rowName(2)));
        tap(1);
        // A tap checks the row's box and sets Checked on the item; a second tap clears it.
        assertTrue(((CheckBox) list().getChildAt(1).findViewById(R.id.cbFLSelect)).isChecked());
        assertTrue(((FileListItem) list().getAdapter().getItem(1)).Checked);
        tap(1);
        assertFalse(((FileListItem) list().getAdapter().getItem(1)).Checked);
    }

    @Test
    public void aRecyclerRowShowsItsDateAndItsTickChecksTheFile() {
        FileListItem item = new FileListItem();
        item.Date = "2026.12.17";
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        RecyclerViewAdapter1399 adapter = new RecyclerViewAdapter1399(inflater, RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(item)));
        View row = inflater.inflate(R.layout.adapter_filst_list_view, null);
        // VH2 is an inner class, so it is built through the adapter instance.
        adapter.onBindViewHolder(adapter.new VH2(row), 0);
        assertEquals("2026.12.17", ((TextView) row.findViewById(R.id.tvFLDate)).getText().toString());
        row.findViewById(R.id.cbFLSelect).performClick();
        assertTrue(item.Checked);
    }

    @Test
    public void deletesTheCheckedFilesAfterAskingAndToastsWhenNoneIsChecked() throws Exception {
        file("keep.txt", "1\r\n", 1000000000000L);
        File gone = file("gone.txt", "2\r\n", 1000000060000L);
        start();

        click(R.id.btnFileDelete);
        // The confirm prompt appears even with nothing checked; the no-selection toast comes only
        // after confirming.
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals("선택한 파일이 없습니다", ShadowToast.getTextOfLatestToast());

        // Row 0 is gone.txt, the newer file.
        tap(0);
        click(R.id.btnFileDelete);
        // Nothing is deleted before the prompt is confirmed.
        assertEquals(2, dir.list().length);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertFalse(gone.exists());
        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(dir.list()));
        assertEquals("keep.txt", rowName(0));
    }

    @Test
    public void mergesTwoOrMoreCheckedFilesAndAlertsForFewer() throws Exception {
        file("a.txt", "A1\r\nA2\r\n", 1000000000000L);
        file("b.txt", "B1\r\n", 1000000060000L);
        start();

        // One checked file is too few, so the alert shows instead of the save dialog.
        tap(0);
        click(R.id.btn_file_fusion);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("2개 이상의 파일을 선택해주세요", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        tap(1);
        click(R.id.btn_file_fusion);
        saveAs("merged");
        // Row 0 is b.txt, the newer file, and row 1 is a.txt, so the merge writes in row order:
        // B1, then A1 and A2.
        assertEquals("B1\r\nA1\r\nA2\r\n", read(new File(dir, "merged.txt")));
        // A save leaves the records null, while a cancel leaves an empty list.
        assertNull(Main_getdata1339.mBarcodeArray);
    }

    @Test
    public void mailsTheCheckedFilesAsContentUris() throws Exception {
        file("a.txt", "A1\r\n", 1000000000000L);
        file("b.txt", "B1\r\n", 1000000060000L);
        file("c.txt", "C1\r\n", 1000000120000L);
        start();
        tap(0);
        // Rows 0 and 2 are c.txt and a.txt, in that order in the stream list.
        tap(2);
        click(R.id.btn_send_mail);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            // The authority is the package name, so the files go out as content URIs rather than
            // file paths.
            assertEquals(activity.getPackageName(), uri.getAuthority());
        }
        assertTrue(uris.get(0).getPath().endsWith("/c.txt"));
        assertTrue(uris.get(1).getPath().endsWith("/a.txt"));
    }
}
