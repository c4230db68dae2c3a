/*
 * Stores and reloads bitmaps in two app-private directories, builds square thumbnails with a
 * corner badge, and saves a finished JPEG to the public Pictures folder. Face images are written
 * as PNGs named from a running number and a rotation angle, and loadImageFromStorage later parses
 * that angle back out of the name, so GetFileName and the loader must agree on the
 * face<n>_<angle>.png pattern. Both loaders sort files by modification time, oldest first, so list
 * order follows save order. rescaleimage is the shared aspect-keeping scaler used by the face save
 * and both badge methods.
 */
package com.example.pranavi.faceswap_0710;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class ImageProcessingUtils {
    Context context;
    private String FACEFOLDER = "FaceImages";
    private String PHOTOOFTHEWEEKFOLDER = "PhotoOfTheWeekImages";
    /**
     * Shared by GetFileName and both loaders; each call overwrites it with the listing of
     * whichever directory it read last.
     */
    File[] fileList;

    public ImageProcessingUtils(Context c)
    {
        context = c;
    }

    /**
     * Writes the bitmap as a full-quality PNG into the face directory, then returns a SavedFace
     * with its path, the given angle and a copy scaled to fit within the given layout width and
     * height. A write failure is only printed, and the SavedFace is still returned with the path.
     */
    public SavedFace saveFaceToInternalStorage(Bitmap bitmapImage, float rAngle, int linearLayoutParamWidth, int linearLayoutParamHeight)
            throws IOException {

        FileOutputStream fos = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(FACEFOLDER, Context.MODE_PRIVATE);
        SavedFace savedFace = new SavedFace();
        if (!directory.exists())
        directory.mkdirs();
        // The name is computed before the new file exists, because GetFileName reads the newest
        // existing file to pick the next number.
        File mypath = new File(directory,GetFileName(rAngle) + ".png");
        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closes the stream when the write threw before the explicit close; closing an already
            // closed FileOutputStream has no effect.
            if (fos != null)
                fos.close();
        }

        savedFace.filePath = mypath.getAbsolutePath();
        savedFace.isExternal = true;
        savedFace.rotationAngle = rAngle;
        // Example: a 400x200 bitmap with a 100x100 layout gets scale min(0.25, 0.5) = 0.25 and
        // becomes 100x50.
        savedFace.maskBitmap = rescaleimage(bitmapImage, linearLayoutParamWidth, linearLayoutParamHeight, bitmapImage.getWidth(), bitmapImage.getHeight());
        return savedFace;
    }

    /**
     * Saves a downloaded image under the caller's name and returns the original bitmap unscaled
     * with no angle set. PNG is lossless, so the quality value of 50 does not change the output.
     */
    public SavedFace savePhotoOfTheWeekImageToInternalStorage(Bitmap bitmapImage, String fileName)
            throws IOException {

        FileOutputStream fos = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(PHOTOOFTHEWEEKFOLDER, Context.MODE_PRIVATE);
        SavedFace savedFace = new SavedFace();
        if (!directory.exists())
            directory.mkdirs();
        // fileName is used as given, so it must carry its own extension;
        // loadImageFromWebsiteStoredInternally only picks up names ending in png.
        File mypath = new File(directory,fileName);
        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 50, fos);

            fos.flush();
            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fos != null)
                fos.close();
        }

        savedFace.maskBitmap = bitmapImage;
        savedFace.filePath = mypath.getAbsolutePath();
        return savedFace;
    }

    /**
     * Takes the most recently modified file in the face directory, strips every non-digit from the
     * text before its first underscore, adds one and appends the angle. Example: a newest file
     * face7_45.0.png gives 7, so rAngle -30 yields face8_-30.0. With no files the number starts at
     * 1.
     */
    private String GetFileName(float rAngle) {
        int fileNumber = 0;
        final ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(FACEFOLDER, Context.MODE_PRIVATE);
        if (directory.exists())
        {
            fileList = directory.listFiles();
            // Long.compare orders oldest first, so the last element is the newest file.
            Arrays.sort(fileList,new Comparator<File>() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public int compare(File f1, File f2) {
                    return Long.compare(f1.lastModified(), f2.lastModified());
                }
            });
            if (fileList != null && fileList.length > 0) {
                int index = fileList[fileList.length-1].getName().indexOf("_");
                String numberOnly = fileList[fileList.length - 1].getName().substring(0, index).replaceAll("[^0-9]", "");
                fileNumber = Integer.parseInt(numberOnly);
            }
        }
        fileNumber = fileNumber + 1;
        return "face" + fileNumber + "_" + rAngle;
    }

    /**
     * Decodes every png in the face directory in modification order and recovers each angle from
     * the name text between the first underscore and the last dot, e.g. 45.0 from face3_45.0.png.
     * Returns null rather than an empty list when the directory does not exist, so callers must
     * check for null.
     */
    public List<SavedFace> loadImageFromStorage() {

        List<SavedFace> savedMaskViewList = new ArrayList<SavedFace>();
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(FACEFOLDER, Context.MODE_PRIVATE);
        if (directory.exists()) {
            fileList = directory.listFiles();
            Arrays.sort(fileList, new Comparator<File>() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public int compare(File f1, File f2) {
                    return Long.compare(f1.lastModified(), f2.lastModified());
                }
            });
            for (File file : fileList) {
                int index = file.getName().lastIndexOf(".");
                // Compares the text after the last dot; a name with no dot gives index -1, so the
                // whole name is compared.
                if (file.getName().substring(index + 1, file.getName().length()).equals("png")) {
                    String rotationAngle = file.getName().substring(file.getName().indexOf("_") + 1, index);
                    try {
                        SavedFace savedFace = new SavedFace();
                        FileInputStream fis = new FileInputStream(file);
                        savedFace.maskBitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        // A NumberFormatException from a name without a numeric angle is not
                        // caught by the IOException handler and leaves the method.
                        savedFace.rotationAngle = Float.parseFloat(rotationAngle);
                        savedFace.isExternal = true;
                        savedFace.filePath = file.getAbsolutePath();
                        savedMaskViewList.add(savedFace);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
            savedMaskViewList = null;
        return savedMaskViewList;
    }

    /**
     * Same scan as loadImageFromStorage over the photo-of-the-week directory, but the angle is
     * fixed at 0 because these names carry none; it also returns null when the directory is
     * missing.
     */
    public List<SavedFace> loadImageFromWebsiteStoredInternally() {

        List<SavedFace> savedMaskViewList = new ArrayList<SavedFace>();
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(PHOTOOFTHEWEEKFOLDER, Context.MODE_PRIVATE);
        if (directory.exists()) {
            fileList = directory.listFiles();
            Arrays.sort(fileList, new Comparator<File>() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public int compare(File f1, File f2) {
                    return Long.compare(f1.lastModified(), f2.lastModified());
                }
            });
            for (File file : fileList) {
                int index = file.getName().lastIndexOf(".");
                if (file.getName().substring(index + 1, file.getName().length()).equals("png")) {
                    try {
                        SavedFace savedFace = new SavedFace();
                        FileInputStream fis = new FileInputStream(file);
                        savedFace.maskBitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        savedFace.rotationAngle = 0;
                        savedFace.isExternal = true;
                        savedFace.filePath = file.getAbsolutePath();
                        savedMaskViewList.add(savedFace);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
            savedMaskViewList = null;
        return savedMaskViewList;
    }

    /**
     * Reads the first row of the matrix, MSCALE_X and MSKEW_X, and turns atan2 of them into whole
     * degrees in the range -180 to 180. For a matrix rotated by 30 degrees these hold cos30 and
     * -sin30, so the result is -30. A uniform scale does not change the result, since both entries
     * scale equally.
     */
    public float getRotationAngle(Matrix maskMatrix)
    {
        float [ ] v = new float [ 9 ];
        maskMatrix.getValues ( v );
        float rAngle = Math.round( Math.atan2( v[1], v[0] ) * (180/Math.PI) );
        return rAngle;
    }

    /**
     * Returns a squareSize square with the image fitted and centred and the lock icon at quarter
     * size in the top-left. For squareSize=200, a 400x200 image becomes 200x100 drawn 50px from the
     * top.
     */
    public Bitmap addLockImage(Bitmap imageBitmap, int squareSize)
    {
        Bitmap resultBitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        Bitmap baseImage = rescaleimage(imageBitmap,squareSize, squareSize, imageBitmap.getWidth(), imageBitmap.getHeight());
        Bitmap topImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.lockicon);
        // The badge is fitted inside a quarter-size square, so for squareSize 200 it fits within
        // 50x50.
        topImage = rescaleimage(topImage, squareSize/4, squareSize/4, topImage.getWidth(), topImage.getHeight());
        int bottomleft = (squareSize - baseImage.getWidth())/2;
        int bottomTop = (squareSize - baseImage.getHeight())/2;
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(baseImage, bottomleft, bottomTop,null);
        // Drawn after the base image, so the badge sits on top of it at the corner.
        canvas.drawBitmap(topImage,0,0,null);
        return resultBitmap;
    }

    /**
     * Scales uniformly by the smaller of the two ratios so the result fits inside toWidth by
     * toHeight with its aspect ratio kept. fromWidth and fromHeight only set the ratios; the whole
     * source bitmap is scaled. Example: 300x600 into 200x200 gives ratios 0.667 and 0.333, both
     * become 0.333, and the output is 100x200.
     */
    public Bitmap rescaleimage(Bitmap srcBitmap, int toWidth, int toHeight, int fromWidth, int fromHeight) {
        Matrix scaleMatrix = new Matrix();
        float _scaleX = (float) (toWidth)/fromWidth;
        float _scaleY = (float) (toHeight)/fromHeight;
        if(_scaleX<=_scaleY)
            _scaleY = _scaleX;
        else
            _scaleX = _scaleY;

        //scale the matrix
        scaleMatrix.postScale(_scaleX, _scaleX);

        //scale position of mask image
        Bitmap scaledBitmap = Bitmap.createBitmap(srcBitmap,0 , 0, srcBitmap.getWidth(), srcBitmap.getHeight(),scaleMatrix, true);
        return scaledBitmap;

    }

    /**
     * Same layout as addLockImage, with the green tick drawable as the corner badge.
     */
    public Bitmap addGreenTickImage(Bitmap imageBitmap, int squareSize)
    {
        Bitmap resultBitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        Bitmap baseImage = rescaleimage(imageBitmap,squareSize, squareSize, imageBitmap.getWidth(), imageBitmap.getHeight());
        Bitmap topImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.greentick);
        topImage = rescaleimage(topImage, squareSize/4, squareSize/4, topImage.getWidth(), topImage.getHeight());
        int bottomleft = (squareSize - baseImage.getWidth())/2;
        int bottomTop = (squareSize - baseImage.getHeight())/2;
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(baseImage, bottomleft, bottomTop,null);
        canvas.drawBitmap(topImage,0,0,null);
        return resultBitmap;
    }

    /**
     * Writes a quality-90 JPEG to Pictures/FaceSwap under a random number from 0 to 9999; an
     * existing file with the same name is deleted and replaced. The path is returned even when the
     * write failed.
     */
    public String saveFinalPhotoToExternalStorage (Bitmap finalImageBitmap)
    {
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(root + "/FaceSwap");
        if(!myDir.exists())
            myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "FaceSwapImage-" + n + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * EXIF orientation 6, 8 and 3 need 90, 270 and 180 degree clockwise turns. Any other value,
     * or none, returns the bitmap unrotated.
     */
    public static Bitmap getRotateAngleForCapturedImages(String imageFilePath, Bitmap bitmap) throws IOException
    {
        ExifInterface exif = new ExifInterface(imageFilePath);

        // Each branch rereads the orientation tag; a missing tag gives null, which matches none of
        // the strings.
        if("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
            bitmap = RotateBitmap(bitmap, 90);
        }else if("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
            bitmap = RotateBitmap(bitmap, 270);
        }else if("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
            bitmap = RotateBitmap(bitmap, 180);
        }else if("0".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
            bitmap = RotateBitmap(bitmap, 0);
        }

        return bitmap;
    }

    /**
     * Rotates about the origin, and createBitmap sizes the result to the rotated bounds, so a 90
     * degree turn of a 400x200 bitmap gives 200x400.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
