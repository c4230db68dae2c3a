package com.example.pranavi.faceswap_0710;

import android.graphics.Bitmap;

/**
 * Class to hold information about the mask
 */

public class MaskDetails {

    boolean isMaskLocked;
    /**
     * Blur and outline ids share the number in their resource names.
     */
    int maskBlurResourceId;
    int maskOutlineResourceId;
    Bitmap maskOutlineBitmap;
}
