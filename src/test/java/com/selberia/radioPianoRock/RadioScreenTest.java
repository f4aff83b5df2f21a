/*
 * Starts the radio screen from scratch and, after host.settle(), checks the station list against
 * the resource titles, then the toolbar title and the saved playlist.
 */
package com.selberia.radioPianoRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opening the radio screen for the first time. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    @Test
    public void firstStartShowsEveryStationInOrderAndSavesThePlaylist() {
        Host host = new Host();
        Radio169666 screen = Robolectric.buildActivity(Radio169666.class).setup().get();
        host.settle();

        String[] titles = screen.getResources().getStringArray(R.array.Radio169666_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // One visible row per title and no more; the loop then checks each row's text by position,
        // so order counts as well as number.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.playlist_item_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals("Piano Rock Radio", screen.getSupportActionBar().getTitle().toString());
        // This is the file name TrackInfoShareTest writes before starting the screen, so its
        // presence shows the first start stored its list there.
        assertTrue(new File(screen.getFilesDir(), "Radio169666_playlist.json").exists());
        assertEquals(PlaylistManagerStatus.SAVED, Radio169666_PlaylistManager.readStatus(screen));
    }
}
