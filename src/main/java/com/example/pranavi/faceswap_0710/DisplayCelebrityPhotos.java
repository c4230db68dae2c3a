/*
 * Shows a gallery of bundled celebrity images; tapping one opens it in PhotoEditor. onCreate reads
 * the premium flag, sizes each tile to a third of the screen height and starts LoadAndSetScreen.
 * That task builds one ImageView per image id in the background, then swaps in the gallery layout
 * and adds the views in list order. A tile whose id is the "more" icon shows an upgrade dialog
 * instead of opening the editor. onResume rereads the flag and restarts the activity when it
 * differs from the value captured at creation, so the gallery is rebuilt.
 */
package com.example.pranavi.faceswap_0710;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class DisplayCelebrityPhotos extends AppCompatActivity {

    /**
     * Used to show the upgrade dialog from a tile's click listener.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Raw list of drawable resource ids (Integer), filled by loadImages. Its indexes line up with
     * imageViews.
     */
    List celebrityImageIdList= new ArrayList();
    List<ImageView> imageViews = new ArrayList<ImageView>();
    int imageId;
    ImageView imageView;
    int linearLayoutParam;
    DisplayMetrics displayMetrics;
    /* Google Analytics */
    Tracker mTracker;

    /**
     * Premium status as read at creation. onResume compares the current flag against it to decide
     * on a restart.
     */
    boolean isPremiumUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // A missing "premium" key counts as false, so a fresh install is non-premium.
        SharedPreferences preferences = getSharedPreferences("PREF_PREMIUM", 0);
        AccountInformation.isPremiumAccount = preferences.getBoolean("premium",false);

        isPremiumUser = AccountInformation.isPremiumAccount;

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Tile side length; for example, a 1920-pixel-high screen gives 640 by 640 tiles. It must
        // be set before the task starts, because loadCelebrityImages reads it.
        linearLayoutParam = displayMetrics.heightPixels /3;

        new LoadAndSetScreen().execute();
    }

    @Override
    protected void onResume() {

        super.onResume();
        mTracker.setScreenName("DisplayCelebrityPhotos_Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        SharedPreferences preferences = getSharedPreferences("PREF_PREMIUM", 0);
        AccountInformation.isPremiumAccount = preferences.getBoolean("premium",false);

        //Restart the screen when the premium status has changed
        if(isPremiumUser != AccountInformation.isPremiumAccount){

            // Relaunches with the same intent, then finishes this instance, so the fresh one
            // replaces it.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    private class LoadAndSetScreen extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {

            //Set main loading screen
            setContentView(R.layout.loading_displayceleb);
        }

        @Override
        protected String doInBackground(String... params) {

            //Load all the celeb images
            loadCelebrityImages();
            // The result is only a marker; onPostExecute ignores it.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            //Set celebrity gallery screen
            setContentView(R.layout.activity_display_celebrity_photos);
            //Display all the loaded celeb images
            displayCelebrityPhotos();
        }
    }

    public void loadCelebrityImages()
    {
        LoadingImageUtils loadingImageUtils = new LoadingImageUtils();
        celebrityImageIdList =  loadingImageUtils.loadImages("celebritypic");
        // A single LayoutParams object is shared by every tile, so they are all the same square
        // size.
        LinearLayout.LayoutParams paramsnew = new LinearLayout.LayoutParams(linearLayoutParam,linearLayoutParam);

        for (int i = 0; i< celebrityImageIdList.size(); i++) {
            imageId = (Integer) celebrityImageIdList.get(i);
            imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.filmstripborder);

            // Decodes a reduced copy requested at 200 by 200, then rescales it to the tile size on
            // the next line.
            Bitmap bitmap = LoadingImageUtils.decodeSampledBitmapFromResource(getResources(),imageId,200,200);

            ImageProcessingUtils imgProcessingUtils = new ImageProcessingUtils(getApplicationContext());
            bitmap = imgProcessingUtils.rescaleimage(bitmap, linearLayoutParam,linearLayoutParam,bitmap.getWidth(),bitmap.getHeight());

            imageView.setImageBitmap(bitmap);
            imageView.setPadding(20,40,20,40);
            imageView.setLayoutParams(paramsnew);

            // The listener needs its own copy of the id, because the imageId field is overwritten
            // on each pass. Reading the field at click time would give the last image's id.
            final int finalId = imageId;

            //Open celebrity photo for photo editing
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    // The "more" icon appears in the list as a placeholder tile that prompts an
                    // upgrade rather than opening a photo.
                    if(R.drawable.moreicon == finalId){
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("PromptUpgradeMoreCelebrityPhotoAction").setAction("Prompt_More_CelebrityPhoto").build());
                        AlertDialogFragment alertFragment = new AlertDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("title","Unlock Photos");
                        bundle.putString("message","To unlock loads more photos, you need to upgrade to the Premium Version");
                        alertFragment.setArguments(bundle);
                        alertFragment.show(fragmentManager, "Alert Dialog Fragemnt");
                    }else{


                        mTracker.send(new HitBuilders.EventBuilder().setCategory("CelebrityPhotoAction").setAction("CelebrityPhoto_Pressed").build());
                        Intent myIntent = new Intent(DisplayCelebrityPhotos.this, PhotoEditor.class);
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inPreferredConfig= Bitmap.Config.RGB_565;
                        // Decodes the full resource in RGB_565, which uses 2 bytes per pixel
                        // instead of 4. It is handed over through PhotoEditor's static field,
                        // which must be set before the editor starts.
                        PhotoEditor.imageBitmap = BitmapFactory.decodeResource(DisplayCelebrityPhotos.this.getResources(), finalId, opt);

                        DisplayCelebrityPhotos.this.startActivity(myIntent);
                        // Closes the gallery so it does not stay beneath the editor.
                        DisplayCelebrityPhotos.this.finish();
                    }
                }
            });

            imageViews.add(imageView);
        }
    }

    public void displayCelebrityPhotos()
    {
        LinearLayout ll = (LinearLayout) findViewById(R.id.celebrityGallery);

        // Loops over the id list's size; this stays in step with imageViews, because
        // loadCelebrityImages adds exactly one view per id.
        for(int j = 0;j< celebrityImageIdList.size();j++){
            ll.addView(imageViews.get(j));
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }
}
