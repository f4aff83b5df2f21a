/*
 * Drives the radio screen the way a user does, with row taps, button clicks, options and row
 * context menus. It runs against the real AudioService, with ShadowMediaPlayer supplying fake
 * media for each station URI. Every helper acts on the screen and then calls host.settle, so
 * services and broadcasts have caught up before the asserts. pass also moves the main looper's
 * clock, which is how playback time advances here. A fresh Host, screen and service are made
 * before each test.
 */
package com.selberia.radioPianoRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playing the stations from the radio screen: buttons, row menu, options menu, modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    private String[] uris;
    private Host host;
    private Radio169666 screen;
    private AudioService service;

    /** Each station plays 10 s and takes 0.1 s to prepare. */
    @Before
    public void openScreen() {
        // The Host comes first, so its static resets and service bindings come before both the
        // resource read and the activity.
        host = new Host();
        uris = host.app.getResources().getStringArray(R.array.Radio169666_track_files);
        for (String uri : uris) {
            // Each station lasts 10 000 ms and takes 100 ms to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10_000, 100));
        }
        screen = Robolectric.buildActivity(Radio169666.class).setup().get();
        host.settle();
        // This is the same instance the screen is bound to, since Host keeps one per class.
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingARowPreparesThenPlaysItAndTheTimeRuns() {
        tap(1);
        // No clock time has passed yet, so the 100 ms preparation is still pending.
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        assertEquals("Classic Rock Keys", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        pass(5000);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // 5000 ms minus the 100 ms preparation leaves 4.9 s played, shown truncated as 0:04.
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tap(0);
        pass(3000);
        // Pausing after 3000 ms freezes the position at about 2.9 s.
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        pass(500);
        // While paused, the time view alternates every 500 ms: hidden at 500 ms, shown again at
        // 1000 ms.
        assertFalse(shown(R.id.time_current));
        pass(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Resuming keeps the frozen position, 2.9 s shown as 0:02.
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        pass(500);
        // After resuming the blinking has stopped, so the time stays visible.
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopButtonAndMenuStopClearTheControls() {
        // Runs the same scenario once for the stop button and once for the Stop option, on the
        // same screen and service.
        for (Runnable stop : new Runnable[] {() -> click(R.id.stop), () -> option(R.id.stop)}) {
            tap(2);
            pass(3000);
            stop.run();
            assertEquals(AudioService.PlayerState.Stopped, service.getState());
            assertEquals("0:00", text(R.id.time_current));
            assertEquals("", text(R.id.track_title));
            assertTrue(shown(R.id.play));
        }
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        tap(0);
        // Click settles without moving the clock, so each neighbour is still preparing when
        // asserted.
        click(R.id.next);
        assertEquals("Classic Rock Keys", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Piano Rock Live", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
    }

    @Test
    public void nextAndPreviousOnlyMoveTheCursorWhileTheServicePlaysAnotherList() {
        Playlist other = new Playlist.Builder("other", "Other").build();
        other.items.add(new AudioItem(uris[2], "Elsewhere", "", AudioItem.TrackType.LIVE_STREAM));
        // The service now plays a one-track list the screen does not show.
        service.setPlaylist(other);
        screen.startService(new Intent(service.getPlayAction(), null, screen, AudioService.class));
        host.settle();
        // With another list playing, next and prev only move the screen's own cursor, which ends
        // on the second row; the service's list keeps index 0.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertSame(other, service.getPlaylist());
        assertEquals("Elsewhere", service.getNowPlayingText());
        assertEquals(0, other.getCurrentIndex());
        // Play then starts the row under the cursor, replacing the other list in the service.
        click(R.id.play);
        assertEquals("Classic Rock Keys", text(R.id.track_title));
    }

    @Test
    public void rowMenuOffersAndRunsPlayPauseStopAndRestart() {
        // Group ids of the row menu items, in order. The later asserts show that selecting 14
        // starts the row, 16 pauses, 17 stops and 18 restarts, while 6 and 4 appear in every menu.
        assertEquals(Arrays.asList(6, 4, 14), groups(0));
        select(0, 14);
        pass(3000);
        // The playing row offers pause, stop and restart instead of 14; other rows keep the idle
        // menu.
        assertEquals(Arrays.asList(6, 4, 16, 17, 18), groups(0));
        assertEquals(Arrays.asList(6, 4, 14), groups(1));
        select(0, 16);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        // Once paused, 14 returns in place of 16, with stop and restart still offered.
        assertEquals(Arrays.asList(6, 4, 14, 17, 18), groups(0));
        select(0, 18);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // A restart begins from position 0, shown as 0:00.
        assertEquals("0:00", text(R.id.time_current));
        select(0, 17);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void indicatorsAndMenuItemsKeepTheModes() {
        // The screen stores the modes in this preferences file as enum names.
        SharedPreferences modes = screen.getSharedPreferences("com.selberia.radioPianoRock.AudioActivity", 0);
        for (int i = 0; i < 2; i++) {
            // Both rounds expect the same toast and the same stored value after each click.
            click(R.id.indicator_repeat);
            assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
            assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        }
        assertTrue(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // shuffle_mode_off reports false, yet it still stores SEQUENTIAL and sets the service's
        // play mode; shuffle_mode_on also reports false.
        assertFalse(option(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
        assertFalse(option(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertTrue(option(R.id.repeat_mode_off));
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void theServiceFollowsTheRepeatModeAtATracksEnd() {
        option(R.id.repeat_mode_single);
        tap(2);
        // 10 500 ms passes the 100 ms preparation plus 10 000 ms of playback, so the track ends
        // once; repeat one restarts index 2 instead of stopping.
        pass(10_500);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        option(R.id.repeat_mode_all);
        // Another 10 000 ms reaches the next end, where repeat all wraps from the last row to the
        // first.
        pass(10_000);
        assertEquals("Piano Rock Live", text(R.id.track_title));
        option(R.id.repeat_mode_off);
        tap(2);
        // With repeat off, the last row's end stops playback and clears the title.
        pass(10_500);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has played since the screen opened, so the option is handled but only shows a
        // toast.
        assertTrue(option(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stateBroadcastsComeInOrderAndAFailureEndsInError() {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.selberia.radioPianoRock.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.selberia.radioPianoRock.extra.STATE");
                // 38 is the length of com.selberia.radioPianoRock.broadcast., so only the action's
                // last word is kept, followed by the state extra when present.
                seen.add(intent.getAction().substring(38) + (state != null ? " " + state : ""));
            }
        }, filter);
        tap(0);
        pass(1000);
        click(R.id.pause);
        click(R.id.stop);
        // From here on the player throws when given the second station's source, so the next tap
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uris[1]), new IOException("Station unreachable"));
        tap(1);
        // A track change comes before Preparing and the text update, and a failed start reports
        // Stopped before ERROR.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED",
                "STATE_CHANGED Playing", "STATE_CHANGED Paused", "STATE_CHANGED Stopped",
                "TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Stopped", "ERROR"), seen);
        // The failure message replaces the track title, and the play button returns.
        assertEquals("Station unreachable", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aPlayForAListNotHeldLoadsItAndThenPlays() {
        // The service holds a different, empty list, so the play request below names a list it
        // does not hold.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());
        Intent load = Radio169666_PlaylistManager.createLoadIntent(screen, "Radio169666_playlist.json");
        // The request carries the track index, the wanted list id and a pending intent that loads
        // the saved file. settle delivers both the play and the load it triggers.
        screen.startService(new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.selberia.radioPianoRock.extra.TRACK_INDEX", 2)
                .putExtra("com.selberia.radioPianoRock.extra.PLAYLIST_ID", "Radio169666/radio_playlist_0")
                .putExtra("com.selberia.radioPianoRock.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(screen, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertEquals("Radio169666/radio_playlist_0", service.getPlaylist().id);
        // Playback of index 2 has begun but, with the clock unmoved, it is still preparing.
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        assertEquals("Piano Ballads", service.getNowPlayingText());
    }

    private void tap(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private boolean option(int id) {
        // The handled flag is returned so tests can assert which options the screen consumes.
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
        return handled;
    }

    private void pass(long millis) {
        // Moves the main looper's clock forward, running every message that falls due in that
        // time; settle then handles whatever those messages started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the row's context menu as a long press does. */
    private Menu rowMenu(int row) {
        // createContextMenu fills the builder through the row's registered context menu listener,
        // as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int row) {
        List<Integer> groups = new ArrayList<>();
        Menu menu = rowMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void select(int row, int group) {
        Menu menu = rowMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Each item's id is expected to be its row position.
                assertEquals(row, item.getItemId());
                // Every item in the group is selected; the asserts above show one item per group.
                screen.onContextItemSelected(item);
            }
        }
        host.settle();
    }
}
