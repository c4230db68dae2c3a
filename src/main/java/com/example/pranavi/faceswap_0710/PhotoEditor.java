/*
 * An Android activity for pasting a face cut-out (the "mask") onto a photo. The user drags,
 * pinches and rotates the mask, tints it with two sliders, blends it into the photo, and saves or
 * shares the result. onCreate sizes the layout from the screen height and starts LoadingImages,
 * which decodes the bundled masks and builds the face and mask thumbnails off the UI thread; its
 * onPostExecute installs the editor layout and SetUIForPhotoEditor finishes sizing after layout.
 * The touch listeners, the blending code and the crop helpers all share imageViewMatrix (the
 * photo), maskMatrix and maskSquare (the mask), maskViewAfterBlur (the unfiltered face) and the
 * contrast and saturation values. A newly picked or captured photo goes through the static
 * imageBitmap before the activity restarts itself. Static fields read in onResume carry results
 * back from the mask editor screen.
 */
package com.example.pranavi.faceswap_0710;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Several fields are static, so their values outlive this instance. onResume acts on the hand-off
 * fields (hasMaskBeenDeleted, updatedMask, selectedMaskResourceId) once, and onPause resets them,
 * so only values written while another screen was in front take effect.
 */
public class PhotoEditor extends AppCompatActivity {

    /**
     * Click handler for a thumbnail in the detected-faces panel. It keeps the full-resolution crop
     * cut from the photo in loadDetecedFaces, taken before that crop was shrunk for the thumbnail,
     * so the face stored in the gallery is not the small preview.
     */
    private class AddDetectedFaceToFaceGallery implements View.OnClickListener{
        Bitmap detectedFace;
        AddDetectedFaceToFaceGallery(Bitmap detectedFace){
            this.detectedFace = detectedFace;
        }
        @Override
        public void onClick(View v) {
            // checkTotalFacesSaved returns true without counting for premium accounts, and counts
            // one more saved face for free accounts under the limit. At the limit it shows a
            // dialog and returns false at once, because the dialog's buttons only run later.
            if(checkTotalFacesSaved()){
                // Removing the tapped thumbnail stops the same detected face from being added
                // twice. When the last one goes, the whole panel slides away and the detected list
                // is emptied.
                detectedFacesListView.removeView(v);
                if(detectedFacesListView.getChildCount()==0){
                    closeFaceDetectedLayout(null);
                }
                // Setting the flag back to true lets detectFaces start another detection run.
                loadDetectedFaces = true;
                // The new face is inserted at index 0 of the strip, so the strip is scrolled to
                // its start to keep the insertion in view.
                HorizontalScrollView h = ((HorizontalScrollView)findViewById(R.id.horizontalFaceScrollView));
                h.smoothScrollTo(0,0);
                // Two views share the same bitmap. imageFaceView becomes the permanent strip entry
                // once the strip's slide ends. tempImageFaceView is a copy that flies across the
                // root layout and is removed when its animation ends.
                final ImageView imageFaceView = new ImageView(getApplicationContext());
                final ImageView tempImageFaceView = new ImageView(getApplicationContext());
                LinearLayout.LayoutParams paramsnew = new LinearLayout.LayoutParams(linearLayoutParam,
                        linearLayoutParam);
                imageFaceView.setLayoutParams(paramsnew);
                tempImageFaceView.setLayoutParams(paramsnew);
                imageFaceView.setImageBitmap(detectedFace);
                tempImageFaceView.setImageBitmap(detectedFace);
                // The strip slides right by one thumbnail width (linearLayoutParam) over 700 ms.
                // FaceListViewAnimationListener then snaps it back and inserts imageFaceView at
                // index 0, so the new face appears in the gap the slide opened.
                Animation anim = new TranslateAnimation(0, linearLayoutParam, 0, 0);
                anim.setAnimationListener(new FaceListViewAnimationListener(imageFaceView));
                anim.setDuration(700);
                faceListView.startAnimation(anim);
                final RelativeLayout photoEditorLayout = (RelativeLayout)findViewById(R.id.photoEditorLayout);
                photoEditorLayout.addView(tempImageFaceView);
                Animation anim1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scaletranslatedetecedface);
                anim1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tempImageFaceView.setVisibility(View.GONE);
                        photoEditorLayout.removeView(tempImageFaceView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                anim1.setDuration(700);
                tempImageFaceView.startAnimation(anim1);
                // Storing the face runs in the background. The strip entry only gets its
                // FaceSelection click listener in onPostExecute, after the save succeeds, so
                // tapping it earlier does nothing.
                new SaveFaceAsyncTask(imageFaceView,detectedFace).execute();
            }
        }
    }

    /**
     * Drag handler for the saturation star. The star's image matrix moves it vertically along the
     * slider, and its y position sets the saturation. The coloured face is redrawn on each DOWN
     * and MOVE. Positions are clamped between heightForButtons (top) and sliderHeight (bottom).
     */
    private class SaturationSliderTouchProcessing implements View.OnTouchListener{
        Matrix positionMatrix = new Matrix();
        Matrix savedPositionMatrix = new Matrix();
        PointF startPoint = new PointF();
        int sliderHeight;

        public SaturationSliderTouchProcessing(int sliderHeight){
            this.sliderHeight = sliderHeight;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView)v;
            // Only ACTION_DOWN and ACTION_MOVE change anything. Every other action just reapplies
            // the current matrix and is still consumed by returning true.
            switch ( event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    positionMatrix.set(view.getImageMatrix());
                    savedPositionMatrix.set(positionMatrix);
                    // The finger position is clamped into [heightForButtons, sliderHeight], so the
                    // star cannot leave the slider track.
                    float y = event.getY();
                    if(y>sliderHeight) y=sliderHeight;
                    if(y<heightForButtons) y=heightForButtons;
                    startPoint.set(0, y);
                    // setTranslate discards any earlier position, so on touch-down the star jumps
                    // to the clamped finger y and does not keep an offset from its old place.
                    positionMatrix.setTranslate(0, startPoint.y);
                    savedPositionMatrix.set(positionMatrix);

                    // The filter is applied to a copy of maskViewAfterBlur, so the unfiltered face
                    // stays the source for every later adjustment and no tint builds up. The
                    // outline is drawn on top afterwards, without the filter.
                    Bitmap bmp = maskViewAfterBlur.copy(Bitmap.Config.ARGB_8888, true);
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();

                    Bitmap bitmapResult = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                    Canvas canvasResult = new Canvas(bitmapResult);
                    Paint paint = new Paint();
                    // Saturation is y / sliderHeight × 1.5. For example, with sliderHeight 600 and
                    // y 400 it is 0.667 × 1.5 = 1.0, which leaves the colours unchanged. The
                    // bottom end gives 1.5, and the smallest value is reached at y =
                    // heightForButtons.
                    float leftSpan = sliderHeight+0;
                    float rightSpan = (1+0.5f);
                    float valueScaled = (y - 0)/leftSpan;
                    saturation = 0 + (valueScaled)*rightSpan;
                    paint.setColorFilter(applyContrastAndSaturation());
                    canvasResult.drawBitmap(bmp,0,0,paint);
                    canvasResult.drawBitmap(maskOutlineBitmap,0,0,null);
                    maskView.setImageBitmap(bitmapResult);
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    // Each MOVE starts again from the matrix saved on touch-down and adds the
                    // total finger travel. Because the saved matrix is a pure translation to the
                    // start y, the result places the star exactly at the clamped current y.
                    positionMatrix.set(savedPositionMatrix);
                    float y = event.getY();
                    if(y>sliderHeight) y=sliderHeight;
                    if(y<heightForButtons) y=heightForButtons;
                    positionMatrix.postTranslate(0, y - startPoint.y);

                    Bitmap bmp = maskViewAfterBlur.copy(Bitmap.Config.ARGB_8888, true);
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();

                    Bitmap bitmapResult = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                    Canvas canvasResult = new Canvas(bitmapResult);
                    Paint paint = new Paint();
                    float leftSpan = sliderHeight+0;
                    float rightSpan = (1+0.5f);
                    float valueScaled = (y - 0)/leftSpan;
                    // Same mapping as on touch-down, so the colour follows the finger continuously
                    // while dragging.
                    saturation = 0 + (valueScaled)*rightSpan;
                    paint.setColorFilter(applyContrastAndSaturation());
                    canvasResult.drawBitmap(bmp,0,0,paint);
                    canvasResult.drawBitmap(maskOutlineBitmap,0,0,null);
                    maskView.setImageBitmap(bitmapResult);
                }
                break;
            }
            view.setImageMatrix(positionMatrix);
            return true;
        }
    }

    /**
     * Drag handler for the lightness star. It works like the saturation handler but writes
     * contrast instead, mapped linearly from −0.5 at y = 0 to +0.5 at y = sliderHeight.
     */
    public class LightnessSliderTouchProcessing implements View.OnTouchListener{
        Matrix positionMatrix = new Matrix();
        Matrix savedPositionMatrix = new Matrix();
        PointF startPoint = new PointF();
        int sliderHeight;

        public LightnessSliderTouchProcessing(int sliderHeight){
            this.sliderHeight = sliderHeight;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView)v;
            switch ( event.getAction() & MotionEvent.ACTION_MASK)
            {

                case MotionEvent.ACTION_DOWN:
                {
                    positionMatrix.set(view.getImageMatrix());
                    savedPositionMatrix.set(positionMatrix);
                    float y = event.getY();
                    if(y>sliderHeight) y=sliderHeight;
                    if(y<heightForButtons) y=heightForButtons;
                    startPoint.set(0, y);
                    positionMatrix.setTranslate(0, startPoint.y);
                    savedPositionMatrix.set(positionMatrix);

                    Bitmap bmp = maskViewAfterBlur.copy(Bitmap.Config.ARGB_8888, true);
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();

                    Bitmap bitmapResult = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                    Canvas canvasResult = new Canvas(bitmapResult);
                    Paint paint = new Paint();
                    float leftSpan = sliderHeight+0;
                    float rightSpan = 1;
                    float valueScaled = (y - 0)/leftSpan;
                    // contrast = y / sliderHeight − 0.5. For example, with sliderHeight 600 and y
                    // 300 this is 0, the neutral value. y = 600 gives +0.5, and y =
                    // heightForButtons gives the lowest reachable value.
                    contrast = -0.5f + (valueScaled)*rightSpan;
                    paint.setColorFilter(applyContrastAndSaturation());
                    canvasResult.drawBitmap(bmp,0,0,paint);
                    canvasResult.drawBitmap(maskOutlineBitmap,0,0,null);
                    maskView.setImageBitmap(bitmapResult);
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    positionMatrix.set(savedPositionMatrix);

                    float y = event.getY();
                    if(y>sliderHeight) y=sliderHeight;
                    if(y<heightForButtons) y=heightForButtons;
                    positionMatrix.postTranslate(0, y - startPoint.y);

                    Bitmap bmp = maskViewAfterBlur.copy(Bitmap.Config.ARGB_8888, true);
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();

                    Bitmap bitmapResult = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                    Canvas canvasResult = new Canvas(bitmapResult);
                    Paint paint = new Paint();
                    float leftSpan = sliderHeight+0;
                    float rightSpan = 1;
                    float valueScaled = (y - 0)/leftSpan;
                    // Recomputed on each move with the same formula as on touch-down, so the tint
                    // tracks the star's position.
                    contrast = -0.5f + (valueScaled)*rightSpan;
                    paint.setColorFilter(applyContrastAndSaturation());
                    canvasResult.drawBitmap(bmp,0,0,paint);
                    canvasResult.drawBitmap(maskOutlineBitmap,0,0,null);
                    maskView.setImageBitmap(bitmapResult);

                }
                break;
            }
            view.setImageMatrix(positionMatrix);
            return true;
        }
    }

    /**
     * First stage of setup. It shows a loading layout, decodes the default blur mask and outline,
     * and builds every face and mask thumbnail in the background. It then swaps in the editor
     * layout and attaches the thumbnails on the UI thread.
     */
    private class LoadingImages extends AsyncTask<String,Void,String> {
        AdRequest adRequest;

        @Override
        protected void onPreExecute(){
            // This runs on the UI thread and replaces the content view. Until onPostExecute
            // installs the editor layout, findViewById only sees the loading screen's views.
            setContentView(R.layout.loading_photoeditor);
            findViewById(R.id.mainSpinner1).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            bitmapBlurMask = BitmapFactory.decodeResource(getResources(),R.drawable.fullmaskblur);
            outlineBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.maskoutline11);
            // The ad request is only built for free accounts. onPostExecute loads it into the
            // banner.
            if(!AccountInformation.isPremiumAccount){
                adRequest = new AdRequest.Builder().build();
            }
            // Both loaders create ImageViews and fill imageViews and maskViews. The views are only
            // added to the strips later, in displayFaces and displayMasks.
            loadFaces();
            loadMasks();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            // imageBitmap is the static photo hand-off. When it is null, the editor layout is
            // never installed and the loading screen stays.
            if(imageBitmap!=null) {
                setContentView(R.layout.activity_photo_editor);
                SetUIForPhotoEditor();
                // Free accounts get the banner and the first interstitial request. Premium
                // accounts have the banner view removed from the layout.
                if (!AccountInformation.isPremiumAccount) {
                    AdView mAdView = (AdView) findViewById(R.id.adView);
                    mAdView.loadAd(adRequest);
                    requestNewInterstitial();
                } else {
                    detectFaceTranslationY = linearLayoutParam;
                    AdView mAdView = (AdView) findViewById(R.id.adView);
                    RelativeLayout photoEditorLayout = (RelativeLayout) findViewById(R.id.photoEditorLayout);
                    photoEditorLayout.removeView(mAdView);
                }
                // The thumbnails built in the background are attached to their strips here, on the
                // UI thread.
                displayFaces();
                displayMasks();
                // getPreferences uses a file private to this activity. The firstTime flag is
                // written false right after the tutorial prompt is shown, so the prompt appears
                // only once.
                SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
                boolean userFirstTime = sharedPreferences.getBoolean("firstTime", true);
                if (userFirstTime) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AlertDialogFragment alertFragment = new AlertDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", "Tutorial");
                    args.putString("message", "As this is the first time you have used the app, would you like to see the tutorial?");
                    args.putString("positiveButton","Tutorial");
                    args.putString("negativeButton","Skip");
                    alertFragment.setArguments(args);
                    alertFragment.show(fragmentManager, "Alert Dialog Fragemnt");
                    SharedPreferences EditorSettings = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = EditorSettings.edit();
                    editor.putBoolean("firstTime",false);
                    editor.apply();
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs android.media.FaceDetector on the photo behind a full-screen popup. When at least one
     * usable face is found, it slides the detected-faces panel into view.
     */
    private class LoadDetectedFacesInImage extends AsyncTask<String,Void,String>{
        @Override
        protected  void  onPreExecute(){
            // The popup is anchored to the detect button's window and covers the whole screen,
            // blocking input while detection runs.
            View layout = ((LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.detectingfaces,null);
            popupWindow = new PopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,true);
            ImageView view = (ImageView)findViewById(R.id.detectFaceButton);
            popupWindow.showAtLocation(view, Gravity.TOP,0,0);
        }

        @Override
        protected String doInBackground(String... params) {
            loadDetecedFaces();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            // The popup is dismissed before the results are checked. With no usable faces, the
            // panel stays hidden.
            popupWindow.dismiss();
            if(detectedFaceViews.size()>0){
                RelativeLayout faceDetectedLayout = (RelativeLayout) findViewById(R.id.faceDetectedLayout);
                faceDetectedLayout.setVisibility(View.VISIBLE);
                // The panel slides down by detectFaceTranslationY. closeFaceDetectedLayout slides
                // it back by the same negative amount.
                faceDetectedLayout.animate().translationY(detectFaceTranslationY);
                displayDetectedFaces();
            }
            ImageView detectFaceButton = (ImageView)findViewById(R.id.detectFaceButton);
            // The detect button is removed from the frame after every run, whether or not a face
            // was found.
            frameLayout.removeView(detectFaceButton);
        }
    }

    /**
     * Stores a face in the saved-face gallery off the UI thread. With a null detectedFaceBitmap it
     * crops the current photo under the mask. Otherwise it stores the given detected-face crop.
     * The thumbnail view is wired to the stored face when the save completes.
     */
    public class SaveFaceAsyncTask extends AsyncTask<String,Void,String>{
        Bitmap selectedFaceForStorage;
        SavedFace savedFace = null;
        ImageView imageFaceView;
        Bitmap detectedFaceBitmap;
        public SaveFaceAsyncTask(ImageView imageFaceView,Bitmap detectedFaceBitmap){
            this.imageFaceView = imageFaceView;
            this.detectedFaceBitmap=detectedFaceBitmap;
        }

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... params) {
            // getBetterQualityImageInsideMask crops from the photo bitmap in its own pixels,
            // rather than from the screen-sized render that getImageInsideMask uses for the strip
            // preview.
            if(detectedFaceBitmap==null) {
                selectedFaceForStorage = getBetterQualityImageInsideMask();
            }
            else {
                selectedFaceForStorage = detectedFaceBitmap;
            }
            try {
                // The rotation angle is read from maskMatrix, so a rotated mask stores its angle
                // with the face. An IOException leaves savedFace null, and the thumbnail then
                // never becomes clickable.
                savedFace = imageProcessingUtils.saveFaceToInternalStorage(selectedFaceForStorage,
                        imageProcessingUtils.getRotationAngle(maskMatrix),linearLayoutParam,linearLayoutParam);
            }
            catch (IOException e){
                e.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            if(savedFace!=null)
                imageFaceView.setOnClickListener(new FaceSelection(savedFace));
        }
    }

    /**
     * Click handler for a face in the strip. It hides both tips, marks a face as selected, resets
     * the colour adjustments and renders the face into the mask.
     */
    private class FaceSelection implements View.OnClickListener{
        SavedFace _savedFace;
        public FaceSelection(SavedFace savedFace){
            this._savedFace=savedFace;
        }
        @Override
        public void onClick(View v) {
            recordActionAndDisplayAd();
            tip1View.setVisibility(View.GONE);
            tip2View.setVisibility(View.GONE);
            ImageView viewToBeMasked = (ImageView)v;
            isFaceSelected = true;
            // contrast 0 and saturation 1 make applyContrastAndSaturation an identity filter. A
            // newly chosen face therefore starts uncoloured, although the slider stars stay where
            // they were.
            contrast = 0;
            saturation = 1;
            performAllActionsOnFaceClick(viewToBeMasked,_savedFace);
        }
    }

    /**
     * Finishes the strip slide: clearAnimation snaps the strip back to its place, then the new
     * thumbnail is inserted at index 0 with the same border and padding as the other strip
     * entries.
     */
    private class FaceListViewAnimationListener implements Animation.AnimationListener {
        ImageView imageFaceView;

        public FaceListViewAnimationListener(ImageView imageFaceView){
            this.imageFaceView = imageFaceView;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            faceListView.clearAnimation();
            imageFaceView.setBackgroundResource(R.drawable.filmstripborderblack);
            imageFaceView.setPadding(0, 20, 0, 20);
            faceListView.addView(imageFaceView,0);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Click handler for a mask-shape thumbnail. It swaps in that shape's blur and outline bitmaps,
     * re-renders the current face with them, and highlights the tapped thumbnail while restoring
     * the previously highlighted one.
     */
    private class BlurMaskProcessing implements View.OnClickListener{

        int outlineMaskResourceId,blurMaskResourceId;

        public BlurMaskProcessing(int outlineResId,int blurMaskResId){
            this.outlineMaskResourceId = outlineResId;
            this.blurMaskResourceId = blurMaskResId;
        }

        @Override
        public void onClick(View v) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("MaskAction")
                    .setAction("Mask_Pressed")
                    .build());
            recordActionAndDisplayAd();
            bitmapBlurMask = BitmapFactory.decodeResource(getResources(),blurMaskResourceId);
            outlineBitmap = BitmapFactory.decodeResource(getResources(),outlineMaskResourceId);
            // performAllActionsOnFaceClick is called with the same view as before, which would
            // normally open AdjustMask. Clearing the flag suppresses that, and the method sets it
            // back to true at its end.
            callAdjustMaskActivity = false;
            // This re-renders the current face. pickMask only opens the mask strip while
            // isFaceSelected is true.
            performAllActionsOnFaceClick(previousSelectedFaceView,detailsOfCurrentFaceSelected);

            // The previous mask thumbnail gets back its unhighlighted bitmap, kept at the end of
            // this method.
            if(previousSelectedMaskBitmap!=null && previousSelectedMaskView!=null){
                previousSelectedMaskView.setPadding(0,20,0,20);
                previousSelectedMaskView.setImageBitmap(previousSelectedMaskBitmap);
            }
            // The view's bitmap before highlighting is the plain thumbnail. A copy of it is kept
            // at the end of this method to restore it later.
            Bitmap highlightSelectedMaskBitmap = ((BitmapDrawable)((ImageView)v).getDrawable()).getBitmap();
            Bitmap borderBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.selectedimageborder);
            borderBitmap = imageProcessingUtils.rescaleimage(borderBitmap,heightForButtons,heightForButtons,
                    borderBitmap.getWidth(),borderBitmap.getHeight());
            // Horizontal offset that centres the thumbnail in a heightForButtons square. For
            // example, with heightForButtons 144 and a 100 px wide thumbnail: (144 − 100) >> 1 =
            // 22.
            int centre = (heightForButtons-highlightSelectedMaskBitmap.getWidth())>>1;
            Bitmap mainbmp = Bitmap.createBitmap(heightForButtons, heightForButtons, Bitmap.Config.ARGB_8888);
            Canvas outlineCanvas = new Canvas(mainbmp);
            outlineCanvas.drawBitmap(highlightSelectedMaskBitmap,centre,0,null);
            // The border is drawn 10% larger about the square's centre, so it frames the outside
            // of the thumbnail instead of covering it.
            outlineCanvas.scale(1.1f,1.1f,heightForButtons/2,heightForButtons/2);
            outlineCanvas.drawBitmap(borderBitmap,0,0,null);
            ((ImageView)v).setImageBitmap(mainbmp);
            previousSelectedMaskView = (ImageView)v;
            previousSelectedMaskBitmap = highlightSelectedMaskBitmap.copy(Bitmap.Config.ARGB_8888,true);
        }
    }

    /**
     * Premium state as read in onCreate. onResume compares it with the stored preference and
     * restarts the activity when the two differ.
     */
    boolean isPremiumUser;

    MarshMallowPermission marshMallowPermission;

    Tracker mTracker;

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    static final int REQUEST_IMAGE_PICK = 2;

    DisplayMetrics displayMetrics;

    PopupWindow popupWindow;

    /**
     * Static, so the path set before the camera starts is still there when onActivityResult runs;
     * the saved state brings it back into a new process.
     */
    static String mCurrentPhotoPathWithoutFile;

    /**
     * The photo being edited. onActivityResult sets it before the activity restarts itself, and
     * LoadingImages and SetUIForPhotoEditor read it. SetUIForPhotoEditor may replace it with a
     * downscaled copy.
     */
    static Bitmap imageBitmap;

    /**
     * RGB_565 copy of the photo taken before any downscaling. Face detection runs on it;
     * android.media.FaceDetector requires that pixel format.
     */
    Bitmap imageBitmapBeforeRescale;

    /**
     * The photo as it was before the latest blend. undoMerge puts it back.
     */
    Bitmap imageBitmapBeforeMerge;

    /**
     * The mask view's bitmap captured at the end of the blend animation. undoMerge shows it again.
     */
    Bitmap mergedFaceBitmap;

    /**
     * Upper limit for either side of the displayed photo, set in onCreate.
     */
    int MAX_DISPLAY_SIZE;

    ImageProcessingUtils imageProcessingUtils;

    /**
     * The empty mask frame. It is drawn over the face on every redraw and shown alone when no face
     * is selected, and its pixel size fixes maskWidth and maskHeight.
     */
    Bitmap maskOutlineBitmap;

    static int selectedMaskResourceId = 0;

    static int selectedOutlineMaskResourceId = 0;

    /**
     * When true on resume, the selected face's thumbnail is removed, the editor is cleared and the
     * saved-face count drops by one.
     */
    static boolean hasMaskBeenDeleted = false;

    /**
     * Gate for opening AdjustMask when the already selected face is tapped again. Callers that
     * re-render on purpose clear it first.
     */
    static boolean callAdjustMaskActivity = true;

    /**
     * When set on resume, it replaces the selected face's data and its click listener.
     */
    static SavedFace updatedMask = null;

    /**
     * Height of the photo area: 76% of the screen height.
     */
    int maxImageDisplayHeight;

    /**
     * Height of the bottom button rows: whatever is left after the photo area and the face strip.
     * On a 1920 px tall screen: linearLayoutParam 288, maxImageDisplayHeight 1459, so
     * heightForButtons = 1920 − (1459 + 288) = 173.
     */
    int heightForButtons;

    ImageView saturationSliderView,lightnessSliderView,saturationStarView,lightnessStarView,tip1View,tip2View;

    LinearLayout faceListView,maskListView,detectedFacesListView;

    ImageView imageView,maskView;

    FrameLayout frameLayout;

    int height,width;

    /**
     * MAX_NUMBER_OF_FACES sizes both the FaceDetector and the result array.
     * NUMBER_OF_FACES_DETECTED holds findFaces' count, which can be no larger.
     */
    int MAX_NUMBER_OF_FACES = 15,NUMBER_OF_FACES_DETECTED;

    /**
     * Side length of the square face-strip thumbnails: 15% of the screen height. It is also the
     * slide distance for the strip animation.
     */
    int linearLayoutParam;

    /**
     * Unscaled pixel size of the mask outline. The current values below follow pinch-zoom on the
     * mask.
     */
    int maskHeight,maskWidth;

    float currentMaskHeight,currentMaskWidth;

    int FLIP_VERTICAL = 1;

    int FLIP_HORIZONTAL = 2;

    /**
     * The selected face composited into the blur mask, without any colour filter. Every redraw
     * filters a copy of it, and flipMask replaces it with a mirrored version.
     */
    Bitmap maskViewAfterBlur;

    String PREFS_NAME = "faceswapPreferences";

    /**
     * Face thumbnails built in the background and attached by displayFaces. Saved faces come
     * first.
     */
    List<ImageView> imageViews = new ArrayList<ImageView>();

    List<ImageView> maskViews = new ArrayList<ImageView>();

    List<ImageView> detectedFaceViews = new ArrayList<ImageView>();

    /**
     * Number of faces in the saved gallery, checked against the free-account limit in
     * checkTotalFacesSaved.
     */
    int totalSavedImages = 0;

    /**
     * Height reserved for the banner ad: 0 for premium accounts, otherwise chosen from the screen
     * height in onCreate. The button bars are lifted by this amount.
     */
    float bannerHeight = 0;

    /**
     * The photo's transform, and a snapshot of it from gesture start that each MOVE rebuilds from.
     */
    Matrix imageViewMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * maskMatrix is the mask's full transform, including rotation. maskSquare below receives the
     * same translations and scales but no rotation, and hit testing and cropping use it as an
     * axis-aligned box.
     */
    Matrix maskMatrix = new Matrix();
    Matrix savedMaskMatrix = new Matrix();
    PointF startPoint = new PointF();
    PointF imageStartPoint = new PointF();
    PointF midPoint = new PointF();
    PointF imageMidPoint = new PointF();
    float oldDist = 1f;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Gesture state for the mask. It starts as ROTATE, so a MOVE before any touch-down matches
     * neither branch. ImageMode tracks the photo's gesture separately.
     */
    int mode = ROTATE;
    int ImageMode = NONE;
    private float initialDegree = 0f;
    /**
     * contrast runs from about −0.5 to +0.5 and saturation from 0 to 1.5 through the sliders. 0
     * and 1 are the neutral values.
     */
    private float contrast=0;
    private float saturation=1;
    private float newRotation = 0;
    private float[] lastEvent = null;
    static final int ROTATE = 3;

    /**
     * Interstitial-gated actions counted since the last interstitial.
     */
    int actionCount;

    Bitmap bitmapBlurMask,outlineBitmap;
    Bitmap previousSelectedMaskBitmap;
    ImageView previousSelectedMaskView;

    /**
     * maskSquare mirrors maskMatrix without rotation, and savedMaskSquare is its gesture-start
     * snapshot.
     */
    Matrix savedMaskSquare = new Matrix();
    Matrix maskSquare = new Matrix();
    /**
     * Whether the mask picker strip is slid out of view. pickMask toggles it.
     */
    boolean maskScrollViewIsHidden = true;

    /**
     * True while the flip icon shows its normal state. Each successful flip toggles it, but the
     * face itself is simply mirrored each time.
     */
    boolean isFlipped = true;

    /**
     * Set when the mask is touched or the edit tools are closed. Cleared after a save, so the next
     * save needs the mask to be touched again.
     */
    boolean allowSavingFace = false;

    /**
     * Gates flip, mask picking, colouring, editing and blending. It is cleared when the editor is
     * reset and set again by choosing a face or undoing a blend.
     */
    boolean isFaceSelected = false;

    /**
     * The currently highlighted face thumbnail and its data. They are used to restore the plain
     * thumbnail, to detect a second tap and to re-render after a mask change.
     */
    ImageView previousSelectedFaceView;
    SavedFace detailsOfCurrentFaceSelected;

    /**
     * detectFaces only starts a run while this is true. displayDetectedFaces clears it and
     * emptying the list sets it again.
     */
    boolean loadDetectedFaces = true;

    List celebrityImageIdList = new ArrayList<>();

    /**
     * Distance the detected-faces panel and the undo button slide: one thumbnail height.
     */
    float detectFaceTranslationY;

    InterstitialAd mInterstitialAd;

    /**
     * Time of the last touch-down on the photo. An ACTION_UP within 80 ms of it counts as a tap
     * and triggers a blend.
     */
    long touchTime = 0;

    /**
     * Time of the last interstitial, or of activity creation, used to space out ads.
     */
    long lastTimeOfAdDisplay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path, so a capture result can still be found after the
        // process was recreated.
        if (savedInstanceState != null) {
            mCurrentPhotoPathWithoutFile = savedInstanceState.getString("photoPath");
        }

        marshMallowPermission = new MarshMallowPermission(this);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The premium flag is read from its own preference file into the shared AccountInformation
        // holder, and a snapshot is kept for onResume.
        SharedPreferences sharedPreferences = getSharedPreferences("PREF_PREMIUM", Context.MODE_PRIVATE);
        AccountInformation.isPremiumAccount = sharedPreferences.getBoolean("premium", false);
        isPremiumUser = AccountInformation.isPremiumAccount;

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (!AccountInformation.isPremiumAccount) {
            // FLAG_SECURE blocks screenshots and screen recording of this window for free
            // accounts.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

            // The banner height is picked from the screen height in dp: up to 400 dp gives 32 dp,
            // up to 720 dp gives 50 dp, otherwise 90 dp. For example, 1920 px at density 3 is 640
            // dp, which gives a 50 dp banner of 150 px.
            if(displayMetrics.heightPixels<=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics()))
                bannerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
            else if(displayMetrics.heightPixels<=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 720, getResources().getDisplayMetrics()))
                bannerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            else bannerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            // Each closed interstitial immediately requests the next one, so one is usually loaded
            // when recordActionAndDisplayAd or saveFinalImage checks.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
        }
        // The ad timer starts at creation, so the first interstitial also waits the full minimum
        // interval.
        lastTimeOfAdDisplay = SystemClock.uptimeMillis();
        imageProcessingUtils = new ImageProcessingUtils(getApplicationContext());
        // The screen height is split into 15% for the face strip and 76% for the photo area. The
        // rest goes to the button rows; see heightForButtons for a worked example.
        linearLayoutParam = (int)(displayMetrics.heightPixels*0.15f);
        maxImageDisplayHeight = (int)(displayMetrics.heightPixels*0.76f);
        heightForButtons = displayMetrics.heightPixels-(maxImageDisplayHeight+linearLayoutParam);
        detectFaceTranslationY = linearLayoutParam;

        MAX_DISPLAY_SIZE = 2048;

        // Setup continues asynchronously, and the editor's views only exist after
        // LoadingImages.onPostExecute.
        new LoadingImages().execute();
    }

    /**
     * Only called for free accounts, the only case in which mInterstitialAd is created.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output path across process death, so onActivityResult can still open
        // and delete the temporary file.
        outState.putString("photoPath", mCurrentPhotoPathWithoutFile);
    }

    @Override
    protected void  onResume(){
        super.onResume();
        mTracker.setScreenName("PhotoEditor_Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The premium flag is read again. If it changed while away, the activity restarts itself
        // with the same intent so ads, layout and locks are rebuilt for the new state.
        SharedPreferences sharedPreferences = getSharedPreferences("PREF_PREMIUM", Context.MODE_PRIVATE);
        AccountInformation.isPremiumAccount = sharedPreferences.getBoolean("premium", false);
        if(isPremiumUser!=AccountInformation.isPremiumAccount){
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        // The three hand-off cases are exclusive and checked in this order: a deleted face, then
        // an updated face, then just a new mask shape.
        if(hasMaskBeenDeleted){
            // The deleted face's thumbnail is dropped, the mask shows its empty outline, the
            // editor is reset and the saved-face count is reduced.
            faceListView.removeView(previousSelectedFaceView);
            maskView.setImageBitmap(maskOutlineBitmap);
            clearScreen(null);
            totalSavedImages--;
        }
        else if(updatedMask!=null){
            // A mask shape chosen together with the face edit is loaded before re-rendering.
            // Without one, the current blur and outline stay.
            if(selectedMaskResourceId!=0 && selectedOutlineMaskResourceId!=0) {
                bitmapBlurMask = BitmapFactory.decodeResource(getResources(), selectedMaskResourceId);
                outlineBitmap = BitmapFactory.decodeResource(getResources(), selectedOutlineMaskResourceId);
            }
            // Re-rendering with the same previous view would otherwise open AdjustMask again right
            // after returning from it.
            callAdjustMaskActivity = false;
            // The thumbnail's listener is replaced, so later taps select the updated face data
            // rather than the old one.
            previousSelectedFaceView.setOnClickListener(new FaceSelection(updatedMask));
            performAllActionsOnFaceClick(previousSelectedFaceView,updatedMask);
        }
        else if(selectedMaskResourceId!=0 && selectedOutlineMaskResourceId!=0) {
            bitmapBlurMask = BitmapFactory.decodeResource(getResources(), selectedMaskResourceId);
            outlineBitmap = BitmapFactory.decodeResource(getResources(), selectedOutlineMaskResourceId);
            callAdjustMaskActivity = false;
            performAllActionsOnFaceClick(previousSelectedFaceView,detailsOfCurrentFaceSelected);
        }
    }

    @Override
    protected void  onPause(){
        super.onPause();
        // Clearing selectedMaskResourceId alone is enough to disable the mask-shape cases, because
        // both onResume checks require both ids to be non-zero.
        hasMaskBeenDeleted = false;
        updatedMask = null;
        callAdjustMaskActivity = true;
        selectedMaskResourceId = 0;
    }

    /**
     * Mirrors the selected face left to right and redraws it with the current colour filter and
     * outline. Without a selected face it only shows an alert.
     */
    public void flipMask(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ToolsAction")
                .setAction("Tools_Flip_Pressed")
                .build());
        ImageView imageView = (ImageView)view;
        if(isFaceSelected) {
            // The mirrored bitmap replaces the source, so later slider redraws and blends use the
            // flipped face. Flipping again mirrors it back.
            maskViewAfterBlur = flip(maskViewAfterBlur, FLIP_HORIZONTAL);
            Bitmap bmp = maskViewAfterBlur.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap bitmapResult = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvasResult = new Canvas(bitmapResult);
            Paint paint = new Paint();
            paint.setColorFilter(applyContrastAndSaturation());
            canvasResult.drawBitmap(bmp, 0, 0, paint);
            canvasResult.drawBitmap(maskOutlineBitmap, 0, 0, null);
            maskView.setImageBitmap(bitmapResult);
            if (isFlipped) {
                imageView.setImageResource(R.drawable.fliphighlighted);
                isFlipped = false;
            } else {
                imageView.setImageResource(R.drawable.flip);
                isFlipped = true;
            }
        }
        else{
            showAlert("Please select a face before flipping it !");
        }
    }

    /**
     * Returns a mirrored copy of src: FLIP_VERTICAL flips top to bottom, FLIP_HORIZONTAL flips
     * left to right, and any other type returns null. createBitmap with a matrix places the
     * mirrored result back at the origin, so it keeps src's size.
     */
    public Bitmap flip(Bitmap src, int type) {

        Matrix matrix = new Matrix();

        if (type == FLIP_VERTICAL) {
            matrix.preScale(1.0f, -1.0f);
        } else if (type == FLIP_HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            return null;
        }

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Binds the editor's views. The sizing work is posted to the frame layout so it runs after a
     * layout pass, when the frame's width and height are known.
     */
    public void SetUIForPhotoEditor(){

        saturationSliderView = (ImageView)findViewById(R.id.saturationSlider);
        saturationStarView = (ImageView)findViewById(R.id.saturationStar);
        lightnessSliderView = (ImageView)findViewById(R.id.lightnessSlider);
        lightnessStarView = (ImageView)findViewById(R.id.lightnessStar);
        tip1View = (ImageView)findViewById(R.id.tip1View);
        tip2View = (ImageView)findViewById(R.id.tip2View);

        // The colour sliders and their stars stay hidden until changeColorMask shows them.
        saturationSliderView.setVisibility(View.INVISIBLE);
        saturationStarView.setVisibility(View.GONE);
        lightnessSliderView.setVisibility(View.GONE);
        lightnessStarView.setVisibility(View.GONE);

        faceListView = (LinearLayout)findViewById(R.id.celebrityFaceGallery);
        maskListView = (LinearLayout)findViewById(R.id.maskGallery);
        detectedFacesListView = (LinearLayout)findViewById(R.id.faceDetectedGallery);
        imageView = (ImageView)findViewById(R.id.photoEditorImageView);
        maskView = (ImageView)findViewById(R.id.maskView);
        frameLayout = (FrameLayout)findViewById(R.id.photoEditorFrameLayout);

        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                width = imageBitmap.getWidth();
                height = imageBitmap.getHeight();

                if (imageBitmap != null && !imageBitmap.isRecycled()) {
                    // The RGB_565 copy is taken before any downscale, so face detection sees the
                    // full-resolution photo.
                    imageBitmapBeforeRescale = imageBitmap.copy(Bitmap.Config.RGB_565, true);
                }
                // Photos wider or taller than MAX_DISPLAY_SIZE are rescaled into a 1844 × 1844
                // box: 2048 minus 10%, where 2048 × 10 / 100 = 204 in integer arithmetic.
                if (width > MAX_DISPLAY_SIZE || height > MAX_DISPLAY_SIZE) {
                    int tenPercentReduction = ((MAX_DISPLAY_SIZE * 10) / 100);
                    imageBitmap = imageProcessingUtils.rescaleimage(imageBitmap, MAX_DISPLAY_SIZE - tenPercentReduction
                            , MAX_DISPLAY_SIZE - tenPercentReduction, width, height);
                    width = imageBitmap.getWidth();
                    height = imageBitmap.getHeight();
                    System.out.println("scaled " + width + " " + height);
                }

                // The matrix fits the whole photo into the screen width × maxImageDisplayHeight
                // area, centred. Touch gestures then modify this matrix.
                RectF initialImageRect = new RectF(0f, 0f, width, height);
                RectF layoutRect = new RectF(0f, 0f, displayMetrics.widthPixels, maxImageDisplayHeight);
                imageView.setImageBitmap(imageBitmap);
                imageViewMatrix = imageView.getImageMatrix();
                imageViewMatrix.setRectToRect(initialImageRect, layoutRect, Matrix.ScaleToFit.CENTER);
                imageView.setImageMatrix(imageViewMatrix);


                // The mask outline is decoded here, and its pixel size becomes the base size used
                // by every crop and render of the mask.
                maskOutlineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mask);

                maskView.setImageBitmap(maskOutlineBitmap);

                currentMaskWidth = maskWidth = maskOutlineBitmap.getWidth();
                currentMaskHeight = maskHeight = maskOutlineBitmap.getHeight();

                // The mask starts at a third of the frame's width and height. maskSquare and
                // maskMatrix start identical and only differ once the mask is rotated.
                maskSquare.setTranslate(frameLayout.getWidth() / 3, frameLayout.getHeight() / 3);
                maskMatrix.setTranslate(frameLayout.getWidth() / 3, frameLayout.getHeight() / 3);

                maskView.setImageMatrix(maskMatrix);

                LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

                LinearLayout maskbuttonLayout = (LinearLayout) findViewById(R.id.maskButtonLayout);

                RelativeLayout faceDetectedLayout = (RelativeLayout) findViewById(R.id.faceDetectedLayout);
                // The detected-faces panel is one button row tall.
                faceDetectedLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        heightForButtons));

                HorizontalScrollView maskScrollView = (HorizontalScrollView) findViewById(R.id.horizontalMaskScroll);

                maskScrollView.setVisibility(View.GONE);
                faceDetectedLayout.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        heightForButtons);

                // The main button bar sits at the bottom, lifted by the banner height. The mask
                // tool bar shares its position but stays invisible until a face is selected.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                buttonLayout.setLayoutParams(params);

                buttonLayout.setTranslationY(bannerHeight * -1);
                maskbuttonLayout.setLayoutParams(params);
                maskbuttonLayout.setVisibility(View.INVISIBLE);

                // Each of the five main buttons takes a fifth of the screen width. The six mask
                // tools below each take a sixth.
                LinearLayout.LayoutParams paramButtons = new LinearLayout.LayoutParams(displayMetrics.widthPixels / 5, heightForButtons);
                ImageView helpButton = (ImageView) findViewById(R.id.helpButton);
                helpButton.setLayoutParams(paramButtons);
                ImageView openMenuButton = (ImageView) findViewById(R.id.openMenuButton);
                openMenuButton.setLayoutParams(paramButtons);
                ImageView saveFaceButton = (ImageView) findViewById(R.id.saveFaceButton);
                saveFaceButton.setLayoutParams(paramButtons);
                ImageView finalSaveButton = (ImageView) findViewById(R.id.finalSaveButton);
                finalSaveButton.setLayoutParams(paramButtons);
                ImageView shareButton = (ImageView) findViewById(R.id.shareButton);
                shareButton.setLayoutParams(paramButtons);
                ImageView detectFaceButton = (ImageView) findViewById(R.id.detectFaceButton);
                // The detect and undo-blend buttons span the full width at button height.
                detectFaceButton.getLayoutParams().height = heightForButtons;
                detectFaceButton.getLayoutParams().width = displayMetrics.widthPixels;
                ImageView undoMergeButton = (ImageView) findViewById(R.id.undoMergeButtonIndependent);
                undoMergeButton.getLayoutParams().height = heightForButtons;
                undoMergeButton.getLayoutParams().width = displayMetrics.widthPixels;

                LinearLayout.LayoutParams paramButtons1 = new LinearLayout.LayoutParams(displayMetrics.widthPixels / 6, heightForButtons);
                ImageView pickMaskButton = (ImageView) findViewById(R.id.pickMaskButton);
                pickMaskButton.setLayoutParams(paramButtons1);
                ImageView clearScreenButton = (ImageView) findViewById(R.id.clearScreenButton);
                clearScreenButton.setLayoutParams(paramButtons1);
                ImageView mergeButton = (ImageView) findViewById(R.id.mergeButton);
                mergeButton.setLayoutParams(paramButtons1);
                ImageView flipButton = (ImageView) findViewById(R.id.flipButton);
                flipButton.setLayoutParams(paramButtons1);
                ImageView changeColorButton = (ImageView) findViewById(R.id.changeColorButton);
                changeColorButton.setLayoutParams(paramButtons1);
                ImageView editMaskButton = (ImageView) findViewById(R.id.editMaskButton);
                editMaskButton.setLayoutParams(paramButtons1);

                // Touch handling is installed last, after every view it touches has been sized.
                setTouchListeners();

            }
        });
    }

    /**
     * Ignored while detected faces are still listed. Otherwise any open panel is closed and
     * emptied before a new detection run starts.
     */
    public void detectFaces(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AutoDetectAction")
                .setAction("Autodetect_Pressed")
                .build());
        if(loadDetectedFaces){
            closeFaceDetectedLayout(null);
            new LoadDetectedFacesInImage().execute();
        }
    }

    /**
     * Slides the detected-faces panel up out of view and clears its thumbnails. The panel also
     * closes when its last face is added to the gallery.
     */
    public void closeFaceDetectedLayout(View view){
        RelativeLayout faceDetectedLayout = (RelativeLayout) findViewById(R.id.faceDetectedLayout);
        faceDetectedLayout.animate().translationY(detectFaceTranslationY*-1);
        emptyDetectedFaceList();
    }

    /**
     * Runs in LoadDetectedFacesInImage's background thread. It fills detectedFaceViews with one
     * thumbnail per face that is large enough, and displayDetectedFaces attaches them later.
     */
    public void loadDetecedFaces(){
        loadDetectedFaces = true;
        if(imageBitmapBeforeRescale!=null){
            int w = imageBitmapBeforeRescale.getWidth();
            int h = imageBitmapBeforeRescale.getHeight();

            // FaceDetector needs an even image width
            if(1 == (imageBitmapBeforeRescale.getWidth() % 2)) {
                w=w+1;
                // The width is widened by one pixel through scaling, and w is updated to match,
                // because the FaceDetector's dimensions must equal the bitmap's.
                imageBitmapBeforeRescale = Bitmap.createScaledBitmap(imageBitmapBeforeRescale,w,h,false);
            }


            // findFaces returns how many entries of detectedFaces it filled, at most
            // MAX_NUMBER_OF_FACES.
            FaceDetector.Face[] detectedFaces = new FaceDetector.Face[MAX_NUMBER_OF_FACES];
            FaceDetector faceDetector = new FaceDetector(w,h,MAX_NUMBER_OF_FACES);

            NUMBER_OF_FACES_DETECTED = faceDetector.findFaces(imageBitmapBeforeRescale,detectedFaces);
            for(int i=0;i<NUMBER_OF_FACES_DETECTED;i++){
                FaceDetector.Face face = detectedFaces[i];
                PointF myMidPoint = new PointF();
                face.getMidPoint(myMidPoint);
                float myEyesDistance = face.eyesDistance();
                System.out.println(myMidPoint + " eye distance  "+myEyesDistance);
                // Faces whose eyes are 70 px or less apart in the full-resolution photo are
                // skipped.
                if(myEyesDistance>70) {
                    // The crop is a square of 3 × eye distance, starting 1.5 eye distances left of
                    // and 1.2 above the eye midpoint. For example, a midpoint of (500, 400) with
                    // eye distance 100 gives x = 350, y = 280 and a 300 × 300 box.
                    int x = (int) (myMidPoint.x - (myEyesDistance * 1.5));
                    int y = (int) (myMidPoint.y - (myEyesDistance * 1.2));
                    int w1 = (int) (myEyesDistance * 3);
                    int h1 = (int) (myEyesDistance * 3);

                    // The box is clipped to the photo. For example, x = −50 shrinks w1 by 50 and
                    // sets x = 0. The right and bottom edges are trimmed the same way, so
                    // createBitmap stays within bounds.
                    if(x<0){
                        w1=w1-(x*-1);
                        x = 0;
                    }

                    if(y<0){
                        h1=h1-(y*-1);
                        y=0;
                    }

                    if((x+w1)>imageBitmapBeforeRescale.getWidth()){
                        w1=w1-((x+w1)-imageBitmapBeforeRescale.getWidth());
                    }

                    if((y+h1)>imageBitmapBeforeRescale.getHeight()){
                        h1=h1-((y+h1)-imageBitmapBeforeRescale.getHeight());
                    }

                    Bitmap bmp = Bitmap.createBitmap(imageBitmapBeforeRescale, x, y, w1, h1);
                    // The view is built here but only added to the panel in displayDetectedFaces
                    // on the UI thread.
                    final ImageView detectedFaceView = new ImageView(this);
                    // The listener receives the full-size crop. Only the displayed bitmap is
                    // shrunk to a heightForButtons square on the next line.
                    detectedFaceView.setOnClickListener(new AddDetectedFaceToFaceGallery(bmp));
                    bmp = imageProcessingUtils.rescaleimage(bmp, heightForButtons, heightForButtons, bmp.getWidth(), bmp.getHeight());
                    detectedFaceView.setImageBitmap(bmp);
                    detectedFaceView.setPadding(10, 10, 10, 10);
                    detectedFaceView.setLayoutParams(new LinearLayout.LayoutParams(heightForButtons, heightForButtons));
                    detectedFaceViews.add(detectedFaceView);
                }
            }
        }
    }

    /**
     * Detaches every detected thumbnail and starts a fresh list, re-enabling detection.
     */
    private void emptyDetectedFaceList(){
        loadDetectedFaces = true;
        for(int index=0;index<detectedFaceViews.size();index++){
            detectedFacesListView.removeView(detectedFaceViews.get(index));
        }
        detectedFaceViews = new ArrayList<>();
    }

    /**
     * Runs in the background. It builds thumbnails for the bundled faces, then puts the user's
     * saved faces in front of them and records how many are saved.
     */
    public void loadFaces(){
        celebrityImageIdList = new LoadingImageUtils().loadImages("celebrityface");
        LinearLayout.LayoutParams paramsnew = new LinearLayout.LayoutParams(linearLayoutParam,
                linearLayoutParam);
        for (int index=0;index<celebrityImageIdList.size();index++){
            // The list is raw, so each element is cast to int; they are drawable resource ids.
            final int imagefaceId = (int)celebrityImageIdList.get(index);
            final ImageView imageFaceView = new ImageView(this);
            imageFaceView.setBackgroundResource(R.drawable.filmstripborderblack);
            Bitmap maskbmp = BitmapFactory.decodeResource(getResources(),imagefaceId);
            maskbmp = imageProcessingUtils.rescaleimage(maskbmp,linearLayoutParam,linearLayoutParam,
                    maskbmp.getWidth(),maskbmp.getHeight());
            imageFaceView.setImageBitmap(maskbmp);
            imageFaceView.setPadding(0, 20, 0, 20);
            imageFaceView.setLayoutParams(paramsnew);
            // The "more" entry is not selectable. It only prompts for the premium upgrade.
            if (R.drawable.moreicon == imagefaceId) {
                imageFaceView.setOnClickListener(new View.OnClickListener() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    @Override
                    public void onClick(View v) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("PromptUpgradeMoreFacesAction")
                                .setAction("Prompt_More_Faces")
                                .build());
                        AlertDialogFragment alertFragment = new AlertDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("title", "Unlock Faces");
                        args.putString("message", "To unlock loads more faces, you need to upgrade to the Premium Version");
                        alertFragment.setArguments(args);
                        alertFragment.show(fragmentManager, "Alert Dialog Fragemnt");
                    }
                });
            }
            else{
                // A bundled face becomes a SavedFace with no rotation, marked as not external and
                // carrying its resource id.
                final SavedFace savedFace = new SavedFace();
                savedFace.maskBitmap = maskbmp;
                savedFace.rotationAngle = 0f;
                savedFace.isExternal = false;
                savedFace.resourceId = imagefaceId;
                imageFaceView.setOnClickListener(new FaceSelection(savedFace));
            }
            imageViews.add(imageFaceView);
        }
        // Each saved face is inserted at index 0, so saved faces end up before the bundled ones
        // and in reverse of the order loadImageFromStorage returns.
        List<SavedFace> savedFaceImages = imageProcessingUtils.loadImageFromStorage();
        if(savedFaceImages!=null) {
            for (final SavedFace savedFaceImage : savedFaceImages) {
                final ImageView savedFaceImageView = new ImageView(this);
                savedFaceImage.maskBitmap = imageProcessingUtils.rescaleimage(savedFaceImage.maskBitmap,linearLayoutParam,
                        linearLayoutParam,savedFaceImage.maskBitmap.getWidth(),savedFaceImage.maskBitmap.getHeight());
                savedFaceImageView.setImageBitmap(savedFaceImage.maskBitmap);
                savedFaceImageView.setBackgroundResource(R.drawable.filmstripborderblack);
                savedFaceImageView.setPadding(0, 20, 0, 20);
                savedFaceImageView.setLayoutParams(paramsnew);
                savedFaceImageView.setOnClickListener(new FaceSelection(savedFaceImage));
                imageViews.add(0, savedFaceImageView);
            }
            // Only saved faces count towards the limit. A null list leaves the count at 0.
            totalSavedImages = savedFaceImages.size();
        }
    }

    public void displayDetectedFaces(){
        // Clearing the flag blocks another detection run until the list is emptied.
        loadDetectedFaces=false;
        for(int index=0;index<detectedFaceViews.size();index++){
            detectedFacesListView.addView(detectedFaceViews.get(index));
        }
    }

    public void displayFaces(){
        for (int index=0;index<imageViews.size();index++){
            faceListView.addView(imageViews.get(index));
        }
    }

    /**
     * Builds the mask-shape thumbnails. Locked shapes show an upgrade prompt; the others get a
     * BlurMaskProcessing listener with their outline and blur resource ids.
     */
    public void loadMasks(){
        List<MaskDetails> maskDetailsList = new LoadingImageUtils().loadMasks(getResources(),getApplicationContext(),heightForButtons);
        for (int index=0;index<maskDetailsList.size();index++){
            final ImageView imageFaceView = new ImageView(this);
            imageFaceView.setImageBitmap(maskDetailsList.get(index).maskOutlineBitmap);
            imageFaceView.setPadding(0, 20, 0, 20);
            imageFaceView.setLayoutParams(new LinearLayout.LayoutParams(heightForButtons,heightForButtons));
            if (maskDetailsList.get(index).isMaskLocked) {
                imageFaceView.setOnClickListener(new View.OnClickListener() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    @Override
                    public void onClick(View v) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("PromptUpgradeMoreMasksAction")
                                .setAction("Prompt_More_Masks")
                                .build());
                        AlertDialogFragment alertFragment = new AlertDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("title", "Unlock Mask");
                        args.putString("message", "To unlock this mask, you need to upgrade to the Premium Version");
                        alertFragment.setArguments(args);
                        alertFragment.show(fragmentManager, "Alert Dialog Fragemnt");
                    }
                });
            }
            else {
                imageFaceView.setOnClickListener(new BlurMaskProcessing(maskDetailsList.get(index).maskOutlineResourceId,
                        maskDetailsList.get(index).maskBlurResourceId));
            }
            maskViews.add(imageFaceView);
        }
    }

    public void displayMasks(){
        for (int index=0;index<maskViews.size();index++){
            maskListView.addView(maskViews.get(index));
        }
    }

    private void setTouchListeners(){

        // The slider's size is only known after layout, so the star listeners are created in a
        // posted runnable. Their bottom limit is the slider height plus half its width; for
        // example, a 500 px tall, 80 px wide slider gives 540.
        saturationSliderView.post(new Runnable() {
            @Override
            public void run() {
                int sliderHeight = saturationSliderView.getHeight()+(saturationSliderView.getWidth()/2);

                // Both stars use the saturation slider's measured height, so the two sliders are
                // assumed to be the same size.
                saturationStarView.setOnTouchListener(new SaturationSliderTouchProcessing(sliderHeight));

                lightnessStarView.setOnTouchListener(new LightnessSliderTouchProcessing(sliderHeight));
            }
        });

        saturationSliderView.setVisibility(View.GONE);

        maskView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean returnVal = false;
                // Touches outside the mask's hit box leave returnVal false, so the mask view does
                // not consume them.
                if(!isMaskTouched(event)){
                    imageView.onTouchEvent(event);
                }
                else {
                    ImageView view = (ImageView)v;
                    switch ( event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Touching the mask allows the next save of the framed face.
                            allowSavingFace = true;
                            tip2View.setVisibility(View.GONE);
                            // Both mask matrices are snapshotted at gesture start. Each MOVE
                            // rebuilds from these snapshots plus the total finger travel, so small
                            // steps do not pile up.
                            maskMatrix.set(view.getImageMatrix());
                            savedMaskMatrix.set(maskMatrix);
                            savedMaskSquare.set(maskSquare);
                            startPoint.set(event.getX(), event.getY());
                            mode = DRAG;
                            lastEvent = null;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // The gesture only switches to rotate-and-scale when the two fingers
                            // are more than 10 px apart, which keeps oldDist from being a
                            // near-zero divisor.
                            oldDist = spacing(event);
                            if (oldDist > 10f) {
                                savedMaskMatrix.set(maskMatrix);
                                savedMaskSquare.set(maskSquare);
                                mode = ROTATE;
                                midPoint(midPoint, event);
                            }
                            lastEvent = new float[4];
                            lastEvent[0] = event.getX(0);
                            lastEvent[1] = event.getX(1);
                            lastEvent[2] = event.getY(0);
                            lastEvent[3] = event.getY(1);
                            // The angle between the two fingers at this moment is the zero
                            // reference for rotation during the gesture.
                            initialDegree = rotation(event);
                            break;
                        case MotionEvent.ACTION_UP:
                            // a tap blends the face into the photo, otherwise refresh the preview like a pointer up
                            if(hasClicked(startPoint,event)||(SystemClock.uptimeMillis()-touchTime)<80){
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("BlendAction")
                                        .setAction("Blend_Tap_Face")
                                        .build());
                                // Returning here skips the setImageMatrix call at the end of the
                                // listener. The blend resets the screen anyway.
                                mergeMaskAndImage(null);
                                return true;
                            }
                        case MotionEvent.ACTION_POINTER_UP:
                            lastEvent = null;
                            // On lifting a finger, the framed region is re-rendered into the save
                            // button as a preview.
                            getImageInsideMask(true);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // A drag needs exactly one pointer. After one of two fingers lifts,
                            // mode stays ROTATE, so the mask stays still until a new touch-down.
                            if (mode == DRAG && event.getPointerCount() == 1) {
                                maskMatrix.set(savedMaskMatrix);
                                maskSquare.set(savedMaskSquare);
                                maskMatrix.postTranslate(event.getX() - startPoint.x,
                                        event.getY() - startPoint.y);

                                maskSquare.postTranslate(event.getX() - startPoint.x,
                                        event.getY() - startPoint.y);

                            } else if (mode == ROTATE && event.getPointerCount() == 2) {
                                // Scale and rotation are both rebuilt from the gesture-start
                                // snapshot. Scaling happens about the finger midpoint, and the
                                // rotation only goes into maskMatrix, so maskSquare stays
                                // axis-aligned.
                                maskMatrix.set(savedMaskMatrix);
                                float newDist = spacing(event);
                                if (newDist > 10f) {
                                    maskSquare.set(savedMaskSquare);
                                    // For example, fingers 200 px apart at the start and 300 px
                                    // now give a scale of 1.5.
                                    float scale = newDist / oldDist;
                                    maskMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                    maskSquare.postScale(scale, scale, midPoint.x, midPoint.y);
                                }
                                newRotation = rotation(event);
                                // r is the total rotation since the second finger went down: from
                                // 10° to 40° gives 30°. It turns about the centre of the unrotated
                                // mask box, taken from maskSquare's translation plus half the
                                // current mask size.
                                float r = newRotation - initialDegree;
                                float[] f = new float[9];
                                maskSquare.getValues(f);
                                float x = f[2];
                                float y = f[5];
                                float xc = x + (currentMaskWidth) / 2;
                                float yc = y + (currentMaskHeight) / 2;
                                maskMatrix.postRotate(r, xc, yc);
                            }

                            // The current mask size follows maskSquare's scale. For example,
                            // maskHeight 300 at scale 1.5 gives currentMaskHeight 450, which the
                            // hit test and the crop use.
                            float[] matrixValues = new float[9];
                            maskSquare.getValues(matrixValues);
                            float currentScaleX = matrixValues[Matrix.MSCALE_X];
                            float currentScaleY = matrixValues[Matrix.MSCALE_Y];
                            currentMaskHeight = maskHeight * currentScaleY;
                            currentMaskWidth = maskWidth * currentScaleX;

                            break;
                    }
                    view.setImageMatrix(maskMatrix);
                    returnVal = true;
                }
                return returnVal;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Recorded so a short press can count as a tap even when the finger moved
                        // slightly.
                        touchTime = SystemClock.uptimeMillis();
                        tip1View.setVisibility(View.GONE);
                        imageViewMatrix.set(view.getImageMatrix());
                        savedMatrix.set(imageViewMatrix);
                        imageStartPoint.set(event.getX(), event.getY());
                        ImageMode = DRAG;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = spacing(event);
                        // Zoom only starts with the fingers more than 10 px apart, for the same
                        // divisor reason as on the mask.
                        if (oldDist > 10f) {
                            savedMatrix.set(imageViewMatrix);
                            midPoint(imageMidPoint, event);
                            ImageMode = ZOOM;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // a tap blends the face into the photo, otherwise refresh the preview like a pointer up
                        if(hasClicked(imageStartPoint,event)||(SystemClock.uptimeMillis()-touchTime)< 80){
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("BlendAction")
                                    .setAction("Blend_Tap_Background")
                                    .build());
                            mergeMaskAndImage(null);
                            return true;
                        }
                    case MotionEvent.ACTION_POINTER_UP:
                        ImageMode = NONE;
                        getImageInsideMask(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (ImageMode == DRAG) {
                            imageViewMatrix.set(savedMatrix);
                            imageViewMatrix.postTranslate(event.getX() - imageStartPoint.x,
                                    event.getY() - imageStartPoint.y);
                        } else if (ImageMode == ZOOM) {
                            float newDist = spacing(event);
                            if (newDist > 10f) {
                                imageViewMatrix.set(savedMatrix);
                                // The zoom is clamped to between 0.3× and 3×. For example, a pinch
                                // that would reach 0.25 gets a further postScale of 0.3 / 0.25 =
                                // 1.2 about the same midpoint, landing on 0.3.
                                float scale = (newDist / oldDist);
                                float[] f = new float[9];
                                imageViewMatrix.postScale(scale, scale, imageMidPoint.x, imageMidPoint.y);
                                imageViewMatrix.getValues(f);
                                float scaleX = f[Matrix.MSCALE_X];
                                float scaleY = f[Matrix.MSCALE_Y];
                                if(scaleX<=0.3f){
                                    imageViewMatrix.postScale(0.3f/scaleX,0.3f/scaleY,imageMidPoint.x,imageMidPoint.y);
                                }
                                else if(scaleX>=3.0f){
                                    imageViewMatrix.postScale(3.0f/scaleX,3.0f/scaleY,imageMidPoint.x,imageMidPoint.y);
                                }
                            }
                          }

                        // The edge check runs after both drag and zoom, using the photo's
                        // on-screen bounds: translation plus bitmap size × scale.
                        float[] matrixValues = new float[9];
                        imageViewMatrix.getValues(matrixValues);
                        float currentY = matrixValues[Matrix.MTRANS_Y];
                        float currentX = matrixValues[Matrix.MTRANS_X];
                        float currentScale = matrixValues[Matrix.MSCALE_X];
                        float currentHeight = height*currentScale;
                        float currentWidth = width*currentScale;

                        float newX = currentX;
                        float newY = currentY;

                        RectF drawingRect = new RectF(newX, newY, newX+currentWidth, newY+currentHeight);
                        RectF layoutRect = new RectF(0f,0f,frameLayout.getWidth(),frameLayout.getHeight());

                        // keep the photo from being dragged away from the frame edges
                        float diffUp = Math.min(layoutRect.bottom - drawingRect.bottom, layoutRect.top - drawingRect.top);
                        float diffDown = Math.max(layoutRect.bottom - drawingRect.bottom, layoutRect.top - drawingRect.top);
                        float diffLeft = Math.min(layoutRect.left - drawingRect.left, layoutRect.right - drawingRect.right);
                        float diffRight = Math.max(layoutRect.left - drawingRect.left, layoutRect.right - drawingRect.right);

                        float x = 0;
                        float y = 0;
                        // Each axis takes the smaller of its two edge gaps. For example, in a 1000
                        // px tall frame, a 1000 px image at top −300 and bottom 700 gets both gaps
                        // 300 and moves down 300. A 1500 px image at top −800 moves down 300,
                        // leaving no gap at the bottom. A 500 px image at top −100 moves down 100,
                        // so a small photo can sit anywhere inside but never past an edge.
                        if(diffUp>0){
                            y = y + diffUp;
                        }
                        if(diffDown<0){
                            y = y + diffDown;
                        }
                        if(diffLeft>0){
                            x = x + diffLeft;
                        }
                        if(diffRight<0){
                            x = x + diffRight;
                        }
                        imageViewMatrix.postTranslate(x,y); 
                        break;
                }
                view.setImageMatrix(imageViewMatrix);

                return true;
            }
        });
    }

    /**
     * A tap means the up event has exactly the same coordinates as the recorded start point.
     */
    private boolean hasClicked(PointF imageStartPoint,MotionEvent event) {
        if(imageStartPoint.x==event.getX()&&imageStartPoint.y==event.getY()){
            return true;
        }
        return false;
    }


    /**
     * Distance between pointers 0 and 1. It needs at least two pointers in the event.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Angle in degrees, −180 to 180, of the line from pointer 1 to pointer 0.
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        float degree = (float) Math.toDegrees(radians);
        return degree;
    }

    /**
     * The hit box is a square whose corner is maskSquare's translation divided by 1.2 and whose
     * side is 1.3 × currentMaskHeight. For example, a translation of (300, 400) with
     * currentMaskHeight 200 gives a box from (250, 333.3) to (510, 593.3).
     */
    private Boolean isMaskTouched(MotionEvent event){
        float mscale = 1.2f;
        float mscale1 = 1.3f;
        float[] f = new float[9];
        maskSquare.getValues(f);
        float x = f[Matrix.MTRANS_X]/mscale;
        float y = f[Matrix.MTRANS_Y]/mscale;
        RectF maskArea = new RectF(x,y,(currentMaskHeight*mscale1)+x,(currentMaskHeight*mscale1)+y);
        if(maskArea.contains(event.getX(),event.getY())){
            return true;
        }
        return false;
    }

    /**
     * Crops the region under the mask from the photo's own bitmap rather than the screen render.
     * The mask box is mapped into bitmap coordinates by undoing the photo's translation and scale,
     * and the result is a square whose area outside the photo is transparent.
     */
    private Bitmap getBetterQualityImageInsideMask() {

        float[] f = new float[9];

        imageViewMatrix.getValues(f);

        float imx = f[Matrix.MTRANS_X];
        float imy = f[Matrix.MTRANS_Y];
        float scaleX = f[Matrix.MSCALE_X];
        float scaleY = f[Matrix.MSCALE_Y];

        Bitmap imgbmp = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        imgbmp = imgbmp.copy(Bitmap.Config.ARGB_8888,true);

        // map the mask square from screen coordinates into bitmap coordinates
        Matrix tempMaskMatrix = new Matrix();

        tempMaskMatrix.set(maskSquare);

        // The box is moved left by half the difference between mask height and width, so the
        // square crop is centred over the narrower mask.
        tempMaskMatrix.postTranslate((((currentMaskHeight-currentMaskWidth)/2))*-1,0);

        tempMaskMatrix.postTranslate(-1*imx,-1*imy);

        // For example, a photo at scale 0.5 with translation (100, 50) and a mask box at (300,
        // 250) with scale 1 maps to (400, 400) with scale 2. The crop side becomes 2 × maskHeight
        // bitmap pixels.
        tempMaskMatrix.postScale(1/scaleX,1/scaleY);

        f = new float[9];

        tempMaskMatrix.getValues(f);

        int maskX = (int)f[Matrix.MTRANS_X];
        int maskY = (int)f[Matrix.MTRANS_Y];

        float maskScaleX = f[Matrix.MSCALE_X];
        float maskScaleY = f[Matrix.MSCALE_Y];

        int w = (int)(maskHeight*maskScaleX);
        int h = (int)(maskHeight*maskScaleY);

        int toDrawX = 0;
        int toDrawY = 0;

        // A negative offset clips the crop and turns into a drawing offset in the output, so the
        // visible part stays where it was relative to the mask.
        if(maskX<0){
            toDrawX = maskX*-1;
            w=w-toDrawX;
            maskX=0;
        }

        if(maskY<0){
            toDrawY = maskY*-1;
            h=h-toDrawY;
            maskY=0;
        }

        if((maskX+w)>imgbmp.getWidth()){
            w=w-((maskX+w)-imgbmp.getWidth());
        }

        if((maskY+h)>imgbmp.getHeight()){
            h=h-((maskY+h)-imgbmp.getHeight());
        }

        // Width and height are kept at least 1, because createBitmap rejects zero or negative
        // sizes when the mask lies entirely off the photo.
        w=w<=0?1:w;
        h=h<=0?1:h;

        Bitmap bmp = Bitmap.createBitmap(imgbmp, maskX, maskY, w, h);

        // The output square's side uses the horizontal scale for both dimensions.
        Bitmap mainbmp = Bitmap.createBitmap((int)(maskHeight*maskScaleX), (int)(maskHeight*maskScaleX), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mainbmp);

        canvas.drawBitmap(bmp,toDrawX,toDrawY,null);

        return mainbmp;
    }

    /**
     * Renders the photo exactly as shown into a frame-sized bitmap, then cuts the square under the
     * mask in screen pixels. With showInsideButton it draws a small preview into the save button
     * and returns null; otherwise it returns the crop, currentMaskHeight pixels square.
     */
    private Bitmap getImageInsideMask(boolean showInsideButton){

        Bitmap mainbmp = Bitmap.createBitmap(frameLayout.getWidth(), frameLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap imgbmp = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        Canvas canvas = new Canvas(mainbmp);
        canvas.drawBitmap(imgbmp,imageViewMatrix,null);

        float[] f = new float[9];

        maskSquare.getValues(f);

        int maskX = (int)(f[Matrix.MTRANS_X]-((currentMaskHeight-currentMaskWidth)/2));
        int maskY = (int)f[Matrix.MTRANS_Y];

        float maskScaleX = f[Matrix.MSCALE_X];
        float maskScaleY = f[Matrix.MSCALE_Y];

        int w = (int)(maskHeight*maskScaleX);
        int h = (int)(maskHeight*maskScaleY);

        int imageWidth = mainbmp.getWidth();
        int imageHeight = mainbmp.getHeight();

        int toDrawX=0,toDrawY=0;

        if(maskX<0){
            toDrawX = maskX*-1;
            w=w-toDrawX;
            maskX=0;
        }

        if(maskY<0){
            toDrawY = maskY*-1;
            h=h-toDrawY;
            maskY=0;
        }

        if((maskX+w)>imageWidth){
            w=w-((maskX+w)-imageWidth);
        }
        if((maskY+h)>imageHeight){
            h=h-((maskY+h)-imageHeight);
        }

        w=w<=0?1:w;
        h=h<=0?1:h;

        Bitmap bmp = Bitmap.createBitmap(mainbmp, maskX, maskY, w, h);

        mainbmp = Bitmap.createBitmap((int)currentMaskHeight, (int)currentMaskHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas1 = new Canvas(mainbmp);

        canvas1.drawBitmap(bmp,toDrawX,toDrawY,null);

        // draw a preview of the face onto the save button instead of returning it
        if(showInsideButton) {
            ImageView saveButton = ((ImageView) findViewById(R.id.saveFaceButton));

            // The crop is fitted to the button with the smaller scale, then reduced to 70%. For
            // example, a 180 × 150 button and a 300 px crop give 0.6 and 0.5, so 0.5 × 0.7 = 0.35,
            // a 105 px preview.
            float xScale = (float) saveButton.getWidth() / mainbmp.getWidth();
            float yScale = (float) saveButton.getHeight() / mainbmp.getHeight();

            xScale = xScale <= yScale ? xScale : yScale;

            Matrix scaledMatrix = new Matrix();
            scaledMatrix.postScale(xScale, xScale);
            scaledMatrix.postScale(0.7f, 0.7f);

            mainbmp = Bitmap.createBitmap(mainbmp, 0, 0, mainbmp.getWidth(), mainbmp.getHeight(), scaledMatrix, true);

            Bitmap buttonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.savefacenotborderbutton);
            buttonBitmap = imageProcessingUtils.rescaleimage(buttonBitmap,saveButton.getWidth(),saveButton.getHeight(),
                    buttonBitmap.getWidth(),buttonBitmap.getHeight());

            Canvas c = new Canvas(buttonBitmap);

            // The preview is centred horizontally and placed 10 px below the button's top.
            int center = (buttonBitmap.getWidth() - mainbmp.getWidth())/2;

            c.drawBitmap(mainbmp, center, 10, null);

            saveButton.setImageBitmap(buttonBitmap);

            mainbmp = null;
        }
        return mainbmp;
    }

    /**
     * Adds the framed face to the saved gallery, with the same animations as adding a detected
     * face. The strip shows the screen-resolution crop, while SaveFaceAsyncTask, given null,
     * stores a crop from the full photo.
     */
    public void saveFaceToDevice(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SaveFaceAction")
                .setAction("Save_Face_Pressed")
                .build());
        if(allowSavingFace) {
            if(checkTotalFacesSaved()) {
                // Cleared before anything else, so a second press does nothing until the mask is
                // touched again or the tools are reset.
                allowSavingFace = false;
                ImageView saveButton = ((ImageView) findViewById(R.id.saveFaceButton));
                saveButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.savefacebutton));
                final Bitmap selectedFace = getImageInsideMask(false);
                HorizontalScrollView h = ((HorizontalScrollView)findViewById(R.id.horizontalFaceScrollView));
                h.smoothScrollTo(0,0);
                final ImageView imageFaceView = new ImageView(this);
                final ImageView tempImageFaceView = new ImageView(this);
                LinearLayout.LayoutParams paramsnew = new LinearLayout.LayoutParams(linearLayoutParam,
                        linearLayoutParam);
                imageFaceView.setLayoutParams(paramsnew);
                tempImageFaceView.setLayoutParams(paramsnew);
                imageFaceView.setImageBitmap(selectedFace);
                tempImageFaceView.setImageBitmap(selectedFace);
                Animation anim = new TranslateAnimation(0, linearLayoutParam, 0, 0);
                anim.setAnimationListener(new FaceListViewAnimationListener(imageFaceView));
                anim.setDuration(700);
                faceListView.startAnimation(anim);
                final RelativeLayout photoEditorLayout = (RelativeLayout)findViewById(R.id.photoEditorLayout);
                photoEditorLayout.addView(tempImageFaceView);
                Animation anim1 = AnimationUtils.loadAnimation(this,R.anim.scaletranslatefaceimage);
                anim1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tempImageFaceView.setVisibility(View.GONE);
                        photoEditorLayout.removeView(tempImageFaceView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                anim1.setDuration(700);
                tempImageFaceView.startAnimation(anim1);
                new SaveFaceAsyncTask(imageFaceView,null).execute();
            }
        }
    }

    /**
     * Enforces the free-account limit on saved faces. The return value is what the caller uses:
     * true permits the save, and for free accounts under the limit the count has already been
     * raised. At the limit, one of two dialogs opens and the method returns false.
     */
    private boolean checkTotalFacesSaved(){
        // A one-element array so the dialog's listener can write to it. The method returns before
        // any button can be pressed, so it returns false in both dialog cases.
        final boolean[] allowSavingFace = {false};
        if(!AccountInformation.isPremiumAccount){
            if(totalSavedImages<getMaximumAllowedSavedFaces()){
                totalSavedImages++;
            }
            else{
                if(!isReviewAdded()){
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("PromptUpgradeSaveFacesAction")
                            .setAction("Prompt_With_Review")
                            .build());
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertTheme);
                    alertDialogBuilder.setTitle("Maximum 6 Faces reached")
                            .setMessage("We hope you are having fun so far! To save 6 more faces, write us a review. 5 Stars would be greatly appreciated!")
                            .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(PhotoEditor.this, UpgradeActivity.class));
                                    PhotoEditor.this.finish();
                                }
                            })
                            .setNeutralButton("Write a review", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The market URI opens the store app. If no activity handles
                                    // it, the store's web page is opened instead.
                                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    try {
                                        startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                                    }
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("ReviewAction")
                                            .setAction("Review_Pressed")
                                            .build());
                                    addReview();
                                    allowSavingFace[0] = true;
                                    // The stored limit is always twice the base default, not twice
                                    // the current limit, so further calls give the same value.
                                    setMaximumAllowedSavedFaces();
                                    // The activity finishes after sending the user to the store,
                                    // so the new limit is read on the next visit.
                                    PhotoEditor.this.finish();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {

                            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setBackgroundResource(R.drawable.btn_bar_holo_dark);
                            Button neutralButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                            neutralButton.setBackgroundResource(R.drawable.btn_bar_holo_dark);
                            Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setBackgroundResource(R.drawable.btn_bar_holo_dark);
                        }
                    });
                    alertDialog.show();
                }
                else{
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("PromptUpgradeSaveFacesAction")
                            .setAction("Prompt_After_Review")
                            .build());
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertTheme);
                    alertDialogBuilder.setTitle("Maximum 12 Faces reached")
                            .setMessage("Upgrade to the Premium Version to save unlimited faces OR delete a face from the \"Edit Face\" screen.")
                            .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(PhotoEditor.this, UpgradeActivity.class));
                                    PhotoEditor.this.finish();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setBackgroundResource(R.drawable.btn_bar_holo_dark);
                            Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setBackgroundResource(R.drawable.btn_bar_holo_dark);
                        }
                    });
                    alertDialog.show();
                }
                return allowSavingFace[0];
            }
        }
        return true;
    }

    /**
     * Puts back the photo from before the last blend and shows the blended face on the mask view
     * again. maskViewAfterBlur and the colour values are untouched by the blend, so editing
     * carries on with the same face.
     */
    public void undoMerge(View view){
        if(imageBitmapBeforeMerge!=null) {
            imageView.setImageBitmap(imageBitmapBeforeMerge);
        }
        maskView.setImageBitmap(mergedFaceBitmap);
        isFaceSelected = true;
        LinearLayout maskButtonLayout = (LinearLayout)findViewById(R.id.maskButtonLayout);
        maskButtonLayout.setVisibility(View.VISIBLE);
        // The mask tool bar slides up by its own height plus the banner, the same place
        // performAllActionsOnFaceClick puts it. The undo button slides back out.
        maskButtonLayout.animate().translationY((heightForButtons+bannerHeight)*-1);
        ImageView undoMergeButton = (ImageView)findViewById(R.id.undoMergeButtonIndependent);
        undoMergeButton.animate().translationY(detectFaceTranslationY*-1);
    }

    /**
     * Paints the filtered face into a copy of the photo bitmap at the mask's position, mapped from
     * screen to bitmap coordinates. The previous photo is kept for undo, then the mask view fades
     * before the editor resets.
     */
    public void mergeMaskAndImage(View view){
        if(view!=null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("BlendAction")
                    .setAction("Blend_Tap_Button")
                    .build());
        }

        if(isFaceSelected) {
            float[] f = new float[9];

            imageViewMatrix.getValues(f);

            float imx = f[Matrix.MTRANS_X];
            float imy = f[Matrix.MTRANS_Y];
            float scaleX = f[Matrix.MSCALE_X];
            float scaleY = f[Matrix.MSCALE_Y];

            Bitmap imgbmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            imgbmp = imgbmp.copy(Bitmap.Config.ARGB_8888, true);
            imageBitmapBeforeMerge = imgbmp.copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(imgbmp);

            Bitmap maskbmp = maskViewAfterBlur;

            Matrix tempMaskMatrix = new Matrix();

            // maskMatrix is used rather than maskSquare, so the mask's rotation carries into the
            // photo. For example, a mask translated to (300, 250) at scale 1 over a photo at scale
            // 0.5 with translation (100, 50) is drawn at (400, 400) at twice the size.
            tempMaskMatrix.set(maskMatrix);

            tempMaskMatrix.postTranslate(-1 * imx, -1 * imy);

            tempMaskMatrix.postScale(1 / scaleX, 1 / scaleY);

            Paint paint = new Paint();
            paint.setColorFilter(applyContrastAndSaturation());

            canvas.drawBitmap(maskbmp, tempMaskMatrix, paint);

            imageView.setImageBitmap(imgbmp);

            // The current colour filter is kept, and the view is tinted with a solid colour for
            // the fade animation. The saved filter is restored when the animation ends.
            final ColorFilter colorFilter = maskView.getColorFilter();

            maskView.setColorFilter(-1);
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end of the fade, the mask view's bitmap is kept for undoMerge, the
                    // empty outline returns, the editor resets and the undo button slides in.
                    mergedFaceBitmap = ((BitmapDrawable) maskView.getDrawable()).getBitmap();
                    maskView.setColorFilter(colorFilter);
                    maskView.setImageBitmap(maskOutlineBitmap);
                    clearScreen(null);
                    ImageView undoMergeButton = (ImageView)findViewById(R.id.undoMergeButtonIndependent);
                    undoMergeButton.setVisibility(View.VISIBLE);
                    undoMergeButton.animate().translationY(detectFaceTranslationY);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });
            Toast toast = Toast.makeText(getApplicationContext(), "Blend Complete",
                    Toast.LENGTH_SHORT);
            toast.show();
            maskView.startAnimation(myFadeInAnimation);
        }
    }

    /**
     * Renders a face into the mask. The blur mask is scaled to a maskHeight square, and the face
     * is drawn over it with SRC_ATOP, rotated by its stored angle about the mask centre. The
     * method also highlights the thumbnail, opens AdjustMask on a repeat tap, and shows the mask
     * tool bar.
     */
    private void performAllActionsOnFaceClick(ImageView viewToBeMasked,SavedFace savedFace) {

        // The previously highlighted thumbnail gets its plain bitmap back before the new face
        // takes over.
        if(detailsOfCurrentFaceSelected!=null && previousSelectedFaceView!=null){
            previousSelectedFaceView.setPadding(0, 20, 0, 20);
            previousSelectedFaceView.setImageBitmap(detailsOfCurrentFaceSelected.maskBitmap);
        }
        detailsOfCurrentFaceSelected = savedFace;
        Bitmap faceBitmap = savedFace.maskBitmap;
        float rotationAngle = savedFace.rotationAngle;
        faceBitmap = imageProcessingUtils.rescaleimage(faceBitmap, maskHeight, maskHeight, faceBitmap.getWidth(), faceBitmap.getHeight());
        // The rescaled blur mask replaces the field, so later calls rescale an already-sized
        // bitmap.
        bitmapBlurMask = imageProcessingUtils.rescaleimage(bitmapBlurMask, maskHeight, maskHeight, bitmapBlurMask.getWidth(), bitmapBlurMask.getHeight());
        Bitmap mainBmp = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mainBmp);
        canvas.drawBitmap(bitmapBlurMask, 0, 0, null);
        Paint mPaintMask = new Paint();
        // SRC_ATOP keeps the blur mask's alpha, so face pixels only show where the mask has
        // coverage, with its soft edge.
        mPaintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.rotate(rotationAngle,maskWidth/2,maskHeight/2);
        // The face is moved left so it is centred over the narrower canvas. For example,
        // maskHeight 400 and maskWidth 300 give x = −50.
        canvas.drawBitmap(faceBitmap, ((maskHeight - maskWidth) / 2)*-1, 0, mPaintMask);
        maskViewAfterBlur = mainBmp.copy(Bitmap.Config.ARGB_8888, true);
        maskView.setImageBitmap(mainBmp);
        drawMaskOutline();

        // tapping the already selected face opens the advanced editor
        if(previousSelectedFaceView==viewToBeMasked && callAdjustMaskActivity){
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("EditFaceAction")
                    .setAction("Edit_Double_Tap_Face")
                    .build());
            Intent myIntent = new Intent(PhotoEditor.this, AdjustMask.class);
            myIntent.putExtra("savedFace", savedFace);
            startActivity(myIntent);
        }
        // Set back to true after every render, so only callers that cleared it just before calling
        // skip the editor.
        callAdjustMaskActivity = true;
        previousSelectedFaceView = viewToBeMasked;

        Bitmap highlightSelectedMaskBitmap = savedFace.maskBitmap;
        highlightSelectedMaskBitmap = imageProcessingUtils.rescaleimage(highlightSelectedMaskBitmap,linearLayoutParam,linearLayoutParam,
                highlightSelectedMaskBitmap.getWidth(),highlightSelectedMaskBitmap.getHeight());

        Bitmap borderBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.selectedimageborder);
        outlineBitmap = imageProcessingUtils.rescaleimage(outlineBitmap,linearLayoutParam,linearLayoutParam,
                outlineBitmap.getWidth(),outlineBitmap.getHeight());
        borderBitmap = imageProcessingUtils.rescaleimage(borderBitmap,linearLayoutParam,linearLayoutParam,
                borderBitmap.getWidth(),borderBitmap.getHeight());
        // Horizontal offset that centres the outline within the thumbnail square.
        int centre = (linearLayoutParam-outlineBitmap.getWidth())>>1;
        Bitmap selectedMaskbmp = Bitmap.createBitmap(linearLayoutParam, linearLayoutParam, Bitmap.Config.ARGB_8888);
        Canvas outlineCanvas = new Canvas(selectedMaskbmp);
        outlineCanvas.drawBitmap(highlightSelectedMaskBitmap,0,0,null);
        // The border is drawn at 110%. The outline is then drawn at 1.1 × 0.8 = 88%, turned back
        // by the face's angle and at alpha 150 of 255, over the face thumbnail.
        outlineCanvas.scale(1.1f,1.1f,linearLayoutParam/2,linearLayoutParam/2);
        outlineCanvas.drawBitmap(borderBitmap,0,0,null);
        outlineCanvas.scale(0.8f,0.8f,linearLayoutParam/2,linearLayoutParam/2);
        outlineCanvas.rotate(rotationAngle*-1,linearLayoutParam/2,linearLayoutParam/2);

        Paint paint = new Paint();
        paint.setAlpha(150);
        outlineCanvas.drawBitmap(outlineBitmap,centre,0,paint);
        viewToBeMasked.setImageBitmap(selectedMaskbmp);

        // When the colour sliders are open, both star handles are recentred on the slider,
        // matching the reset colour values.
        if(saturationSliderView.getVisibility()==View.VISIBLE) {
            RectF sliderRect = new RectF(0, heightForButtons, saturationSliderView.getWidth(), heightForButtons + saturationSliderView.getHeight());
            RectF starRect = new RectF(0, 0, saturationStarView.getWidth(), saturationStarView.getWidth());
            Matrix centerMatrix = new Matrix();
            centerMatrix.setRectToRect(starRect, sliderRect, Matrix.ScaleToFit.CENTER);
            saturationStarView.setImageMatrix(centerMatrix);
            lightnessStarView.setImageMatrix(centerMatrix);
        }

        LinearLayout maskButtonLayout = (LinearLayout)findViewById(R.id.maskButtonLayout);
        maskButtonLayout.setVisibility(View.VISIBLE);
        maskButtonLayout.animate().translationY((heightForButtons+bannerHeight)*-1);
        ImageView undoMergeButton = (ImageView)findViewById(R.id.undoMergeButtonIndependent);
        undoMergeButton.animate().translationY(detectFaceTranslationY*-1);
    }

    /**
     * Opens AdjustMask with the currently selected face, or shows an alert when no face is
     * selected.
     */
    public void advanceEditMask(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("EditFaceAction")
                .setAction("Edit_Tap_Face_Button")
                .build());
        recordActionAndDisplayAd();
        if(isFaceSelected) {
            Intent myIntent = new Intent(PhotoEditor.this, AdjustMask.class);
            myIntent.putExtra("savedFace", detailsOfCurrentFaceSelected);
            startActivity(myIntent);
        }
        else{
            showAlert("Please select a face before advance editing it !");
        }
    }

    /**
     * Returns the editor to its empty state: no face selected, sliders hidden, thumbnails
     * unhighlighted, mask strip hidden, default blur and outline reloaded, and only the outline
     * showing.
     */
    private void closeAllEditTools(){
        allowSavingFace = true;
        isFaceSelected= false;

        if(saturationSliderView.getVisibility()==View.VISIBLE) {
            saturationSliderView.setVisibility(View.GONE);
            saturationStarView.setVisibility(View.GONE);
            lightnessSliderView.setVisibility(View.GONE);
            lightnessStarView.setVisibility(View.GONE);
        }

        if(previousSelectedMaskBitmap!=null && previousSelectedMaskView!=null){
            previousSelectedMaskView.setPadding(0,20,0,20);
            previousSelectedMaskView.setImageBitmap(previousSelectedMaskBitmap);
        }
        HorizontalScrollView maskScrollView = (HorizontalScrollView) findViewById(R.id.horizontalMaskScroll);
        maskScrollView.animate().translationY((heightForButtons*2)+bannerHeight);
        maskScrollViewIsHidden = true;

        bitmapBlurMask = BitmapFactory.decodeResource(getResources(),R.drawable.fullmaskblur);
        outlineBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.maskoutline11);

        if(detailsOfCurrentFaceSelected!=null && previousSelectedFaceView!=null){
            previousSelectedFaceView.setPadding(0, 20, 0, 20);
            previousSelectedFaceView.setImageBitmap(detailsOfCurrentFaceSelected.maskBitmap);
        }
        // With the flag cleared, the first tap on the same face after a reset selects it without
        // opening AdjustMask.
        callAdjustMaskActivity = false;
        ImageView maskEditButtons = (ImageView)findViewById(R.id.changeColorButton);
        maskEditButtons.setBackgroundColor(Color.TRANSPARENT);
        ImageView maskEditButtons1 = (ImageView)findViewById(R.id.pickMaskButton);
        maskEditButtons1.setBackgroundColor(Color.TRANSPARENT);
        maskView.setImageBitmap(maskOutlineBitmap);
    }

    /**
     * Full reset: on top of closeAllEditTools, it hides the mask tool bar and the detected-faces
     * panel, hides the detect button if it is still in the frame, and resets the tool icons.
     */
    public void clearScreen(View view){
        if(view!=null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ToolsAction")
                    .setAction("Tools_Reset_Pressed")
                    .build());
        }
        recordActionAndDisplayAd();
        closeAllEditTools();
        LinearLayout maskButtonLayout = (LinearLayout)findViewById(R.id.maskButtonLayout);
        maskButtonLayout.animate().translationY(heightForButtons);
        closeFaceDetectedLayout(null);
        // The lookup goes through frameLayout because LoadDetectedFacesInImage may already have
        // removed the button from it, in which case the result is null.
        ImageView detectFaceButton = (ImageView)frameLayout.findViewById(R.id.detectFaceButton);
        if(detectFaceButton!=null) {
            detectFaceButton.setVisibility(View.GONE);
        }

        ((ImageView)findViewById(R.id.pickMaskButton)).setImageResource(R.drawable.pickmask);
        ((ImageView)findViewById(R.id.changeColorButton)).setImageResource(R.drawable.changecolor);
    }

    /**
     * Toggles the mask picker strip up into view or back down by two button heights plus the
     * banner, swapping the icon to match. It only shows an alert when no face is selected.
     */
    public void pickMask(View view){
        ImageView imageView = (ImageView)view;
        recordActionAndDisplayAd();
        if(isFaceSelected) {
            HorizontalScrollView maskScrollView = (HorizontalScrollView) findViewById(R.id.horizontalMaskScroll);
            if (maskScrollViewIsHidden) {
                maskScrollView.animate().translationY((heightForButtons * 2 + bannerHeight)*-1);
                maskScrollViewIsHidden = false;
                maskScrollView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.pickmaskhighlighted);
            } else {
                maskScrollView.animate().translationY((heightForButtons*2)+bannerHeight);
                maskScrollViewIsHidden = true;
                imageView.setImageResource(R.drawable.pickmask);
            }
        }
        else{
              showAlert("Please select a face before choosing a mask !");
        }
    }

    /**
     * Toggles both colour sliders and their stars. On opening, the sliders are placed one button
     * row from the top, and the stars are centred on them with setRectToRect.
     */
    public void changeColorMask(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ToolsAction")
                .setAction("Tools_ChangeColor_Pressed")
                .build());
        ImageView imageView = (ImageView)view;
        recordActionAndDisplayAd();
        if(isFaceSelected) {
            if (saturationSliderView.getVisibility() == View.GONE) {
                saturationSliderView.setVisibility(View.VISIBLE);
                saturationStarView.setVisibility(View.VISIBLE);
                lightnessSliderView.setVisibility(View.VISIBLE);
                lightnessStarView.setVisibility(View.VISIBLE);

                saturationSliderView.setY(heightForButtons);
                lightnessSliderView.setY(heightForButtons);

                RectF sliderRect = new RectF(0, heightForButtons, saturationSliderView.getWidth(), heightForButtons + saturationSliderView.getHeight());
                RectF starRect = new RectF(0, 0, saturationSliderView.getWidth(), saturationSliderView.getWidth());
                System.out.println(sliderRect);
                System.out.println(starRect);
                Matrix centerMatrix = new Matrix();
                centerMatrix.setRectToRect(starRect, sliderRect, Matrix.ScaleToFit.CENTER);
                saturationStarView.setImageMatrix(centerMatrix);
                lightnessStarView.setImageMatrix(centerMatrix);
                imageView.setImageResource(R.drawable.changecolorhighlighted);
            } else {
                saturationSliderView.setVisibility(View.GONE);
                saturationStarView.setVisibility(View.GONE);
                lightnessSliderView.setVisibility(View.GONE);
                lightnessStarView.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.changecolor);
            }
        }
        else{
            showAlert("Please select a face before coloring it !");
        }
    }

    /**
     * Builds a filter that applies saturation first and contrast second; postConcat puts the
     * contrast matrix after the saturation one. Contrast scales each channel by (contrast + 1)
     * about mid-grey. For example, contrast 0.5 gives scale 1.5 and translate −63.75, so a value
     * of 200 becomes 236.25 while about 128 stays where it is.
     */
    private ColorMatrixColorFilter applyContrastAndSaturation(){
        ColorMatrix contrastColorMatrix=new ColorMatrix();

        ColorMatrix saturationColorMatrix=new ColorMatrix();

        float scale = contrast + 1.f;
        float translate = (-.5f * scale + .5f) * 255.f;
        contrastColorMatrix.set(new float[]
                { scale, 0, 0, 0, translate
                , 0, scale, 0, 0, translate
                , 0, 0, scale, 0, translate
                , 0, 0, 0, 1, 0 });

        saturationColorMatrix.setSaturation(saturation);

        saturationColorMatrix.postConcat(contrastColorMatrix);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                saturationColorMatrix);

        return filter;
    }

    /**
     * Blends any face still on the mask into the photo first; the blend replaces the photo bitmap
     * before it is read here. Free accounts get a footer strip under the photo and a centred
     * watermark. The file is saved, the media scanner is notified and a toast is shown.
     */
    public void saveFinalImage(View view){
        if(isFaceSelected){
            mergeMaskAndImage(null);
        }
        Bitmap finalImageBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        String filePath;
        if (!AccountInformation.isPremiumAccount) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("SavePhotoAction")
                    .setAction("Save_Photo_Pressed_WithWatermark")
                    .build());
            Bitmap footerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.footersave);
            // The output canvas is taller than the photo by the footer's height, and the footer is
            // centred horizontally below the photo.
            int heightWithFooter = finalImageBitmap.getHeight()+footerBmp.getHeight();
            Bitmap finalCanvasBitmap = Bitmap.createBitmap(finalImageBitmap.getWidth(), heightWithFooter,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalCanvasBitmap);

            canvas.drawBitmap(finalImageBitmap,0,0,null);

            int centerX = (finalImageBitmap.getWidth() - footerBmp.getWidth()) / 2;
            canvas.drawBitmap(footerBmp, centerX, finalImageBitmap.getHeight(), null);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.watermarksave);
            // The watermark is scaled against the photo's size and centred on it.
            bmp = imageProcessingUtils.rescaleimage(bmp, finalImageBitmap.getWidth(), finalImageBitmap.getHeight(),
                    bmp.getWidth(), bmp.getHeight());
            centerX = (finalImageBitmap.getWidth() - bmp.getWidth()) / 2;
            int centerY = (finalImageBitmap.getHeight() - bmp.getHeight()) / 2;
            canvas.drawBitmap(bmp, centerX, centerY, null);

            filePath = imageProcessingUtils.saveFinalPhotoToExternalStorage(finalCanvasBitmap);
        }
        else{
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("SavePhotoAction")
                    .setAction("Save_Photo_Pressed_NoWatermark")
                    .build());
            filePath = imageProcessingUtils.saveFinalPhotoToExternalStorage(finalImageBitmap);
        }

        // The media scanner broadcast adds the new file to the device's gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);

        Toast toast = Toast.makeText(getApplicationContext(), "Saving Image to Gallery...",
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        LayoutInflater inflater = (LayoutInflater)  getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View toastView;
        if(AccountInformation.isPremiumAccount){
            toastView = inflater.inflate(R.layout.toast_layout, null);
        }
        else{
            toastView = inflater.inflate(R.layout.toast_layout_lite, null);
        }
        toast.setView(toastView);
        toast.show();
        // The interstitial waits 2000 ms so the saving toast is seen first. It only shows for free
        // accounts with an ad loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AccountInformation.isPremiumAccount && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    actionCount = 0;
                    lastTimeOfAdDisplay = SystemClock.uptimeMillis();
                }
            }
        }, 2000L);
    }

    /**
     * Blends a pending face, saves the photo (with a footer but no watermark for free accounts),
     * and hands the file to a share chooser through a file URI.
     */
    public void shareFinalImage(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SharePhotoAction")
                .setAction("Share_Photo_Pressed")
                .build());
        recordActionAndDisplayAd();

        if(isFaceSelected){
            mergeMaskAndImage(null);
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        Bitmap finalImageBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        String filePath;
        if(!AccountInformation.isPremiumAccount) {
            Bitmap footerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.footershare);
            int heightWithFooter = finalImageBitmap.getHeight()+footerBmp.getHeight();
            Bitmap finalCanvasBitmap = Bitmap.createBitmap(finalImageBitmap.getWidth(), heightWithFooter,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalCanvasBitmap);

            canvas.drawBitmap(finalImageBitmap,0,0,null);

            int centerX = (finalImageBitmap.getWidth() - footerBmp.getWidth()) / 2;
            canvas.drawBitmap(footerBmp, centerX, finalImageBitmap.getHeight(), null);
            filePath = imageProcessingUtils.saveFinalPhotoToExternalStorage(finalCanvasBitmap);
        }
        else{
            filePath = imageProcessingUtils.saveFinalPhotoToExternalStorage(finalImageBitmap);
        }

        File imageFileToShare = new File(filePath);
        Uri uri = Uri.fromFile(imageFileToShare);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        share.putExtra(Intent.EXTRA_SUBJECT,"Awesome Face Swap");
        share.putExtra(Intent.EXTRA_TEXT,"Checkout this awesome app 'Face Swap Booth' app " +
                "at http://mixphotos.example\"");
        startActivity(Intent.createChooser(share, "Share Image"));
    }

    /**
     * Shows the open-photo options as a full-screen popup anchored at the bottom. closePopup
     * dismisses it.
     */
    public void openOptionPopupWindow(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("OpenAction")
                .setAction("Open_Button_Pressed")
                .build());
        recordActionAndDisplayAd();
        // The activity's own inflater, so the entries' android:onClick reach this activity.
        View layout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.options_popupwindow_ineditor,null);
        popupWindow = new PopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,true);
        popupWindow.showAtLocation(view,Gravity.BOTTOM,0,0);
    }

    /**
     * Starts the celebrity photo screen and finishes this one, so the editor is not kept on the
     * back stack.
     */
    public void openCelebrityPhotos(View view){
        Intent intent = new Intent(this,DisplayCelebrityPhotos.class);
        startActivity(intent);
        finish();
    }

    public void openPhotoOfTheWeekPhotos(View view){
        Intent intent = new Intent(this,PhotoOfTheWeek.class);
        startActivity(intent);
        finish();
    }

    /**
     * Each press asks for at most one missing permission, camera first, then storage. Only when
     * both are granted and a camera app exists does it start the capture, writing into a new
     * temporary file.
     */
    public void takePhoto(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("TakePhotoAction")
                .setAction("TakePhoto_Pressed")
                .build());
        if(!marshMallowPermission.checkPermissionForCamera()){
            marshMallowPermission.requestPermissionForCamera();
        }
        else if(!marshMallowPermission.checkPermissionForExternalStorage()){
            marshMallowPermission.requestPermissionForExternalStorage();
        }
        else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }

    /**
     * Creates a uniquely named temporary JPEG in the public Pictures directory. The camera app
     * writes the capture there.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_temp_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The plain path serves decoding, EXIF rotation and deletion.
        mCurrentPhotoPathWithoutFile = image.getAbsolutePath();
        return image;
    }

    public void openPhotoFromGallery(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("YourPhotosAction")
                .setAction("YourPhotos_Pressed")
                .build());
        if(!marshMallowPermission.checkPermissionForExternalStorage()){
            marshMallowPermission.requestPermissionForExternalStorage();
        }
        else {
            Intent pickPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (pickPictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(pickPictureIntent, REQUEST_IMAGE_PICK);
            }
        }
    }

    /**
     * A capture or pick is decoded, rotated according to its EXIF orientation and placed in the
     * static imageBitmap. The activity then restarts with its own intent, so LoadingImages
     * rebuilds the editor for the new photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            File imageFile = new File(mCurrentPhotoPathWithoutFile);
            if(imageFile!=null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPathWithoutFile);
                    bitmap = ImageProcessingUtils.getRotateAngleForCapturedImages(mCurrentPhotoPathWithoutFile, bitmap);
                    // The temporary camera file is deleted once decoded, and also if decoding or
                    // rotating throws.
                    imageFile.delete();
                    imageBitmap = bitmap;
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    imageFile.delete();
                }
            }
        }

        else if(requestCode == REQUEST_IMAGE_PICK
                && resultCode == RESULT_OK){
            Uri selectedImage = data.getData();
            // The DATA column yields the picked image's file path, which decoding and the EXIF
            // lookup need.
            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
            // Without a cursor, a row or the column the path stays null, and decoding it fails.
            String picturePath = null;
            if (c != null) {
                int columnIndex = c.getColumnIndex(filePath[0]);
                if (c.moveToFirst() && columnIndex >= 0) {
                    picturePath = c.getString(columnIndex);
                }
                c.close();
            }
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(picturePath);
                // A path that cannot be decoded shows an alert and keeps the current photo.
                if(bitmap!=null) {
                    bitmap = ImageProcessingUtils.getRotateAngleForCapturedImages(picturePath, bitmap);
                    imageBitmap = bitmap;
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
                else{
                    showAlert("Sorry cannot open image");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A cancelled capture leaves only its temporary file to remove.
        else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            new File(mCurrentPhotoPathWithoutFile).delete();
        }
    }

    /**
     * Dismisses whichever popup was created most recently, since popupWindow is reused by both
     * popups.
     */
    public void closePopup(View view){
        popupWindow.dismiss();
    }

    /**
     * Redraws the mask view as the face with the outline on top. Before any face exists, the
     * outline is drawn onto the view's current bitmap.
     */
    private void drawMaskOutline(){
        Bitmap bitmap;
        if(maskViewAfterBlur==null) {
            bitmap = (((BitmapDrawable) maskView.getDrawable()).getBitmap());
        }
        else {
            bitmap = maskViewAfterBlur.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvasResult = new Canvas(bitmap);
        canvasResult.drawBitmap(maskOutlineBitmap,0,0,null);
        maskView.setImageBitmap(bitmap);
    }

    /**
     * Records in the app's preference file that the review button was pressed. isReviewAdded reads
     * the flag back to choose which limit dialog to show.
     */
    public void addReview ()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("review", true);
        editor.commit();
    }

    public void setMaximumAllowedSavedFaces ()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // The stored limit is double the base default, and getMaximumAllowedSavedFaces reads it.
        editor.putInt("maxallowedfaces", AccountInformation.maxAllowedSavedFaces*2);
        editor.commit();
    }

    public int getMaximumAllowedSavedFaces ()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Until a review has doubled it, the limit is AccountInformation's default.
        int maxAllowedFaces = settings.getInt("maxallowedfaces", AccountInformation.maxAllowedSavedFaces);
        return maxAllowedFaces;
    }

    public boolean isReviewAdded()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        boolean review = settings.getBoolean("review",false);
        return review;
    }

    /**
     * Shows a message with a single OK button styled like the other dialogs' buttons.
     */
    public void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this,R.style.AlertTheme);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        AlertDialog alertDialog = bld.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.btn_bar_holo_dark);
            }
        });
        alertDialog.show();
    }

    public void clickedTip1(View view){
        tip1View.setVisibility(View.GONE);
    }

    public void clickedTip2(View view){
        tip2View.setVisibility(View.GONE);
    }

    /**
     * Counts an action for free accounts. An interstitial is shown only when the count exceeds the
     * allowed number of actions, the minimum interval since the last ad has passed, and an ad is
     * loaded. Showing one resets both the counter and the timer.
     */
    private void recordActionAndDisplayAd() {
        if(!AccountInformation.isPremiumAccount){
            actionCount++;
            long timeDiffBetweenAds = SystemClock.uptimeMillis()-lastTimeOfAdDisplay;

            if(actionCount>AccountInformation.maxActionCount &&
                    timeDiffBetweenAds>AccountInformation.maxTimeDiffBetweenAdsInMilliseconds &&
                    mInterstitialAd.isLoaded()){
                mInterstitialAd.show();
                actionCount=0;
                lastTimeOfAdDisplay = SystemClock.uptimeMillis();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens a confirm dialog, and only "Leave" finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.AlertTheme);
            alertDialogBuilder.setMessage("Are you sure you want to leave the photo editor screen ?")
                    .setPositiveButton("Stay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setNegativeButton("Leave", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PhotoEditor.this.finish();
                        }
                    });
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setBackgroundResource(R.drawable.btn_bar_holo_dark);
                    Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setBackgroundResource(R.drawable.btn_bar_holo_dark);
                }
            });
            alertDialog.show();
        }
        // Back is always consumed. Other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the two on-screen tips when no face is selected, then opens the help screen.
     */
    public void helpScreen(View view){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("HelpAction")
                .setAction("Help_Pressed")
                .build());
        if(!isFaceSelected){
            tip1View.setVisibility(View.VISIBLE);
            tip2View.setVisibility(View.VISIBLE);
        }
        Intent myIntent = new Intent(PhotoEditor.this, Help.class);
        startActivity(myIntent);
    }
}
