package com.example.pranavi.faceswap_0710;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingImageUtils {

    // boolean variable to differentiate between premium and free account
    // temporarily storing the value in the variable
    boolean isPremiumAccount = false;

    // collection of all the fields in the R.drawable class
    Field[] fields = R.drawable.class.getFields();

    // Integer variable to store the maximum count mask images allowed based on user type.
    int maxAllowedImages = 6;
    // Integer variable to store the maximum count of photos of the week allowed based on user type.
    int maxAllowedPhotoOfTheWeekimages = 2;
    // String variable to store the website where the images are stored.
    String url_Images = "http://photo-host.example/photos/";

    List imageResourceIdList;
    /**
     * Static, so names gathered by one instance stay visible to later instances and calls. Lookups
     * use a name's position here as the index into photoOfTheWeekImagesAlreadyStored, so both
     * lists must grow in step, one entry each per saved file, and loadImagesFromWebsite rebuilds
     * this list whenever it reloads the stored one.
     */
    static List<String> fileNameList = new ArrayList<>();
    static List<SavedFace> photoOfTheWeekImagesAlreadyStored;
    List<JsonPhoto> jsonObjects;

    /** Default constructor */
    public LoadingImageUtils(){
        // retrieving the account type and status and the count of maximum mask images allowed and
        // storing it in the appropriate boolean and int variables respectively.
        isPremiumAccount = AccountInformation.isPremiumAccount;
        // Values are copied once, so later changes to AccountInformation do not reach this
        // instance.
        maxAllowedPhotoOfTheWeekimages = AccountInformation.maxAllowedPhotoOfTheWeekimages;
        maxAllowedImages = AccountInformation.maxAllowedImages;
    }

    /**Method to download photo of week information
     * @param context Application Context information
     * @param heightOfListViewImages maximum height of view
     * @return list of populated JSON Objects
     */
    public List<JsonPhoto> loadImagesFromWebsite(Context context, int heightOfListViewImages) {

        // Object to access image processing utils
        ImageProcessingUtils imageProcessingUtils=new ImageProcessingUtils(context);

        // URL to access the text file that mapping between Photo details and Photo name
        String imagesInfoTxtFile="http://photo-host.example/photos/PhotoHelper.txt";

        // stream object to hold information in JSON file is read
        InputStream is = null;

        // JsonOobjects that holds the details of every image
        jsonObjects = new ArrayList();
        // alreadysaved images in the internal storage
        photoOfTheWeekImagesAlreadyStored = imageProcessingUtils.loadImageFromWebsiteStoredInternally();

        // Creating a list to store all the names of the file names, in the stored list's order
        fileNameList.clear();
        for(SavedFace f:photoOfTheWeekImagesAlreadyStored){
            // lastIndexOf gives -1 when there is no slash, so the substring keeps the whole path.
            String filename=f.filePath;
            int last=filename.lastIndexOf("/");
            // extracting the filename from the complete file path
            filename=filename.substring(last+1,filename.length());
            // Names in one folder are unique, so after the clear no name is skipped.
            if(!fileNameList.contains(filename)){
                fileNameList.add(filename);
            }
        }


        // url object to hold the complete url link of the text file that has the mapping information
        try {
            URL url = new URL(imagesInfoTxtFile);
            // url related exception handling
            is = url.openStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If opening failed, is is still null here and the reader fails into the catch below.
        try {
            // Reading the input stream and storing it as a String

            BufferedReader rd = new BufferedReader
                    (new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
            // The stream is closed before parsing. Progress then advances by 100/length per photo
            // with integer division, so 3 photos add 33 each and end at 99.
            is.close();
            // coverting the string into a JSONObject
            JSONObject json = new JSONObject(sb.toString());
            // getting the array from the key under which the details of the photos are present
            JSONArray mainArray = json.getJSONArray("photos");

            // setting the value to zero to restart again if needed
            PhotoOfTheWeek.incrementProgressValue=0;

            // variable to indicate the amount of increment in progress value.
            int sendIncrement=100/mainArray.length();

            // following for loop, extracts the details for each photo and stores it in java Objects
            for (int i = 0; i <mainArray.length(); i++) {

                // variable to increment the value each time for the logic mentioned in sendIncrement variable
                PhotoOfTheWeek.incrementProgressValue=PhotoOfTheWeek.incrementProgressValue+sendIncrement;

                // creating a JSONPhoto object that stores the information of each photo
                JsonPhoto jsonPhoto=new JsonPhoto();

                // getting each object from the array
                JSONObject photoObject=mainArray.getJSONObject(i);

                // extracting the information from each photo object
                jsonPhoto.title = photoObject.getString("title");
                jsonPhoto.description=photoObject.getString("description");
                // getInt and getString throw when a key is missing, which ends the whole loop, not
                // just this entry.
                jsonPhoto.sequence=photoObject.getInt("sequence");
                jsonPhoto.date = photoObject.getString("date");
                jsonPhoto.photoName = photoObject.getString("photoname");

                // the photo name is used as a file name in the internal storage,
                // entries whose name is not a plain file name are skipped
                if(!isPlainFileName(jsonPhoto.photoName)){
                    // Skipped entries never reach jsonObjects, so they don't count toward the free
                    // limit.
                    continue;
                }

                // checking if the image is already present in the internal storage
                // if present not to perform the download steps again
                if(!fileNameList.contains(jsonPhoto.photoName+"_small.png")){
                    try {
                        // downloading the image from the url location and decoding it into a bitmap object
                        InputStream in = new URL(url_Images+jsonPhoto.photoName+"_small.png").openStream();
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        in.close();

                        // saving the downloaded bitmap into the internal storage
                        photoOfTheWeekImagesAlreadyStored.add(imageProcessingUtils.savePhotoOfTheWeekImageToInternalStorage(bmp,jsonPhoto.photoName+"_small.png"));
                        // Added right after the stored entry so that the two lists stay
                        // index-aligned.
                        fileNameList.add(jsonPhoto.photoName+"_small.png");
                        jsonPhoto.thumbnailBitmap =bmp;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    // getting the index of the image from the pre-stored image information list
                    int index=fileNameList.indexOf(jsonPhoto.photoName+"_small.png");
                    // fetching the image from internal storage
                    jsonPhoto.thumbnailBitmap =photoOfTheWeekImagesAlreadyStored.get(index).maskBitmap;
                }

                // checking if the the current account is premium
                // if not premium based on the user, system sets the premium status
                if(!isPremiumAccount){
                    // checking the count of the number of PhotoOfTheWeek image fetched is == maximum allowed value
                    if(jsonObjects.size()>=maxAllowedPhotoOfTheWeekimages){
                        // setting the lock icon on the the image thumbnail
                        jsonPhoto.thumbnailBitmap =imageProcessingUtils.addLockImage(jsonPhoto.thumbnailBitmap, heightOfListViewImages);
                        // jsonObjects.size() counts entries already kept. With a limit of 2, the
                        // first two kept photos stay open and later ones are locked.
                        jsonPhoto.imageLocked=true;
                    }else {
                        // setting the green tick image

                        // checking if the file that the user is trying to download is already present in the file system
                        if (fileNameList.contains(jsonPhoto.photoName + ".png")) {

                            /// updating the File existence boolean variable
                            jsonPhoto.thumbnailBitmap = imageProcessingUtils.addGreenTickImage(jsonPhoto.thumbnailBitmap, heightOfListViewImages);
                            // A ".png" name without "_small" means the full-size photo was already
                            // saved by loadLargeVersionPhotoOfTheWeek.
                            jsonPhoto.imageDownloaded = true;
                        }

                        jsonPhoto.imageLocked = false;
                    }

                }else{
                    if(fileNameList.contains(jsonPhoto.photoName+".png")){
                        jsonPhoto.thumbnailBitmap =imageProcessingUtils.addGreenTickImage(jsonPhoto.thumbnailBitmap, heightOfListViewImages);
                        jsonPhoto.imageDownloaded=true;
                    }
                    jsonPhoto.imageLocked = false;
                }

                // adding the produced photo object to the list
                jsonObjects.add(jsonPhoto);
            }

        } catch (Exception e) {
            // Any failure stops the loop, including an empty "photos" array, where 100/0 throws.
            // Photos parsed so far are still returned.
            System.out.println(e);
        }
        // Set whether or not parsing succeeded.
        PhotoOfTheWeek.isthumbnailFilesDownloaded=true;
        return jsonObjects;
    }

    // method used to load the images from the drawable resource and display it in a List View in the main activity
    public List loadImages(String celebrityName)
    {
        imageResourceIdList = new ArrayList();

        for(Field field : fields)
        {
            // searching for the fields that start with the given name
            if(field.getName().startsWith(celebrityName))
            {
                try {
                    // Static resource fields are read with a null receiver.
                    int id = field.getInt(null);
                    imageResourceIdList.add(id);

                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }

        }

        if(isPremiumAccount==false) {
            // On free accounts the "more" icon is inserted at position maxAllowedImages and
            // everything after it is dropped. With 10 matches and a limit of 6, the result holds 6
            // images plus the icon, 7 entries. At least maxAllowedImages matches are needed, or
            // add throws IndexOutOfBoundsException.
            imageResourceIdList.add(maxAllowedImages,R.drawable.moreicon);
            imageResourceIdList.subList(maxAllowedImages+1,imageResourceIdList.size()).clear();
        }

        return imageResourceIdList;
    }

    /**
     * helper function used to load all the mask outline and the mask blur images
     * @param r resources from the calling activity
     * @param context Application Context  from the calling activity
     * @param heightOfListViewImages maximum height of view
     * @return list containing the the mask overlay and blur information as an object
     */
    public List<MaskDetails> loadMasks(Resources r, Context context, int heightOfListViewImages) {

        // Initializing the local variables
        List<MaskDetails> maskDetailsList = new ArrayList<>();
        List foregroundImages = new ArrayList();
        List blurImages = new ArrayList();
        ImageProcessingUtils imageProcessingUtils=new ImageProcessingUtils(context);

        // iterating over the drawable fields
        for(Field field : fields)
        {
            // The order follows getFields(), which promises no particular order, so that order
            // decides which masks fall under the free limit.
            if(field.getName().startsWith("maskoutline"))
            {
                try {
                    foregroundImages.add(field.getInt(null));

                    // extracting the number from the name "MaskOutline1" and adding it to "MaskBlur"
                    // to perform the search for the Blur images present with the same number as the other mask's
                    String mask_number = field.getName().replaceAll("[^0-9]","");
                    // "maskoutline12" keeps only its digits, giving "maskblur12", and the match
                    // ignores case. Outline i pairs with blur i only if every outline has exactly
                    // one blur.
                    String blurNameString = "maskblur"+mask_number;

                    for(Field field2 : fields)
                    {
                        // searching for the field with the name of MaskBlur"n" where n is 0,1,2,3,.....
                        if(field2.getName().equalsIgnoreCase(blurNameString))
                        {
                            try {
                                blurImages.add(field2.getInt(null));
                            }
                            catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }


        if(isPremiumAccount==false) {
            // On free accounts the first maxAllowedImages masks stay open and the rest get the
            // lock overlay. This needs at least that many outline and blur ids.
            for(int i=0;i<maxAllowedImages;i++) {
                MaskDetails detail = new MaskDetails();
                detail.isMaskLocked=false;
                detail.maskBlurResourceId=(int)blurImages.get(i);
                detail.maskOutlineResourceId= (int)foregroundImages.get(i);
                Bitmap b = BitmapFactory.decodeResource(r, detail.maskOutlineResourceId);
                b = imageProcessingUtils.rescaleimage(b,heightOfListViewImages,heightOfListViewImages,b.getWidth(),b.getHeight());
                detail.maskOutlineBitmap=b;
                maskDetailsList.add(detail);
            }

            for(int i=maxAllowedImages;i<foregroundImages.size();i++) {
                MaskDetails detail = new MaskDetails();
                detail.isMaskLocked=true;
                detail.maskBlurResourceId=(int)blurImages.get(i);
                detail.maskOutlineResourceId= (int)foregroundImages.get(i);
                Bitmap b = BitmapFactory.decodeResource(r, detail.maskOutlineResourceId);
                b = imageProcessingUtils.rescaleimage(b,heightOfListViewImages,heightOfListViewImages,b.getWidth(),b.getHeight());
                b = imageProcessingUtils.addLockImage(b,heightOfListViewImages);
                detail.maskOutlineBitmap=b;
                maskDetailsList.add(detail);
            }
        }
        else
        {
            for(int i=0;i<foregroundImages.size();i++) {
                MaskDetails detail = new MaskDetails();
                detail.isMaskLocked=false;
                detail.maskBlurResourceId=((int)blurImages.get(i));
                detail.maskOutlineResourceId=((int)foregroundImages.get(i));
                Bitmap b = BitmapFactory.decodeResource(r, detail.maskOutlineResourceId);
                b = imageProcessingUtils.rescaleimage(b,heightOfListViewImages,heightOfListViewImages,b.getWidth(),b.getHeight());
                detail.maskOutlineBitmap=b;
                maskDetailsList.add(detail);
            }
        }

        return maskDetailsList;
    }

    // helper function to calculate the scale of the image so it can be reduced while rendering
    // to avoid out of memory issues
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only ever shrinks: it returns 1 when the image already fits, otherwise a power of two.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // For a 4000x3000 image and a 500x500 request, the halves are 2000x1500. The size goes
            // 1 to 2 to 4 and stops when 2000/4 is no longer above 500, so the image decodes at
            // 1000x750.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // helper function to decode the bitmap from the ID provided and return the final decoded version
    // which automatically scales it based on the sampling calculated in the
    //calculateinsampleSize function
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;

        try {
            // bitmap stays null if decoding throws.
            bitmap = BitmapFactory.decodeResource(res, resId, options);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * helper function to load the larger version of PhotoOfTheWeek image
     * @param ctx Application Context  from the calling activity
     * @param photoNameWithoutExtension name of fetched image, without any extension
     * @return the loaded bitmap, or null if the download failed
     */
    public Bitmap loadLargeVersionPhotoOfTheWeek(Context ctx,String photoNameWithoutExtension) {

        Bitmap bMap=null;
        // Rejected names return null before any URL or file name is built from them.
        if(!isPlainFileName(photoNameWithoutExtension)){
            return null;
        }
        String photoName=photoNameWithoutExtension+".png";
        ImageProcessingUtils imageProcessingUtils=new ImageProcessingUtils(ctx);
            // Full-size files end in ".png" and thumbnails in "_small.png", so the two never
            // collide in the name list.
            if(!fileNameList.contains(photoName)){
                try {
                    InputStream in = new URL(url_Images+photoName).openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    fileNameList.add(photoName);
                  photoOfTheWeekImagesAlreadyStored.add(imageProcessingUtils.savePhotoOfTheWeekImageToInternalStorage(bmp,photoName));
                    bMap=bmp;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                int index=fileNameList.indexOf(photoName);
                bMap = photoOfTheWeekImagesAlreadyStored.get(index).maskBitmap;
            }
        return bMap;
    }

    // helper function to check that a name denotes a single file without any directory part
    private static boolean isPlainFileName(String name) {
        // Names feed both the download URL and the stored file name, so any path separator, "." or
        // "..", null and empty are refused.
        return name != null && !name.isEmpty()
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }
}
