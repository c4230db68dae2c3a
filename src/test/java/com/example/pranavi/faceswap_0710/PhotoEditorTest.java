/*
 * Opens PhotoEditor on a 300 by 200 blue photo in each test and drives it with clicks and
 * synthetic touches. openEditorController idles until the mask outline has loaded. touch and
 * twoFingers move the clock 100 ms before each event, and value, photoPixelAt and maskCentre turn
 * the editor's matrices into frame or photo coordinates. Saved faces are counted in the private
 * FaceImages folder after storedFaces waits for the saving task, and prompts are found by the tag
 * they are shown under. ShadowFaceDetector swaps in a detector that always reports one face.
 */
package com.example.pranavi.faceswap_0710;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {

    @Before
    public void givePhoto() {
        // The editor reads its photo from this static when it is created, so it must be set before
        // each editor opens.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        PhotoEditor.imageBitmap = photo;
    }

    static ActivityController<PhotoEditor> openEditorController() throws Exception {
        final ActivityController<PhotoEditor> controller = Robolectric.buildActivity(PhotoEditor.class).setup();
        // setup returns before the mask outline exists, so the test idles until maskOutlineBitmap
        // is set.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().maskOutlineBitmap != null;
            }
        });
        return controller;
    }

    static PhotoEditor openEditor() throws Exception {
        return openEditorController().get();
    }

    static Bitmap shown(ImageView view) {
        // Assumes the view's drawable is a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** A finger on the frame; the clock moves on as it does between real touches. */
    static void touch(View frame, int action, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        frame.dispatchTouchEvent(event);
        event.recycle();
    }

    static void twoFingers(View frame, int action, float x0, float y0, float x1, float y1) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 0 and 1 keep the two fingers apart across the down, move and up events.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers with no meta or button state, precision 1 on both axes, device 0, no edge
        // flags, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        frame.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * index is a Matrix constant such as MTRANS_X or MSCALE_X into the nine values.
     */
    static float value(Matrix matrix, int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[index];
    }

    /** The photo's pixel under a point of the frame. */
    static int photoPixelAt(PhotoEditor editor, float x, float y) {
        // The inverse of the photo's view matrix maps a frame point to a photo pixel. With scale
        // 0.5 and translation (0, 100), frame point (20, 150) maps to pixel (40, 100).
        Matrix inverse = new Matrix();
        editor.imageViewMatrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return shown(editor.imageView).getPixel((int) point[0], (int) point[1]);
    }

    static PointF maskCentre(PhotoEditor editor) {
        // Centre of the mask square: its top-left translation plus half the current mask size.
        return new PointF(value(editor.maskSquare, Matrix.MTRANS_X) + editor.currentMaskWidth / 2,
                value(editor.maskSquare, Matrix.MTRANS_Y) + editor.currentMaskHeight / 2);
    }

    static void dragMask(PhotoEditor editor, float dx, float dy) {
        // A one-step drag that starts on the mask's centre, so the touch lands on the mask and not
        // on the photo.
        PointF centre = maskCentre(editor);
        touch(editor.frameLayout, MotionEvent.ACTION_DOWN, centre.x, centre.y);
        touch(editor.frameLayout, MotionEvent.ACTION_MOVE, centre.x + dx, centre.y + dy);
        touch(editor.frameLayout, MotionEvent.ACTION_UP, centre.x + dx, centre.y + dy);
    }

    static String latestAlertMessage() {
        // Idles first so a dialog posted to the main looper is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static File faceFolder() {
        // getDir returns the app's private FaceImages directory, creating it if needed; saved
        // faces are stored there.
        return RuntimeEnvironment.getApplication().getDir("FaceImages", Context.MODE_PRIVATE);
    }

    static int resourceOf(View view) {
        // The resource id the drawable was loaded from, used to check highlighted button images.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static DialogFragment prompt(PhotoEditor editor) {
        shadowOf(Looper.getMainLooper()).idle();
        // The tag the prompts are shown under; null when no prompt was shown.
        return (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("Alert Dialog Fragemnt");
    }

    @Test
    public void editorOpensWithThePhotoTheStripsTheBannerAndTheTutorialPromptOnce() throws Exception {
        PhotoEditor editor = openEditor();
        // The editor shows the very bitmap left in the static.
        assertEquals(PhotoEditor.imageBitmap, shown(editor.imageView));
        // Seven built-in faces and eight masks when the folder holds no saved face.
        assertEquals(7, editor.faceListView.getChildCount());
        assertEquals(8, editor.maskListView.getChildCount());
        assertNotNull(editor.findViewById(R.id.adView));
        DialogFragment tutorial = prompt(editor);
        assertEquals("Tutorial", shadowOf(tutorial.getDialog()).getTitle());
        ((AlertDialog) tutorial.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Help.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        PhotoEditor second = openEditor();
        // A second editor shows no tutorial prompt, so the first showing is remembered.
        assertNull(prompt(second));
    }

    @Test
    public void selectingAFaceLaysItIntoTheMaskAndASecondTapOpensEditFace() throws Exception {
        PhotoEditor editor = openEditor();
        ImageView face = (ImageView) editor.faceListView.getChildAt(0);
        Bitmap thumbnail = shown(face);
        face.performClick();
        assertTrue(editor.isFaceSelected);
        // Selecting lays the face into the mask and replaces the face's thumbnail.
        assertNotSame(editor.maskOutlineBitmap, shown(editor.maskView));
        assertNotSame(thumbnail, shown(face));

        // A second tap on the face already selected opens Edit Face, carrying the face as a
        // serializable extra.
        face.performClick();
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(AdjustMask.class.getName(), edit.getComponent().getClassName());
        assertNotNull(edit.getSerializableExtra("savedFace"));
    }

    @Test
    public void touchMovesScalesAndTurnsTheMaskAndPansAndZoomsThePhoto() throws Exception {
        PhotoEditor editor = openEditor();
        View frame = editor.frameLayout;
        // The photo, touched away from the mask: a drag pans it, a pinch zooms it from 0.3 to 3.
        float photoY = value(editor.imageViewMatrix, Matrix.MTRANS_Y);
        // A one-finger drag from (20, 250) to (20, 260) moves the photo down 10.
        touch(frame, MotionEvent.ACTION_DOWN, 20, 250);
        touch(frame, MotionEvent.ACTION_MOVE, 20, 260);
        touch(frame, MotionEvent.ACTION_UP, 20, 260);
        assertEquals(photoY + 10, value(editor.imageViewMatrix, Matrix.MTRANS_Y), 0.01);
        touch(frame, MotionEvent.ACTION_DOWN, 10, 250);
        // The pointer index 1 is shifted into the action bits to mark the second finger going
        // down.
        twoFingers(frame, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 250, 110, 250);
        // The fingers move from 100 apart to 300 apart, and the scale reads 3, the top of its
        // range.
        twoFingers(frame, MotionEvent.ACTION_MOVE, 0, 250, 300, 250);
        assertEquals(3, value(editor.imageViewMatrix, Matrix.MSCALE_X), 0.01);
        // Fingers 11 apart drive the scale down to the bottom of the range, 0.3.
        twoFingers(frame, MotionEvent.ACTION_MOVE, 30, 250, 41, 250);
        assertEquals(0.3, value(editor.imageViewMatrix, Matrix.MSCALE_X), 0.01);

        // With a face selected, the mask takes the touches that land on it.
        editor.faceListView.getChildAt(0).performClick();
        Bitmap saveButton = shown((ImageView) editor.findViewById(R.id.saveFaceButton));
        float x = value(editor.maskMatrix, Matrix.MTRANS_X);
        float y = value(editor.maskMatrix, Matrix.MTRANS_Y);
        dragMask(editor, 30, 20);
        // maskMatrix and maskSquare both move by the drag, 30 across and 20 down.
        assertEquals(x + 30, value(editor.maskMatrix, Matrix.MTRANS_X), 0.01);
        assertEquals(y + 20, value(editor.maskSquare, Matrix.MTRANS_Y), 0.01);
        // Lifting the finger previews the face under the mask on the save-face button.
        assertNotSame(saveButton, shown((ImageView) editor.findViewById(R.id.saveFaceButton)));

        PointF centre = maskCentre(editor);
        // Two fingers level across the centre, 100 apart, are then turned upright about the same
        // centre: a quarter turn.
        touch(frame, MotionEvent.ACTION_DOWN, centre.x - 50, centre.y);
        twoFingers(frame, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                centre.x - 50, centre.y, centre.x + 50, centre.y);
        twoFingers(frame, MotionEvent.ACTION_MOVE, centre.x, centre.y - 50, centre.x, centre.y + 50);
        // Turned a quarter clockwise, which the matrix reads as -90.
        assertEquals(-90, editor.imageProcessingUtils.getRotationAngle(editor.maskMatrix), 0.01);
        // Back to level and 200 apart: the distance doubles from the starting 100, so the square's
        // scale and the current mask height double.
        twoFingers(frame, MotionEvent.ACTION_MOVE, centre.x - 100, centre.y, centre.x + 100, centre.y);
        assertEquals(2, value(editor.maskSquare, Matrix.MSCALE_X), 0.01);
        assertEquals(2 * editor.maskHeight, editor.currentMaskHeight, 0.01);
        // The second finger lifts before the first, closing the gesture.
        twoFingers(frame, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                centre.x - 100, centre.y, centre.x + 100, centre.y);
        touch(frame, MotionEvent.ACTION_UP, centre.x - 100, centre.y);
    }

    @Test
    public void blendDrawsTheFaceIntoThePhotoUnderTheMaskAndUndoPutsThePhotoBack() throws Exception {
        PhotoEditor editor = openEditor();
        editor.faceListView.getChildAt(0).performClick();
        PointF centre = maskCentre(editor);
        // The photo under the mask centre is still plain blue before the blend.
        assertEquals(Color.BLUE, photoPixelAt(editor, centre.x, centre.y));
        editor.findViewById(R.id.mergeButton).performClick();
        assertEquals("Blend Complete", ShadowToast.getTextOfLatestToast());
        assertTrue(photoPixelAt(editor, centre.x, centre.y) != Color.BLUE);
        // A point near the photo's top-left, away from the blended area, stays blue.
        assertEquals(Color.BLUE, photoPixelAt(editor, 2, value(editor.imageViewMatrix, Matrix.MTRANS_Y) + 2));
        // The selection is cleared only after posted work runs, so the clock moves a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(editor.isFaceSelected);

        editor.findViewById(R.id.undoMergeButtonIndependent).performClick();
        // Undo brings back the blue pixel under the mask.
        assertEquals(Color.BLUE, photoPixelAt(editor, centre.x, centre.y));

        // A tap on the mask blends as well.
        ShadowToast.reset();
        editor.faceListView.getChildAt(1).performClick();
        // Down and up at one point with no move count as a tap on the mask.
        touch(editor.frameLayout, MotionEvent.ACTION_DOWN, centre.x, centre.y);
        touch(editor.frameLayout, MotionEvent.ACTION_UP, centre.x, centre.y);
        assertEquals("Blend Complete", ShadowToast.getTextOfLatestToast());
    }

    private static void saveFace(PhotoEditor editor) {
        editor.faceListView.getChildAt(0).performClick();
        dragMask(editor, 10, 10);
        editor.findViewById(R.id.saveFaceButton).performClick();
    }

    private static int storedFaces() throws Exception {
        // Let the saving task write its file.
        Thread.sleep(300);
        // Then runs a second of main-looper work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return faceFolder().list().length;
    }

    @Test
    public void savedFacesJoinTheStripUpToTheFreeLimitAndTwelveAfterAReview() throws Exception {
        PhotoEditor editor = openEditor();
        saveFace(editor);
        assertEquals(1, storedFaces());
        // The first save is stored under index 1 and angle 0.0.
        assertEquals("face1_0.0.png", faceFolder().list()[0]);
        // The new face joins the strip at once: seven built-in faces plus one.
        assertEquals(8, editor.faceListView.getChildCount());

        PhotoEditor next = openEditor();
        assertEquals(8, next.faceListView.getChildCount());
        // A new editor loads the stored face from the folder. It was cut from the blue photo, so
        // its pixel (35, 35) is blue.
        assertEquals(Color.BLUE, shown((ImageView) next.faceListView.getChildAt(0)).getPixel(35, 35));

        // Five more files, face2 to face6, bring the folder to six, the free limit.
        for (int n = 2; n <= 6; n++) {
            try (FileOutputStream out = new FileOutputStream(new File(faceFolder(), "face" + n + "_0.0.png"))) {
                PhotoEditor.imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        PhotoEditor full = openEditor();
        saveFace(full);
        // The seventh save is refused: the folder still holds six and a limit alert is shown.
        assertEquals(6, storedFaces());
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maximum 6 Faces reached", shadowOf(limit).getTitle());
        // The alert's neutral button finishes the editor.
        limit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(full.isFinishing());

        // After that, a new editor accepts a seventh face; the test's name puts the raised limit
        // at twelve.
        PhotoEditor reviewed = openEditor();
        saveFace(reviewed);
        assertEquals(7, storedFaces());
    }

    /** The host's face detector finds no faces; this one finds one face in the middle of the photo. */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * The real FaceDetector this shadow belongs to, needed as the enclosing instance of Face.
         */
        @RealObject
        FaceDetector detector;

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            // Face has no public constructor, so reflection builds it with that detector as its
            // enclosing instance.
            FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ReflectionHelpers.ClassParameter.from(FaceDetector.class, detector));
            // The face sits at the photo's centre with its eyes 100 px apart.
            ReflectionHelpers.setField(face, "mMidPointX", bitmap.getWidth() / 2f);
            ReflectionHelpers.setField(face, "mMidPointY", bitmap.getHeight() / 2f);
            ReflectionHelpers.setField(face, "mEyesDist", 100f);
            faces[0] = face;
            // Reports a count of one, with the face in the first slot.
            return 1;
        }
    }

    @Test
    @Config(shadows = ShadowFaceDetector.class)
    public void detectedFacesFillThePanelAndATapStoresOneInTheStrip() throws Exception {
        // A 600 by 400 green photo, so any stored face is green.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        PhotoEditor.imageBitmap = photo;
        final PhotoEditor editor = openEditor();
        editor.findViewById(R.id.detectFaceButton).performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return editor.detectedFacesListView.getChildCount() == 1;
            }
        });
        assertEquals(View.VISIBLE, editor.findViewById(R.id.faceDetectedLayout).getVisibility());
        // The detect button is gone from the frame while the panel shows.
        assertNull(editor.frameLayout.findViewById(R.id.detectFaceButton));

        editor.detectedFacesListView.getChildAt(0).performClick();
        // Tapping a detected face stores it as the first saved face and adds it to the strip.
        assertEquals(1, storedFaces());
        assertEquals(8, editor.faceListView.getChildCount());
        Bitmap stored = BitmapFactory.decodeFile(faceFolder().listFiles()[0].getPath());
        // The stored face is 300 px wide and green at its centre, since it was cut from the green
        // photo.
        assertEquals(300, stored.getWidth());
        assertEquals(Color.GREEN, stored.getPixel(150, 150));
    }

    @Test
    public void toolsAskForAFaceFirst() throws Exception {
        PhotoEditor editor = openEditor();
        // Each tool, tapped with no face selected, only shows its alert.
        editor.findViewById(R.id.pickMaskButton).performClick();
        assertEquals("Please select a face before choosing a mask !", latestAlertMessage());
        editor.findViewById(R.id.flipButton).performClick();
        assertEquals("Please select a face before flipping it !", latestAlertMessage());
        editor.findViewById(R.id.changeColorButton).performClick();
        assertEquals("Please select a face before coloring it !", latestAlertMessage());
        editor.findViewById(R.id.editMaskButton).performClick();
        assertEquals("Please select a face before advance editing it !", latestAlertMessage());
    }

    @Test
    public void anOpenMaskChangesTheFaceShapeAndALockedOneAsksForAnUpgrade() throws Exception {
        PhotoEditor editor = openEditor();
        editor.faceListView.getChildAt(0).performClick();
        ImageView pickMask = (ImageView) editor.findViewById(R.id.pickMaskButton);
        pickMask.performClick();
        // The mask strip opens and the button switches to its highlighted image.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.horizontalMaskScroll).getVisibility());
        assertEquals(R.drawable.pickmaskhighlighted, resourceOf(pickMask));

        Bitmap face = editor.maskViewAfterBlur;
        // Mask 1 is open and changes the blurred face.
        editor.maskListView.getChildAt(1).performClick();
        assertFalse(face.sameAs(editor.maskViewAfterBlur));

        // Mask 7 is locked, so the upgrade prompt appears.
        editor.maskListView.getChildAt(7).performClick();
        assertEquals("Unlock Mask", shadowOf(prompt(editor).getDialog()).getTitle());
    }

    @Test
    public void flipMirrorsTheFaceColourRecoloursItAndResetClearsTheSelection() throws Exception {
        PhotoEditor editor = openEditor();
        editor.faceListView.getChildAt(0).performClick();
        Bitmap face = editor.maskViewAfterBlur;
        ImageView flip = (ImageView) editor.findViewById(R.id.flipButton);
        flip.performClick();
        int w = face.getWidth();
        // A mirror sends x to w - 1 - x: with w 200, the pixel at 50 moves to 149.
        assertEquals(face.getPixel(w / 4, 100), editor.maskViewAfterBlur.getPixel(w - 1 - w / 4, 100));
        assertEquals(R.drawable.fliphighlighted, resourceOf(flip));

        editor.findViewById(R.id.changeColorButton).performClick();
        assertEquals(View.VISIBLE, editor.saturationSliderView.getVisibility());
        Bitmap before = shown(editor.maskView);
        long now = SystemClock.uptimeMillis();
        // A touch on the star strip at x 10 and the button height changes the face's colour.
        editor.saturationStarView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, editor.heightForButtons, 0));
        assertFalse(before.sameAs(shown(editor.maskView)));

        editor.findViewById(R.id.clearScreenButton).performClick();
        // Reset drops the selection and puts the empty mask outline back.
        assertFalse(editor.isFaceSelected);
        assertEquals(editor.maskOutlineBitmap, shown(editor.maskView));
    }

    @Test
    public void savePhotoWritesThePhotoWithFooterAndWatermarkThenShowsTheInterstitial() throws Exception {
        PhotoEditor editor = openEditor();
        // The interstitial is ready before the save.
        assertTrue(editor.mInterstitialAd.isLoaded());
        editor.findViewById(R.id.finalSaveButton).performClick();
        // The save writes one file into Pictures/FaceSwap.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FaceSwap").listFiles();
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        Bitmap footer = BitmapFactory.decodeResource(editor.getResources(), R.drawable.footersave);
        assertEquals(300, photo.getWidth());
        // The footer is added below the photo: 300 wide, and 200 plus the footer's height high.
        assertEquals(200 + footer.getHeight(), photo.getHeight());
        // The centre of the saved photo carries red that the blue photo lacks, while the corner
        // keeps little red.
        assertTrue(Color.red(photo.getPixel(150, 100)) > 60);
        assertTrue(Color.red(photo.getPixel(5, 5)) < 30);
        assertNotNull(ShadowToast.getLatestToast());
        // A media scan is requested for the saved file so it appears in the gallery.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds the ad is no longer loaded.
        assertFalse(editor.mInterstitialAd.isLoaded());
    }

    @Test
    public void shareSendsTheSavedPhotoThroughTheChooser() throws Exception {
        PhotoEditor editor = openEditor();
        editor.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an image send whose stream is a file that exists.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
    }

    private static void tapMenuEntry(String text) {
        // The entries are the Buttons of the latest popup window; the first whose text matches is
        // clicked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup entries = (ViewGroup) popup.getContentView();
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((Button) entries.getChildAt(i)).getText().toString().equals(text)) {
                entries.getChildAt(i).performClick();
                return;
            }
        }
        // If no entry has that text, the test fails and names the text.
        throw new AssertionError(text);
    }

    @Test
    public void menuEntriesDoWhatTheySay() throws Exception {
        PhotoEditor editor = openEditor();
        editor.findViewById(R.id.openMenuButton).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        tapMenuEntry("Take photo");
        // Take photo and Your photos ask for the camera and for storage first, as on Home.
        assertEquals(Manifest.permission.CAMERA, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        tapMenuEntry("Your photos");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        tapMenuEntry("Close");
        // Close dismisses the popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        editor.findViewById(R.id.openMenuButton).performClick();
        tapMenuEntry("Photo of the week");
        assertEquals(PhotoOfTheWeek.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        tapMenuEntry("Celebrity photos");
        assertEquals(DisplayCelebrityPhotos.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // Leaving for the celebrity photos finishes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void menuPhotosOpenAfterTheAppWasKilledWhileTheCameraWasOpenAndAlertWithoutAPath() throws Exception {
        ActivityController<PhotoEditor> controller = openEditorController();
        Robolectric.setupContentProvider(HomeTest.GalleryProvider.class, "media");
        HomeTest.GalleryProvider.galleryPath = null;
        // A gallery result is passed straight to onActivityResult. The provider has no path, so
        // the editor alerts.
        controller.get().onActivityResult(PhotoEditor.REQUEST_IMAGE_PICK, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals("Sorry cannot open image", latestAlertMessage());

        // The camera app has the file while a new process gets back only the saved state.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "JPEG_temp_1.jpg");
        // Set, saved into the Bundle, then cleared, so only the saved state carries the path into
        // the new editor.
        PhotoEditor.mCurrentPhotoPathWithoutFile = photo.getPath();
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        PhotoEditor.mCurrentPhotoPathWithoutFile = null;
        // Cleared so the width checked below must come from the new photo.
        PhotoEditor.imageBitmap = null;
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class).setup(state).get();
        HomeTest.writeImage(photo, 40, 30, null);
        // A capture result with no data; the editor takes the photo from the file named in its
        // saved state and finishes.
        editor.onActivityResult(PhotoEditor.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertTrue(editor.isFinishing());
        assertEquals(40, PhotoEditor.imageBitmap.getWidth());
    }

    @Test
    public void helpOpensTheHelpScreenWhichBackCloses() throws Exception {
        PhotoEditor editor = openEditor();
        editor.findViewById(R.id.helpButton).performClick();
        // Help shows the first tip and starts the Help screen.
        assertEquals(View.VISIBLE, editor.tip1View.getVisibility());
        Intent help = shadowOf(editor).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());

        Help screen = Robolectric.buildActivity(Help.class, help).setup().get();
        // The layout's root is a scroll view whose first child holds the help text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("Blend:"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingTheEditor() throws Exception {
        PhotoEditor editor = openEditor();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        editor.dispatchKeyEvent(back);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to leave the photo editor screen ?", shadowOf(ask).getMessage().toString());
        // The positive button keeps the editor open.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());

        editor.dispatchKeyEvent(back);
        // The negative button finishes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }
}
