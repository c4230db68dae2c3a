/*
 * Each test writes one saved face into the editor's face folder before the editor opens, so that
 * face leads the face strip. editFace selects a face, taps it again, pauses the editor and builds
 * Edit Face from the intent the editor started. backToEditor checks that Edit Face finished,
 * resumes the editor and runs posted work. That resume is when the editor reads what Edit Face
 * left in its statics.
 */
package com.example.pranavi.faceswap_0710;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the editor to Edit Face and back: a second tap on the selected face opens it, and the
 * editor takes the change when it resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustMaskTest {

    ActivityController<PhotoEditor> controller;
    PhotoEditor editor;

    @Before
    public void openEditorWithASavedFace() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        PhotoEditor.imageBitmap = photo;
        // Half yellow, half red, so a turn of the face changes the drawn preview.
        Bitmap face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.RED);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 100; y++) {
                face.setPixel(x, y, Color.YELLOW);
            }
        }
        // Named with index 1 and angle 0.0; after a turn the test below expects the name
        // face2_10.0.png.
        try (FileOutputStream out = new FileOutputStream(new File(PhotoEditorTest.faceFolder(), "face1_0.0.png"))) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller = PhotoEditorTest.openEditorController();
        editor = controller.get();
    }

    @After
    public void leaveEditor() {
        // Leaving the editor clears what Edit Face handed it, as on a phone.
        controller.pause();
    }

    /** Selects the face at index and taps it again, which opens Edit Face over the paused editor. */
    private AdjustMask editFace(int index) {
        View face = editor.faceListView.getChildAt(index);
        face.performClick();
        face.performClick();
        // Pausing here makes the later resume run the editor's onResume, as returning from another
        // screen does.
        controller.pause();
        return Robolectric.buildActivity(AdjustMask.class, shadowOf(editor).getNextStartedActivity()).setup().get();
    }

    private void backToEditor(AdjustMask adjustMask) {
        assertTrue(adjustMask.isFinishing());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheSavedFaceFromTheStripAndTheFolder() {
        // Seven built-in faces plus the saved one.
        assertEquals(8, editor.faceListView.getChildCount());
        AdjustMask adjustMask = editFace(0);
        adjustMask.findViewById(R.id.deleteFaceButton).performClick();
        backToEditor(adjustMask);
        // Only the seven built-in faces remain; the folder is empty and no face stays selected.
        assertEquals(7, editor.faceListView.getChildCount());
        assertEquals(0, editor.totalSavedImages);
        assertFalse(editor.isFaceSelected);
        assertEquals(0, PhotoEditorTest.faceFolder().list().length);
    }

    @Test
    public void aTurnIsLaidIntoTheMaskAndStoredUnderTheNewAngle() throws Exception {
        AdjustMask adjustMask = editFace(0);
        Bitmap upright = editor.maskViewAfterBlur;
        Bitmap before = PhotoEditorTest.shown(adjustMask.faceView);
        adjustMask.turnRight(null);
        assertFalse(before.sameAs(PhotoEditorTest.shown(adjustMask.faceView)));
        adjustMask.done(null);
        backToEditor(adjustMask);
        // 10 is one right turn of ROTATION_STEP.
        assertEquals(10f, editor.detailsOfCurrentFaceSelected.rotationAngle, 0.01);
        assertFalse(upright.sameAs(editor.maskViewAfterBlur));
        // The file under angle 0.0 is gone, and the face is stored again under 10.0.
        assertArrayEquals(new String[]{"face2_10.0.png"}, PhotoEditorTest.faceFolder().list());

        // A fresh editor reads the angle back from the stored file, so the turn outlasts the
        // screen.
        controller.pause();
        controller = PhotoEditorTest.openEditorController();
        PhotoEditor next = controller.get();
        next.faceListView.getChildAt(0).performClick();
        assertEquals(10f, next.detailsOfCurrentFaceSelected.rotationAngle, 0.01);
    }

    @Test
    public void anOpenMaskReshapesTheFaceAndALockedOneAsksForAnUpgrade() {
        AdjustMask adjustMask = editFace(1);
        // Index 1 is a built-in face, so Edit Face hides its delete button.
        assertEquals(View.GONE, adjustMask.findViewById(R.id.deleteFaceButton).getVisibility());
        Bitmap shape = editor.maskViewAfterBlur;
        LinearLayout masks = (LinearLayout) adjustMask.findViewById(R.id.adjustMaskGallery);
        // The eighth thumbnail is a locked mask; its tap only opens the upgrade prompt.
        masks.getChildAt(7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adjustMask.getSupportFragmentManager().findFragmentByTag("Alert Dialog Fragemnt") != null);

        // An open mask is handed over on the tap, so done changes the editor's face shape though
        // the angle never changed.
        masks.getChildAt(1).performClick();
        adjustMask.done(null);
        backToEditor(adjustMask);
        assertFalse(shape.sameAs(editor.maskViewAfterBlur));
        assertTrue(editor.isFaceSelected);
    }
}
