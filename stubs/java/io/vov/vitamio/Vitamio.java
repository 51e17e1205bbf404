// Stand-in for Vitamio (io.vov.vitamio.Vitamio), which no registry serves: the stand-in player has no native libraries to unpack, so it is always initialized.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    public static boolean isInitialized(Context context) {
        return true;
    }
}
