// Stand-in for Google Analytics' Tracker (not served): a hit is tagged with the current screen
// name and dropped; nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        hit.put("screenName", screenName);
    }
}
