/*
 * Launches the app through Start's Robolectric host and checks that the first screen lists the
 * three shipped tracks in their shipped order. It also checks that the playlist manager's stored
 * status is SAVED once the launch has settled.
 */
package com.dalvevo.alatfal;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheShippedTracks() {
        Audio626283 activity = Start.launch().get();

        ListAdapter adapter = activity.recyclerView.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        assertEquals(Arrays.asList("Silence One", "Silence Two", "Local Radio"), titles);
        assertEquals(PlaylistStatus.SAVED, Audio626283_PlaylistManager.readStatus(activity));
    }
}
