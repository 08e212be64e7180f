/*
 * Checks which activity each image or button on the selection screens starts, through the Intents
 * Robolectric records. It also checks that back on the first screen asks first, and that the
 * negative button finishes the activity and kills the process.
 */
package com.eltarix.bookchecker.b2client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static String next(Activity activity) {
        // getNextStartedActivity takes the oldest recorded start off the queue, so successive
        // calls follow click order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void imagesOpenTheirScreensAndBackAsksBeforeEnding() {
        Select_Activity activity = Robolectric.setupActivity(Select_Activity.class);

        activity.findViewById(R.id.enter_b2).performClick();
        assertEquals(B2_Btn_Select_Activity.class.getName(), next(activity));
        activity.findViewById(R.id.enter_1339b).performClick();
        assertEquals(Main_getdata1339.class.getName(), next(activity));

        // The negative button is the one that exits; after the looper idles, the activity is
        // finishing and the process has been killed.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void b2SelectImagesOpenMainActivityAndTheDownloadScreen() {
        B2_Btn_Select_Activity activity = Robolectric.setupActivity(B2_Btn_Select_Activity.class);
        // enter_B2 here differs in case from Select_Activity's enter_b2 and leads to MainActivity.
        activity.findViewById(R.id.enter_B2).performClick();
        assertEquals(MainActivity.class.getName(), next(activity));
        activity.findViewById(R.id.enter_download).performClick();
        assertEquals(Main_getdata1339.class.getName(), next(activity));
    }

    @Test
    public void main1339ButtonOpensTheDownloadScreen() {
        Main_1339 activity = Robolectric.setupActivity(Main_1339.class);
        // The 1339 screen's only checked button leads to the same download screen as the selection
        // images.
        activity.findViewById(R.id.btn_1339GetData).performClick();
        assertEquals(Main_getdata1339.class.getName(), next(activity));
    }
}
