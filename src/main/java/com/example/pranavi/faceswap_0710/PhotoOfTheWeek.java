/*
 * Shows a scrolling gallery of weekly photos fetched from the web, with each entry built as a
 * date, title, thumbnail and description. onCreate sizes the layout from the screen height and
 * starts LoadPhotoOfTheWeekPictures on a fixed thread pool; that task first queues ShowProgress,
 * which keeps a progress dialog up until the static isthumbnailFilesDownloaded flag turns true or
 * its thread is interrupted. The fetch fills the photo list and four parallel view lists that
 * share the same index, then either lays them out or shows a no-internet alert. Tapping an
 * unlocked thumbnail downloads its large version or opens PhotoEditor with it, and tapping a
 * locked one prompts an upgrade. onResume restarts the screen if the stored premium flag no longer
 * matches the value captured in onCreate.
 */
package com.example.pranavi.faceswap_0710;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoOfTheWeek  extends AppCompatActivity{

    // Variables
    ImageProcessingUtils imageProcessingUtils;
    /**
     * ShowProgress sets this to 10 before it starts and then publishes it repeatedly; being
     * static, it is shared by every instance of the activity.
     */
    static int incrementProgressValue=0;
    int imageViewLayoutParam ;
    int titleViewLayoutParam ;
    int descriptionViewLayoutParam ;
    int linearLayoutParamheight ;
    int linearLayoutParamWidth ;
    /**
     * Replaced on a pool thread by loadPhotoOfTheWeekImages; entry i matches entry i of each of
     * the four view lists below.
     */
    List<JsonPhoto> photoOfTheWeekJsonObjectList = new ArrayList<>();
    FragmentManager fragmentManager = getSupportFragmentManager();
    LoadLargePhotoOfTheWeekImage asyncLoadLargePhotoOfTheWeekImage;
    LoadPhotoOfTheWeekPictures asyncFetchPhotos;
    ThreadPoolExecutor mDecodeThreadPool;
    /**
     * Together with the three text lists, this is indexed by photo position, and
     * displayPhotoOfTheWeekImages reads all four at the same index.
     */
    List<ImageView> imageViews= new ArrayList<>();
    List<TextView> dateTextViews= new ArrayList<>();
    List<TextView> titleTextViews= new ArrayList<>();
    List<TextView> descriptionTextViews= new ArrayList<>();
    /**
     * Static stop condition for the ShowProgress loop, reset to false each time ShowProgress
     * starts and set to true on the offline path of the fetch.
     */
    static boolean isthumbnailFilesDownloaded=false;
    Tracker mTracker;
    /**
     * Premium state as it was when the gallery was built; onResume compares it with the stored
     * value to decide whether to rebuild.
     */
    boolean isPremiumUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get tracker
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_photo_of_the_week);

        // Access the Premium SharedPreferences
        SharedPreferences mPreferences = getSharedPreferences("PREF_PREMIUM", MODE_PRIVATE);

        // Retrieve the premium account value from the shared preference.
        AccountInformation.isPremiumAccount = mPreferences.getBoolean("premium", false);

        // Check if user is Premium
        isPremiumUser =  AccountInformation.isPremiumAccount;

        //*** Assign values to Variables
        // Getting device screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Calculating Layout Parameters
        linearLayoutParamheight = (int)(metrics.heightPixels*0.6f); // 60 % of the screen
        linearLayoutParamWidth = metrics.widthPixels;
        imageViewLayoutParam=(int)(metrics.heightPixels*0.3f);
        titleViewLayoutParam = (int)(metrics.heightPixels*0.07f);
        descriptionViewLayoutParam = (int)(metrics.heightPixels*0.2f);

        //*** Instances
        imageProcessingUtils = new ImageProcessingUtils(getApplicationContext());

        // creates a new queue of tasks to process the thumbnail files
        // Sets defaults for the pool
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        final BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
        int KEEP_ALIVE_TIME = 1;
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        // Because the core and maximum sizes are equal and the LinkedBlockingQueue is unbounded,
        // the pool stays at NUMBER_OF_CORES threads and extra tasks wait in the queue; the
        // one-second keep-alive does not retire core threads.
        mDecodeThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES,NUMBER_OF_CORES,KEEP_ALIVE_TIME,KEEP_ALIVE_TIME_UNIT,mDecodeWorkQueue);

        // Load photos
        asyncFetchPhotos = new LoadPhotoOfTheWeekPictures();
        // executeOnExecutor runs onPreExecute on the main thread before it submits doInBackground,
        // so ShowProgress reaches the pool ahead of this fetch.
        asyncFetchPhotos.executeOnExecutor(mDecodeThreadPool);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Set screen name
        mTracker.setScreenName("PhotoOfTheWeek_Screen");

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // Access the Premium SharedPreferences
        SharedPreferences mPreferences = getSharedPreferences("PREF_PREMIUM", MODE_PRIVATE);

        // Retrieve the premium account value from the shared preference.
        AccountInformation.isPremiumAccount = mPreferences.getBoolean("premium", false);

        // If the user's premium state changed while the screen was away, relaunching with the same
        // Intent runs onCreate again so the lock state of each thumbnail is rebuilt.
        if(isPremiumUser!=AccountInformation.isPremiumAccount){
            Intent restartActivityIntent = getIntent();
            finish();
            startActivity(restartActivityIntent);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool's threads would otherwise outlive the screen; the progress loop stops on the
        // interrupt.
        mDecodeThreadPool.shutdownNow();
    }

    /////////////////////////////////////////Display Error Messages////////////////////////////////////////////////////////

    /**
     * Function to display simple Alert Dialog
     * */
    public void displayAlert(){
        // Used only when the fetch found no connection; its single button closes the screen
        // because there is nothing to show.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialogBuilder.setTitle("No Internet");


        // Setting Dialog Message
        alertDialogBuilder
                .setMessage("Sorry cannot download images without internet connection")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });



        // Create an alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /////////////////////////////////////////Fetch Photo of the week list////////////////////////////////////////////////////////

    private void loadPhotoOfTheWeekImages(){

        // This method is called from an AsyncTask
        LoadingImageUtils loadingImageUtils = new LoadingImageUtils();
        // Runs inside the fetch task's doInBackground; imageViewLayoutParam, the image side length
        // used in the layout, is handed to the loader.
        photoOfTheWeekJsonObjectList = loadingImageUtils.loadImagesFromWebsite(getApplicationContext(), imageViewLayoutParam);

        for(int i=0; i<photoOfTheWeekJsonObjectList.size(); i++){
            // Declared final so the click listener can read it and later set imageDownloaded on
            // this same object.
            final JsonPhoto photoOfTheWeekJsonObject = photoOfTheWeekJsonObjectList.get(i);

            final ImageView imageView = new ImageView(PhotoOfTheWeek.this);
            final TextView dateTextView = new TextView(PhotoOfTheWeek.this);
            final TextView titleTextView = new TextView(PhotoOfTheWeek.this);
            final TextView descriptionTextView = new TextView(PhotoOfTheWeek.this);

            // Set properties
            imageView.setBackgroundResource(R.drawable.filmstripborderblack);
            // Generated ids are needed because the RelativeLayout BELOW rules in
            // displayPhotoOfTheWeekImages point to the date, title and image views; the
            // description gets none because nothing is placed below it.
            imageView.setId(View.generateViewId());
            dateTextView.setText(photoOfTheWeekJsonObject.date);
            dateTextView.setId(View.generateViewId());
            titleTextView.setText(photoOfTheWeekJsonObject.title);
            titleTextView.setId(View.generateViewId());
            descriptionTextView.setText(photoOfTheWeekJsonObject.description);

            dateTextView.setTextColor(Color.WHITE);
            titleTextView.setTextColor(Color.WHITE);
            descriptionTextView.setTextColor(Color.WHITE);

            final Bitmap bitmap = photoOfTheWeekJsonObject.thumbnailBitmap;
            imageView.setImageBitmap(bitmap);
            imageView.setPadding(20, 40, 20, 40);
            descriptionTextView.setPadding(20, 20, 20, 0);
            titleTextView.setPadding(20, 20, 20, 20);
            descriptionTextView.setGravity(Gravity.CENTER);
            titleTextView.setGravity(Gravity.CENTER);


            // Check if its premium or not
            if(photoOfTheWeekJsonObject.imageLocked){
                imageView.setOnClickListener(new View.OnClickListener() {

                    // The listener keeps its own fragment manager, taken when the listener is
                    // created.
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    @Override
                    public void onClick(View v) {

                        // Send to analytics
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("PromptUpgradeMorePhotoOfTheWeekCelebrityPhotoAction")
                                .setAction("Prompt_More_PhotoOfTheWeekCelebrityPhoto")
                                .build());

                        //**** Create a dialog fragment that prompts user to check premium
                        AlertDialogFragment alertFragment = new AlertDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("message", "To unlock loads of Celebrity photos you need to upgrade to the premium version");
                        alertFragment.setArguments(args);

                        // Show the dialog
                        alertFragment.show(fragmentManager, "Alert Dialog Fragemnt");

                    }
                });

            }else {

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // send to analytics
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("PhotoOfTheWeekCelebrityPhotoAction")
                                .setAction("PhotoOfTheWeekCelebrityPhoto_Pressed")
                                .build());

                        // Check if downloaded or not
                        if (photoOfTheWeekJsonObject.imageDownloaded) {

                            // Load the large scale version
                            LoadingImageUtils loadingImageUtils = new LoadingImageUtils();
                            Bitmap bitmap1 = loadingImageUtils.loadLargeVersionPhotoOfTheWeek(getApplicationContext(), photoOfTheWeekJsonObject.photoName);

                                // Start PhotoEditor Activity
                                PhotoEditor.imageBitmap = bitmap1;
                                Intent intent = new Intent(PhotoOfTheWeek.this, PhotoEditor.class);
                                startActivity(intent);
                                // Finishing removes this screen from the back stack, so leaving
                                // the editor does not return here.
                                finish();

                        } else {

                            // Start Async task to download large scale version of the image
                            asyncLoadLargePhotoOfTheWeekImage = new LoadLargePhotoOfTheWeekImage((ImageView) v);
                            asyncLoadLargePhotoOfTheWeekImage.execute(photoOfTheWeekJsonObject.photoName);

                            // set downloaded to true
                            photoOfTheWeekJsonObject.imageDownloaded = true;

                        }

                    }
                });
            }
            // The lists start empty and i grows by one per pass, so add at index i appends and
            // keeps the four lists aligned with the photo list.
            imageViews.add(i, imageView);
            dateTextViews.add(i, dateTextView);
            titleTextViews.add(i, titleTextView);
            descriptionTextViews.add(i, descriptionTextView);

        }
    }

    /////////////////////////////////////////Display Thumbnails////////////////////////////////////////////////////////

    private void displayPhotoOfTheWeekImages(){

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.photoOfWeekGallery);
        // The gallery is given the full screen width and 60% of the screen height computed in
        // onCreate.
        FrameLayout.LayoutParams linearLayoutParam = new FrameLayout.LayoutParams(linearLayoutParamWidth, linearLayoutParamheight);
        linearLayout.setLayoutParams(linearLayoutParam);

        for(int i=0; i<photoOfTheWeekJsonObjectList.size(); i++) {

            // For each photo, one RelativeLayout stacks the date, title, image and description
            // vertically, each centred horizontally, and is appended to the gallery.
            final RelativeLayout relativeLayout = new RelativeLayout(PhotoOfTheWeek.this);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Align the views respectively
            relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addView(dateTextViews.get(i), relativeLayoutParams);

            // The title is given the same width as the image so the two line up; its height is 7%
            // of the screen.
            RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(imageViewLayoutParam, titleViewLayoutParam);
            // getId returns the id generated in loadPhotoOfTheWeekImages; this BELOW rule would
            // have nothing to point to without it.
            relativeLayoutParams1.addRule(RelativeLayout.BELOW, dateTextViews.get(i).getId());
            relativeLayoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addView(titleTextViews.get(i),relativeLayoutParams1);

            // The image is square, with each side set to 30% of the screen height.
            RelativeLayout.LayoutParams relativeLayoutParams2 = new RelativeLayout.LayoutParams(imageViewLayoutParam, imageViewLayoutParam);
            relativeLayoutParams2.addRule(RelativeLayout.BELOW, titleTextViews.get(i).getId());
            relativeLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addView(imageViews.get(i),relativeLayoutParams2);

            // The description box is as wide as the image and 20% of the screen tall.
            RelativeLayout.LayoutParams relativeLayoutParams3 = new RelativeLayout.LayoutParams(imageViewLayoutParam, descriptionViewLayoutParam);
            relativeLayoutParams3.addRule(RelativeLayout.BELOW, imageViews.get(i).getId());
            relativeLayoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addView(descriptionTextViews.get(i),relativeLayoutParams3);

            linearLayout.addView(relativeLayout);

        }

    }

    /////////////////////////////////////////Method Called when back is pressed////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Stop all async tasks
        if(asyncFetchPhotos!=null) {
            // cancel(true) interrupts the worker thread, and a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so the gallery is not built after the user
            // leaves.
            asyncFetchPhotos.cancel(true);
        }

        if(asyncLoadLargePhotoOfTheWeekImage!=null) {
            asyncLoadLargePhotoOfTheWeekImage.cancel(true);
        }

       finish();

    }

    /////////////////////////////////////////AsyncTask class to load the large scale version of photo of week////////////////////////////////////////////////////////

    private class LoadLargePhotoOfTheWeekImage extends AsyncTask<String, Void, String> {

        Bitmap imageBitmap =null;
        /**
         * Created in onPreExecute and dismissed in onPostExecute, on the main thread both times.
         */
        PopupWindow popupWindow;
        ImageView thumbnail;

        private LoadLargePhotoOfTheWeekImage(ImageView thumbnail){
            this.thumbnail =thumbnail;
        }

        // Before running code in separate thread
        @Override
        protected void onPreExecute(){
            // Create a popup window to show user that its downloading the image
            LayoutInflater inflater = (LayoutInflater) PhotoOfTheWeek.this.getBaseContext().getSystemService(PhotoOfTheWeek.LAYOUT_INFLATER_SERVICE);

            // inflate the custom popup layout
            View promptView = inflater.inflate(R.layout.downloading, null);

            // Initialize a new instance of popup window
            popupWindow = new PopupWindow(
                    promptView,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    true
            );

            ImageView imageView = (ImageView)findViewById(R.id.photoOfTheWeekTitleImageView);
            // showAtLocation uses the view passed in only for its window token, so the parent of
            // the title image serves as the anchor for the full-screen popup.
            popupWindow.showAtLocation((ViewGroup) imageView.getParent(), Gravity.BOTTOM, 0, 0);

        }

        // To execute in the separate thread
        @Override
        protected String doInBackground(String... params)  {

            // params[0] is the photoName passed to execute by the thumbnail's click listener.
            String fileName = params[0];

            LoadingImageUtils loadingImageUtils = new LoadingImageUtils();
            // Because it was started with execute rather than on mDecodeThreadPool, this task runs
            // on AsyncTask's shared serial executor.
            imageBitmap = loadingImageUtils.loadLargeVersionPhotoOfTheWeek(getApplicationContext(),fileName);

            return "Executed";
        }

        // After the execution of the code in separate thread
        @Override
        protected void onPostExecute(String result){

            // Dismiss popup window
            popupWindow.dismiss();

            // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast recovers the
            // thumbnail that is currently shown.
            Bitmap thumbnailBitmap = ((BitmapDrawable)thumbnail.getDrawable()).getBitmap();

            //*** Add Green tick image and set to the thumbnail image
            Bitmap bmp=imageProcessingUtils.addGreenTickImage(thumbnailBitmap,imageViewLayoutParam);

            thumbnail.setImageBitmap(bmp);

        }
    }

    /////////////////////////////////////////AsyncTask class to show progress////////////////////////////////////////////////////////

    private class ShowProgress extends AsyncTask<String, Integer, String> {

        ProgressDialog mProgressDialog;

        // Before running code in separate thread
        @Override
        protected void onPreExecute(){
            // set variable to false;
            isthumbnailFilesDownloaded = false;

            // The current progress
            incrementProgressValue=10;

            // Progress Dialog
            // Setting Dialog Title, Message, Style, Progress Drawable
            mProgressDialog = new ProgressDialog(PhotoOfTheWeek.this, R.style.MyTheme);

            // CUstom Progress Dialog
            Drawable myDrawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.progress_custom);
            mProgressDialog.setProgressDrawable(myDrawable);

            mProgressDialog.setMessage("Fetching photos..");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back or an outside touch cancels the dialog, which calls the listener below.
            mProgressDialog.setCancelable(true);

            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    if(asyncFetchPhotos!=null) {
                        // Only the fetch is cancelled here; this progress loop ends later, when
                        // onDestroy's shutdownNow interrupts its pool thread.
                        asyncFetchPhotos.cancel(true);
                    }

                    finish();
                }
            });


            mProgressDialog.show();

        }

        // To execute in the separate thread
        @Override
        protected String doInBackground(String... params)  {

            // While thumbnail files are not downloaded and the screen is not destroyed
            while(!isthumbnailFilesDownloaded && !Thread.currentThread().isInterrupted()){

                // The value published is always the 10 set in onPreExecute, so with the dialog's
                // default maximum of 100 the bar stays at 10%.
                publishProgress(incrementProgressValue);

            }

            // Reached once the flag turns true or the thread is interrupted, after which
            // onPostExecute closes the dialog.
            return "Executed";
        }

        // Invoked by calling publishProgress
        @Override
        protected void onProgressUpdate(Integer ... progress) {

            mProgressDialog.setProgress(progress[0]);


        }

        // After the execution of the code in separate thread
        @Override
        protected void onPostExecute(String result){

            // Dismiss Progress Dialog
            mProgressDialog.dismiss();

        }
    }


    /////////////////////////////////////////AsyncTask to load the thumbnails////////////////////////////////////////////////////////

    private class LoadPhotoOfTheWeekPictures extends AsyncTask<String, Integer, String> {

        /**
         * Stays true unless the connection check fails, and it decides between the gallery and the
         * alert in onPostExecute.
         */
        boolean isConnectedToInternet =true;

        // Before running code in separate thread
        @Override
        protected void onPreExecute(){

            // Call the AsyncTask to show progress
            new ShowProgress().executeOnExecutor(mDecodeThreadPool);

        }

        // To execute in the separate thread
        @Override
        protected String doInBackground(String... params)  {

            // Make sure network connection exists
            ConnectionDetector cn=new ConnectionDetector(getApplicationContext());
            if(cn.isConnectingToInternet()) {

                // Builds the photo list and all the views on the pool thread, before onPostExecute
                // places them.
                loadPhotoOfTheWeekImages();
            }else{
                // Recorded so that onPostExecute, on the main thread, shows the alert instead of
                // the gallery.
                isConnectedToInternet=false;
                // Ends the progress loop, as loadImagesFromWebsite does when online.
                isthumbnailFilesDownloaded=true;
            }

            return "Executed";
        }

        // After the execution of the code in separate thread
        @Override
        protected void onPostExecute(String result){

            if(isConnectedToInternet) {
                // Inflating the layout again gives an empty photoOfWeekGallery before the
                // thumbnails are added to it.
                setContentView(R.layout.activity_photo_of_the_week);
                displayPhotoOfTheWeekImages();
            }else
            {
                displayAlert();
            }
        }
    }

}
