/*
 * Home screen that routes to camera capture, gallery pick, the celebrity gallery and the
 * photo-of-the-week screen. Each button handler also restarts the icon's scale animation and, for
 * non-premium users, shows the upgrade tip. Camera and gallery results are decoded and passed
 * through ImageProcessingUtils.getRotateAngleForCapturedImages. The result is stored in
 * PhotoEditor's static imageBitmap before the editor starts. A capture writes to a temporary file
 * whose path is kept in a static field and in the saved state, and the file is removed once the
 * capture result comes back.
 */
package com.example.pranavi.faceswap_0710;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;

public class Home extends AppCompatActivity {

    /**
     * Path of the camera output file. Being static, it outlives a recreation of this activity
     * while the camera app is open; the saved state brings it back into a new process.
     */
    static String mCurrentPhotoPathWithoutFile;

    /**
     * The two request codes tell onActivityResult whether a capture or a pick returned.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_IMAGE_PICK = 2;
    ImageView splash;
    ImageView upgradeTip;
    int displayWidth;
    DisplayMetrics displayMetrics;
    PopupWindow popupWindow;
    ScaleAnimation scaleAnimation;
    /**
     * True only until the first onResume, so the tip stays hidden at launch. For non-premium users
     * it appears on every later resume.
     */
    boolean makeInvisibleOnFirstLoad;
    MarshMallowPermission marshMallowPermission;
    /* Google Analytics */
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture path when the process was recreated while the camera app was in
        // front.
        if (savedInstanceState != null) {
            mCurrentPhotoPathWithoutFile = savedInstanceState.getString("photoPath");
        }

        marshMallowPermission = new MarshMallowPermission(this);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        SharedPreferences preferences = getSharedPreferences("PREF_PREMIUM", 0);
        // Read here as well as in onResume, so the flag is set before any handler checks it.
        AccountInformation.isPremiumAccount = preferences.getBoolean("premium",false);

        setContentView(R.layout.activity_home);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;

        //Repeating scale effect for the icon

        scaleAnimation = new ScaleAnimation(0.6f,1.0f,0.6f,1.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Scales from 60% to full size around the icon's centre over one second, repeating
        // forever. With fill-after, the icon stays at its end frame between runs.
        scaleAnimation.setDuration(1000);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(Animation.INFINITE);

        //Load icon and upgrade tip

        splash = (ImageView)findViewById(R.id.faceswapIconView);
        upgradeTip = (ImageView)findViewById(R.id.upgradeTipView);

        upgradeTip.setVisibility(View.INVISIBLE);

        makeInvisibleOnFirstLoad = true;
    }

    @Override
    protected void onResume() {

        super.onResume();
        mTracker.setScreenName("Home_Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        SharedPreferences preferences = getSharedPreferences("PREF_PREMIUM", 0);
        AccountInformation.isPremiumAccount = preferences.getBoolean("premium",false);

        // Hides the tip first, then shows it only when not premium and not the first load. For
        // example, at launch it stays hidden; after returning from another screen it is shown
        // unless premium.
        upgradeTip.setVisibility(View.INVISIBLE);
        if(!AccountInformation.isPremiumAccount && !makeInvisibleOnFirstLoad){
            upgradeTip.setVisibility(View.VISIBLE);
        }

        makeInvisibleOnFirstLoad = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so the capture path survives the activity being
        // destroyed.
        outState.putString("photoPath", mCurrentPhotoPathWithoutFile);
    }

    public void upgrade(View view) {

        splash.startAnimation(scaleAnimation);
        // The animation always plays; UpgradeActivity only opens for non-premium users.
        if(!AccountInformation.isPremiumAccount) {
            Intent intent = new Intent(this, UpgradeActivity.class);
            this.startActivity(intent);
            upgradeTip.setVisibility(View.VISIBLE);
        }
    }

    public void takePhoto(View view) {

        mTracker.send(new HitBuilders.EventBuilder().setCategory("TakePhotoAction").setAction("TakePhoto_Pressed").build());
        // The camera permission is checked before storage, and each tap requests at most one
        // missing permission without launching the camera. A user missing both may need three taps
        // before the camera opens.
        if (!marshMallowPermission.checkPermissionForCamera()) {
            marshMallowPermission.requestPermissionForCamera();
        } else if(!marshMallowPermission.checkPermissionForExternalStorage()){
            marshMallowPermission.requestPermissionForExternalStorage();
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no app able to capture, nothing is launched and only the animation and tip
            // below run.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    // createImageFile also records the path in mCurrentPhotoPathWithoutFile. On an
                    // IOException, photoFile stays null and the camera is not started.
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
        // Runs whether or not the camera was launched or a permission was requested.
        splash.startAnimation(scaleAnimation);
        if(!AccountInformation.isPremiumAccount) {
            upgradeTip.setVisibility(View.VISIBLE);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_temp_";
        // Uses the shared public Pictures directory; the file must be writable there, which the
        // storage permission check above covers.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
        );
        // createTempFile puts generated characters between prefix and suffix, giving a new unique
        // name such as JPEG_temp_<generated>.jpg on each capture.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // The camera writes to this file rather than returning the image, so the path is the only
        // way back to the photo.
        mCurrentPhotoPathWithoutFile = image.getAbsolutePath();
        return image;
    }

    public void openPhotoFromGallery(View view) {

        mTracker.send(new HitBuilders.EventBuilder().setCategory("YourPhotosAction").setAction("YourPhotos_Pressed").build());

        // A pick needs only the storage permission; the first tap without it just requests it.
        if (!marshMallowPermission.checkPermissionForExternalStorage()) {
            marshMallowPermission.requestPermissionForExternalStorage();
        }
        else{
            Intent pickPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (pickPictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(pickPictureIntent, REQUEST_IMAGE_PICK);
            }
        }

        splash.startAnimation(scaleAnimation);
        if(!AccountInformation.isPremiumAccount) {
            upgradeTip.setVisibility(View.VISIBLE);
        }
    }



    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {

        // A cancelled capture only removes its temporary file; any other request code, or a
        // cancelled pick, is ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            File file = new File(mCurrentPhotoPathWithoutFile);

            if (file != null) {
                try {
                    // Decodes from the path the camera wrote to. The helper receives the path as
                    // well as the bitmap.
                    Bitmap bitmapImage = BitmapFactory.decodeFile(mCurrentPhotoPathWithoutFile);
                    bitmapImage = ImageProcessingUtils.getRotateAngleForCapturedImages(mCurrentPhotoPathWithoutFile, bitmapImage);
                    // The image is now in memory, so the temporary file is removed and not left in
                    // Pictures.
                    file.delete();

                    PhotoEditor.imageBitmap = bitmapImage;
                    Intent intent = new Intent(Home.this, PhotoEditor.class);
                    Home.this.startActivity(intent);
                    // Detaches the running scale animation from the icon before leaving this
                    // screen.
                    splash.setAnimation(null);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any decoding failure still removes the temporary file, and the editor is not
                    // opened.
                    file.delete();
                }
            }
        } else if (requestCode == REQUEST_IMAGE_PICK && resultCode == RESULT_OK) {
            Uri selectedImage = extras.getData();
            // Asks the media provider for the DATA column, the image's file path, so it can be
            // decoded with decodeFile like a capture.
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

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                // A null bitmap, from a path that could not be read or decoded, shows a message
                // instead of opening the editor.
                if (bitmap != null) {
                    PhotoEditor.imageBitmap = ImageProcessingUtils.getRotateAngleForCapturedImages(picturePath,bitmap);
                    Intent intent = new Intent(Home.this, PhotoEditor.class);
                    Home.this.startActivity(intent);
                    splash.setAnimation(null);
                } else {
                    AlertDialog.Builder bld = new AlertDialog.Builder(this, R.style.AlertTheme);
                    bld.setMessage("Sorry cannot open image");
                    bld.setNeutralButton("OK", null);
                    bld.create().show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            new File(mCurrentPhotoPathWithoutFile).delete();
        }
    }


    public void openCelebrityPhotos(View view) {

        // Opens without a premium check here, unlike the upgrade handler.
        Intent intent = new Intent(this, DisplayCelebrityPhotos.class);
        this.startActivity(intent);
        splash.startAnimation(scaleAnimation);
        if(!AccountInformation.isPremiumAccount) {
            upgradeTip.setVisibility(View.VISIBLE);
        }
    }

    public void openPhotoOfTheWeekPhotos(View view) {

        Intent intent = new Intent(this, PhotoOfTheWeek.class);
        this.startActivity(intent);
        splash.startAnimation(scaleAnimation);
        if(!AccountInformation.isPremiumAccount) {
            upgradeTip.setVisibility(View.VISIBLE);
        }
    }

}
