/*
 * Robolectric tests for the PhotoOfTheWeek screen, run against a local PhotoHost started before
 * and stopped after each test. openList builds the activity and waits for four gallery rows, then
 * tests check the rows, the locked-photo prompt, downloading and opening a large photo, reuse of
 * stored files on a second visit, and the offline alert. LoadingImageUtils.fileNameList is cleared
 * before each test because its contents outlive a single activity.
 */
package com.example.pranavi.faceswap_0710;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import photohost.PhotoHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoOfTheWeekTest {

    /**
     * Its requestedPaths list lets a test count how many requests the screen made.
     */
    PhotoHost photoHost;
    /**
     * Kept in a field so a test can later drive the same activity through pause, stop and destroy.
     */
    ActivityController<PhotoOfTheWeek> controller;

    @Before
    public void startPhotoHost() throws Exception {
        // A new process on a phone: no names of stored files yet.
        LoadingImageUtils.fileNameList.clear();
        // Serves the files under stubs/photohost; it must be running before any activity is built.
        photoHost = new PhotoHost(new File("stubs/photohost")).start();
    }

    @After
    public void stopPhotoHost() {
        photoHost.stop();
    }

    private PhotoOfTheWeek openList() throws Exception {
        controller = Robolectric.buildActivity(PhotoOfTheWeek.class).setup();
        final PhotoOfTheWeek activity = controller.get();
        // Waits through TestSupport.idleUntil until all four rows are in the gallery, so callers
        // never see a half-filled list.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                LinearLayout gallery = (LinearLayout) activity.findViewById(R.id.photoOfWeekGallery);
                return gallery.getChildCount() == 4;
            }
        });
        return activity;
    }

    private static ImageView thumbnail(PhotoOfTheWeek activity, int row) {
        return activity.imageViews.get(row);
    }

    @Test
    public void listShowsEachPhotoWithTheFirstTwoOpenAndTheRestLocked() throws Exception {
        PhotoOfTheWeek activity = openList();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog was created while loading and must be hidden once the rows are in.
        assertFalse(progress.isShowing());

        RelativeLayout row = (RelativeLayout) ((LinearLayout) activity.findViewById(R.id.photoOfWeekGallery)).getChildAt(0);
        // A row holds four children; indices 0, 1 and 3 are checked as date, title and
        // description.
        assertEquals(4, row.getChildCount());
        assertEquals("Dec 14, 2026", ((TextView) row.getChildAt(0)).getText().toString());
        TextView title = (TextView) row.getChildAt(1);
        assertEquals("Red carpet", title.getText().toString());
        // The title row has room for its line.
        assertTrue(title.getHeight() - title.getTotalPaddingTop() - title.getTotalPaddingBottom() >= title.getLineHeight());
        assertEquals("A star arrives at the premiere.", ((TextView) row.getChildAt(3)).getText().toString());
        // Row 1 is open while rows 2 and 3 are locked.
        assertFalse(activity.photoOfTheWeekJsonObjectList.get(1).imageLocked);
        assertTrue(activity.photoOfTheWeekJsonObjectList.get(2).imageLocked);
        assertTrue(activity.photoOfTheWeekJsonObjectList.get(3).imageLocked);

        thumbnail(activity, 2).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The tag must match the activity's string exactly, spelling included, or the lookup
        // returns null.
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Alert Dialog Fragemnt");
        assertTrue(prompt.getDialog().isShowing());
        assertEquals(UpgradeActivity.class.getName(), clickPositive(prompt, activity));
    }

    private static String clickPositive(DialogFragment prompt, PhotoOfTheWeek activity) {
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // Returns the class named in the intent that the positive button started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aTapDownloadsTheLargePhotoAndTheNextTapOpensIt() throws Exception {
        final PhotoOfTheWeek activity = openList();
        final ImageView thumbnail = thumbnail(activity, 0);
        final Object before = thumbnail.getDrawable();
        thumbnail.performClick();
        // The popup appears at once on the tap, before the download finishes.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Compares by reference, so any new drawable ends the wait.
                return thumbnail.getDrawable() != before;
            }
        });
        // The large photo for row 0 is stored as week1.png in the app's private
        // PhotoOfTheWeekImages directory.
        File stored = new File(activity.getDir("PhotoOfTheWeekImages", Context.MODE_PRIVATE), "week1.png");
        assertTrue(stored.exists());

        thumbnail.performClick();
        assertEquals(PhotoEditor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The editor receives the large image through a static field, 640 pixels wide here.
        assertEquals(640, PhotoEditor.imageBitmap.getWidth());
        // The closed screen leaves no threads behind.
        controller.pause().stop().destroy();
        // Returns true only if the decode pool has shut down and finished within five seconds of
        // destroy.
        assertTrue(activity.mDecodeThreadPool.awaitTermination(5, TimeUnit.SECONDS));

        // A second visit takes the thumbnails and the tick from the stored files, each its own
        // even when the files' times run against the order they were fetched in.
        for (int i = 1; i <= 4; i++) {
            // With i from 1 to 4, week1_small ends up one minute older than week1.png and
            // week4_small four minutes older, so file times fall as the week number rises.
            new File(stored.getParentFile(), "week" + i + "_small.png").setLastModified(stored.lastModified() - i * 60000);
        }
        int requests = photoHost.requestedPaths.size();
        PhotoOfTheWeek again = openList();
        // Only one new request reaches the host; the thumbnails are not fetched again.
        assertEquals(requests + 1, photoHost.requestedPaths.size());
        assertTrue(again.photoOfTheWeekJsonObjectList.get(0).imageDownloaded);
        // Row 1's thumbnail must carry its own pixel colour, not one taken from another row.
        assertEquals(Color.rgb(187, 222, 251), again.photoOfTheWeekJsonObjectList.get(1).thumbnailBitmap.getPixel(10, 10));
    }

    @Test
    public void withoutAConnectionNoInternetIsShownAndCancelClosesTheScreen() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        final PhotoOfTheWeek activity = Robolectric.buildActivity(PhotoOfTheWeek.class).setup().get();
        // The first dialog shown is the progress dialog that opens during loading.
        final Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until that dialog is hidden and a different dialog has become the latest.
                return !progress.isShowing() && ShadowDialog.getLatestDialog() != progress;
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet", shadowOf(alert).getTitle());
        // The negative button closes the screen instead of retrying.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
