// Stand-in for AdMob's AdListener (not served).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
