// Stand-in for the app's analytics service, which is not part of this project: events go to the log.
package com.dalvevo.alatfal;

import android.util.Log;

public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }
}
