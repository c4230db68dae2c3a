/*
 * Edit Face gets a SavedFace from the intent extra "savedFace" and decodes its picture again. It
 * then fills a strip with mask thumbnails sized to one eighth of the screen height. Turns and mask
 * taps change the shared fields rotationAngle, blurMaskResourceId and outlineMaskResourceId, and
 * each change redraws the preview through showFaceInMask. A mask tap is written to PhotoEditor at
 * once, while a turn reaches it only through done. imageProcessingUtils and faceView must be set
 * before the first preview is drawn.
 */
package com.example.pranavi.faceswap_0710;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The Edit Face screen: turns the face, chooses its mask or deletes a saved face. What it
 * changes is left in PhotoEditor's statics, which the editor reads when it resumes.
 */
public class AdjustMask extends AppCompatActivity {

    /**
     * Degrees added or removed per tap. Canvas.rotate turns positive angles clockwise on screen,
     * so three right taps from 0 give 30.
     */
    static final float ROTATION_STEP = 10f;

    SavedFace savedFace;
    Bitmap faceBitmap;
    /**
     * Working angle, compared exactly with savedFace.rotationAngle in done. It is never wrapped,
     * so 36 right turns give 360 and count as a change.
     */
    float rotationAngle;
    /**
     * The blur shape and its outline form a pair and are replaced together in the tap handler.
     * These defaults hold until a mask is tapped.
     */
    int blurMaskResourceId = R.drawable.fullmaskblur;
    int outlineMaskResourceId = R.drawable.mask;
    ImageView faceView;
    ImageProcessingUtils imageProcessingUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_mask);
        imageProcessingUtils = new ImageProcessingUtils(getApplicationContext());

        // The face's bitmap is transient, so it is loaded again from its file or resource.
        savedFace = (SavedFace) getIntent().getSerializableExtra("savedFace");
        if (savedFace.isExternal) {
            faceBitmap = BitmapFactory.decodeFile(savedFace.filePath);
        } else {
            faceBitmap = BitmapFactory.decodeResource(getResources(), savedFace.resourceId);
            findViewById(R.id.deleteFaceButton).setVisibility(View.GONE);
        }
        rotationAngle = savedFace.rotationAngle;
        faceView = (ImageView) findViewById(R.id.adjustMaskFaceView);
        displayMasks();
        showFaceInMask();
    }

    private void displayMasks() {
        int thumbnailSize = getResources().getDisplayMetrics().heightPixels / 8;
        LinearLayout maskListView = (LinearLayout) findViewById(R.id.adjustMaskGallery);
        List<MaskDetails> maskDetailsList = new LoadingImageUtils().loadMasks(getResources(), getApplicationContext(), thumbnailSize);
        for (final MaskDetails maskDetails : maskDetailsList) {
            ImageView maskThumbnailView = new ImageView(this);
            maskThumbnailView.setImageBitmap(maskDetails.maskOutlineBitmap);
            maskThumbnailView.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
            maskThumbnailView.setOnClickListener(new View.OnClickListener() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                @Override
                public void onClick(View v) {
                    // A locked mask opens the prompt with no button names, so its positive button
                    // reads Upgrade and opens UpgradeActivity.
                    if (maskDetails.isMaskLocked) {
                        AlertDialogFragment alertFragment = new AlertDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("title", "Unlock Mask");
                        args.putString("message", "To unlock this mask, you need to upgrade to the Premium Version");
                        alertFragment.setArguments(args);
                        alertFragment.show(fragmentManager, "Alert Dialog Fragemnt");
                    } else {
                        blurMaskResourceId = maskDetails.maskBlurResourceId;
                        outlineMaskResourceId = maskDetails.maskOutlineResourceId;
                        // Written to the editor's statics on the tap itself, so the choice reaches
                        // the editor even when done hands back nothing. Back clears
                        // selectedMaskResourceId.
                        PhotoEditor.selectedMaskResourceId = blurMaskResourceId;
                        PhotoEditor.selectedOutlineMaskResourceId = outlineMaskResourceId;
                        showFaceInMask();
                    }
                }
            });
            maskListView.addView(maskThumbnailView);
        }
    }

    /**
     * Lays the face, turned by its angle, into the blur mask as the editor does, with the
     * outline on top.
     */
    private void showFaceInMask() {
        // The outline's size sets the canvas. The blur and the face are rescaled with maskHeight
        // given for both target sizes.
        Bitmap outline = BitmapFactory.decodeResource(getResources(), outlineMaskResourceId);
        int maskWidth = outline.getWidth();
        int maskHeight = outline.getHeight();
        Bitmap blur = BitmapFactory.decodeResource(getResources(), blurMaskResourceId);
        blur = imageProcessingUtils.rescaleimage(blur, maskHeight, maskHeight, blur.getWidth(), blur.getHeight());
        Bitmap face = imageProcessingUtils.rescaleimage(faceBitmap, maskHeight, maskHeight, faceBitmap.getWidth(), faceBitmap.getHeight());
        Bitmap mainBmp = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mainBmp);
        canvas.drawBitmap(blur, 0, 0, null);
        Paint mPaintMask = new Paint();
        mPaintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // save and restore keep the turn on the face alone, so the outline drawn last stays
        // upright and sits on top.
        canvas.save();
        canvas.rotate(rotationAngle, maskWidth / 2, maskHeight / 2);
        // If the rescaled face is maskHeight wide, this centres it: a mask 200 wide and 300 high
        // gives x = -50, so the face spans -50 to 250 around the centre 100.
        canvas.drawBitmap(face, ((maskHeight - maskWidth) / 2) * -1, 0, mPaintMask);
        canvas.restore();
        canvas.drawBitmap(outline, 0, 0, null);
        faceView.setImageBitmap(mainBmp);
    }

    public void turnLeft(View view) {
        rotationAngle -= ROTATION_STEP;
        showFaceInMask();
    }

    public void turnRight(View view) {
        rotationAngle += ROTATION_STEP;
        showFaceInMask();
    }

    /**
     * Reachable only for faces stored in files, since the button is hidden for built-in ones. The
     * editor reads hasMaskBeenDeleted when it resumes.
     */
    public void deleteFace(View view) {
        new File(savedFace.filePath).delete();
        PhotoEditor.hasMaskBeenDeleted = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves without the change, so a mask chosen here is dropped.
        PhotoEditor.selectedMaskResourceId = 0;
        super.onBackPressed();
    }

    public void done(View view) {
        // Turning right and then back left restores the same angle, and then nothing is handed
        // back.
        if (rotationAngle != savedFace.rotationAngle) {
            if (savedFace.isExternal) {
                // Stored again under the new angle, so the angle holds after a restart.
                try {
                    // The new copy is stored before the old file is deleted. A failed save keeps
                    // the old file and savedFace, and only the in-memory angle changes below.
                    SavedFace turnedFace = imageProcessingUtils.saveFaceToInternalStorage(faceBitmap, rotationAngle,
                            faceBitmap.getWidth(), faceBitmap.getHeight());
                    new File(savedFace.filePath).delete();
                    savedFace = turnedFace;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            savedFace.rotationAngle = rotationAngle;
            // Reattached because the serialized face arrives without its bitmap.
            savedFace.maskBitmap = faceBitmap;
            PhotoEditor.updatedMask = savedFace;
        }
        finish();
    }
}
