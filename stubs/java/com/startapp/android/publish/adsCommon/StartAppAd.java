// Stand-in for the StartApp interstitial (com.startapp.android.publish), which no registry serves: it shows nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public void onResume() {
    }

    public void loadAd() {
    }

    public void showAd() {
    }
}
