/*
 * Drives Home through its buttons with Robolectric. The camera and gallery flows need three kinds
 * of set-up: installApp registers an app for the intent, permissions are granted through the
 * shadow application, and GalleryProvider answers media queries. startedApp skips recorded
 * permission requests to reach the real camera or gallery intent. Results are fed back with
 * receiveResult or a direct onActivityResult call, and writeImage makes JPEGs with a marked corner
 * so a test can tell how the editor's photo was turned.
 */
package com.example.pranavi.faceswap_0710;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The gallery's media provider: every picked image is the file at galleryPath, and with no
     * path it answers no row and no DATA column.
     */
    public static class GalleryProvider extends ContentProvider {
        static String galleryPath;

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (galleryPath == null) {
                // A cursor with only an _ID column and no row, so reading DATA finds nothing and
                // Home alerts.
                return new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{galleryPath});
            return cursor;
        }

        /**
         * Stubs ContentProvider requires; they return null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    ActivityController<Home> controller;
    Home home;

    @Before
    public void startHome() {
        // Cleared so a photo left by an earlier test cannot satisfy the editor checks.
        PhotoEditor.imageBitmap = null;
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
    }

    private static void installApp(Intent intent) {
        // A resolve entry for the intent, so the package manager finds an app to handle it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.phone";
        info.activityInfo.name = "App";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private String[] lastRequestedPermissions() {
        return shadowOf(home).getLastRequestedPermission().requestedPermissions;
    }

    /** The app started for a result, past the permission requests. */
    private ShadowActivity.IntentForResult startedApp() {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Robolectric records each permission request as a started activity with this action;
        // those are skipped.
        while (started.intent.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            started = shadowOf(home).getNextStartedActivityForResult();
        }
        // Cleared so a later getNextStartedActivity sees only what starts after this point.
        shadowOf(home).clearNextStartedActivities();
        return started;
    }

    /** A red JPEG, blue in its top-left corner, with the EXIF orientation given or none when null. */
    static File writeImage(File file, int width, int height, String orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The 8 by 8 blue corner shows where the top-left ended up. JPEG is lossy, so tests
        // compare colour channels against thresholds rather than exact values.
        bitmap.eraseColor(Color.RED);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            // The tag is added to the file already written, since ExifInterface edits a saved
            // JPEG.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    public void homeShowsItsButtonsAndTheUpgradeTipAfterTheFirstResume() {
        assertNotNull(home.findViewById(R.id.faceswapIconView));
        // The tip stays hidden on the first resume and shows from the next one.
        assertEquals(View.INVISIBLE, home.upgradeTip.getVisibility());

        controller.pause().resume();
        assertEquals(View.VISIBLE, home.upgradeTip.getVisibility());

        home.openCelebrityPhotos(null);
        assertEquals(DisplayCelebrityPhotos.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.openPhotoOfTheWeekPhotos(null);
        assertEquals(PhotoOfTheWeek.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.upgrade(null);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takePhotoAsksForTheCameraThenStorageThenOpensTheTurnedPhotoInTheEditor() throws Exception {
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // The capture file goes into Pictures, as checked below, so the folder is made first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Each tap asks for one missing permission at a time: camera first, then storage. Only the
        // third tap starts the camera app.
        home.takePhoto(null);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, lastRequestedPermissions());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.takePhoto(null);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, lastRequestedPermissions());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.takePhoto(null);

        ShadowActivity.IntentForResult capture = startedApp();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // EXTRA_OUTPUT carries the file Uri the camera app should write.
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());

        // A cancelled capture opens nothing.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());

        // Orientation 6 turns the photo a quarter clockwise: the top-left mark ends up top-right.
        writeImage(photo, 40, 30, "6");
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(PhotoEditor.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The 40 by 30 photo turned a quarter is 30 wide and 40 high.
        assertEquals(30, PhotoEditor.imageBitmap.getWidth());
        assertEquals(40, PhotoEditor.imageBitmap.getHeight());
        // A pixel (x, y) moves to (29 - y, x), so the mark at x 0 to 7, y 0 to 7 lands at x 22 to
        // 29, y 0 to 7. That holds (27, 2), while (2, 2) is now red.
        int mark = PhotoEditor.imageBitmap.getPixel(27, 2);
        int corner = PhotoEditor.imageBitmap.getPixel(2, 2);
        assertTrue(Color.blue(mark) > 200 && Color.red(mark) < 60);
        assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 60);
        // The capture file no longer exists once the editor has the photo.
        assertFalse(photo.exists());
    }

    @Test
    public void takePhotoStillOpensTheEditorWhenTheAppWasKilledWhileTheCameraWasOpen() throws Exception {
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.takePhoto(null);
        File photo = new File(((Uri) startedApp().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

        // A new process gets back only the saved state.
        Bundle state = new Bundle();
        // The state is saved before stop, as the system does before killing the process.
        controller.pause().saveInstanceState(state).stop();
        // Clearing the static leaves the Bundle as the only place the photo path survives.
        Home.mCurrentPhotoPathWithoutFile = null;
        home = Robolectric.buildActivity(Home.class).setup(state).get();
        writeImage(photo, 40, 30, null);
        // Called directly, since the new instance has no record of a started capture to answer.
        home.onActivityResult(Home.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertEquals(PhotoEditor.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // No orientation tag, so the width stays 40.
        assertEquals(40, PhotoEditor.imageBitmap.getWidth());
    }

    @Test
    public void yourPhotosAsksForStorageThenOpensThePickedFileInTheEditor() throws Exception {
        installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        home.openPhotoFromGallery(null);
        // Without storage permission the first tap only asks for it.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, lastRequestedPermissions());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.openPhotoFromGallery(null);
        ShadowActivity.IntentForResult pick = startedApp();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A photo without an orientation opens as it is.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        GalleryProvider.galleryPath = writeImage(picked, 40, 30, null).getAbsolutePath();
        // Any id works, since GalleryProvider ignores the Uri.
        Intent result = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals(PhotoEditor.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(40, PhotoEditor.imageBitmap.getWidth());
    }

    @Test
    public void aPickedFileThatIsNoImageOrHasNoPathCannotBeOpened() throws Exception {
        installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.openPhotoFromGallery(null);
        ShadowActivity.IntentForResult pick = startedApp();
        Intent result = new Intent().setData(Uri.parse("content://media/external/images/media/2"));

        // No path: the cursor has no DATA column.
        GalleryProvider.galleryPath = null;
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals("Sorry cannot open image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileWriter writer = new FileWriter(notes)) {
            writer.write("not an image");
        }
        GalleryProvider.galleryPath = notes.getAbsolutePath();
        // A path to a text file: decoding gives no bitmap, so no editor starts and a second alert
        // is shown.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry cannot open image", shadowOf(alert).getMessage().toString());
    }
}
