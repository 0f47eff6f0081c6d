// Stand-in for the app's ad service, which is not part of this project: loads no ads.
package com.dalvevo.alatfal;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would fill the screen's ad layout; the stand-in shows nothing there. */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    /** Would forget the ads loaded so far; the stand-in has none. */
    public static void reset() {
    }
}
