// Stand-in for the StartApp ad SDK (com.startapp.android.publish), which no registry serves: it does nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
