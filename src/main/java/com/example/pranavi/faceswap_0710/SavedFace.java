/*
 * Serializable record of one saved face; maskBitmap is transient, so serialization drops it.
 */
package com.example.pranavi.faceswap_0710;

import android.graphics.Bitmap;

import java.io.Serializable;

public class SavedFace implements Serializable{
        int resourceId;
        String filePath;
        transient Bitmap maskBitmap;
        float rotationAngle;
        boolean isExternal;
}
