/*
 * Walks the celebrity gallery as a free user. It counts the tiles, then taps the More tile to get
 * the upgrade prompt and presses its Upgrade button. Last, it taps a photo to open the editor.
 */
package com.example.pranavi.faceswap_0710;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayCelebrityPhotosTest {

    @Test
    public void freeUserSeesSixPhotosAndMoreAndATapOpensTheEditor() throws Exception {
        final DisplayCelebrityPhotos activity = Robolectric.buildActivity(DisplayCelebrityPhotos.class).setup().get();
        // The gallery view may appear only after setup returns, so the test idles until it exists.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.celebrityGallery) != null;
            }
        });
        LinearLayout gallery = (LinearLayout) activity.findViewById(R.id.celebrityGallery);
        // Six photos plus the More tile, whose resource sits at index 6.
        assertEquals(7, gallery.getChildCount());
        assertEquals(R.drawable.moreicon, activity.celebrityImageIdList.get(6));

        gallery.getChildAt(6).performClick();
        shadowOf(activity.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Alert Dialog Fragemnt");
        assertTrue(prompt.getDialog().isShowing());
        // The prompt names no buttons, so its positive button is Upgrade and starts
        // UpgradeActivity.
        assertEquals("Unlock Photos", shadowOf(prompt.getDialog()).getTitle());
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        gallery.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoEditor.class.getName(), next.getComponent().getClassName());
        int id = (Integer) activity.celebrityImageIdList.get(0);
        // The editor's photo has the width of the decoded resource, and the gallery finishes once
        // the editor starts.
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), id).getWidth(), PhotoEditor.imageBitmap.getWidth());
        assertTrue(activity.isFinishing());
    }
}
