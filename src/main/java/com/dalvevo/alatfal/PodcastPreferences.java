package com.dalvevo.alatfal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored player type (default shared preferences, key "PLAYER_TYPE"), STREAM by default. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
