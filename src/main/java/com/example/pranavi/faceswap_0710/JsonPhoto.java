/*
 * Holds one photo's listing details, its thumbnail, and locked and downloaded flags.
 */
package com.example.pranavi.faceswap_0710;

import android.graphics.Bitmap;

public class JsonPhoto {
    int sequence;
    String title;
    String date;
    String description;
    String photoName;
    Bitmap thumbnailBitmap;
    boolean imageLocked;
    boolean imageDownloaded;
}
