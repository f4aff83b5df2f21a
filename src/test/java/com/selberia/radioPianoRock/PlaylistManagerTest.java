/*
 * Tests Radio169666_PlaylistManager's save, load, expand and cancel actions, and how the radio
 * screen picks between them. Each test gets a new Host through the field initializer. The @Before
 * receiver records every manager broadcast as its action name plus a status, so a test states its
 * expected broadcasts as one list. Helpers open and close the screen, rewrite the saved JSON file
 * to fake its age, version and first title, and start manager intents with the file name attached.
 * The host is settled after each step.
 */
package com.selberia.radioPianoRock;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The station list saved, read back within a day, expanded again when stale, on Refresh and on return. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is the manager's action prefix; its last character is trimmed to name the manager's
     * preferences further down. X prefixes the manager's extras.
     */
    static final String FILE = "Radio169666_playlist.json", P = Radio169666_PlaylistManager.getActionPrefix(),
            X = "com.selberia.radioPianoRock.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms; the tests place saved files a minute either side of it.
     */
    static final long DAY = 86400000L;
    final Host host = new Host();
    /**
     * Broadcasts heard since the last clear, in arrival order.
     */
    final List<String> heard = new ArrayList<>();
    String[] titles;

    /** Records each manager broadcast with its STATUS (or the stored status, EXPANDED aside). */
    @Before
    public void listen() {
        titles = host.app.getResources().getStringArray(R.array.Radio169666_track_titles);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips P and the 10 characters of broadcast. to leave the bare name.
                String name = intent.getAction().substring(P.length() + 10), status = intent.getStringExtra(X + "STATUS");
                // A broadcast without a STATUS extra is labelled with the status stored at that
                // moment; an EXPANDED one with no extra is recorded by name only.
                if (status == null && !name.endsWith("EXPANDED")) {
                    status = Radio169666_PlaylistManager.readStatus(host.app).name();
                }
                heard.add(status == null ? name : name + " " + status);
            }
        }, filter);
    }

    ActivityController<Radio169666> open() {
        // setup runs the activity to resumed; settle then lets the work it started finish.
        ActivityController<Radio169666> screen = Robolectric.buildActivity(Radio169666.class).setup();
        host.settle();
        return screen;
    }

    void close(ActivityController<Radio169666> screen) {
        // Pausing and stopping, rather than destroying, lets the same controller restart later.
        // heard is cleared so only later broadcasts are asserted.
        screen.pause().stop();
        host.settle();
        heard.clear();
    }

    static String firstRow(Radio169666 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(0).findViewById(R.id.playlist_item_title)).getText().toString();
    }

    /** Makes the saved file written ageMillis ago, in the given format version, its first station retitled. */
    void age(long ageMillis, int version, String title) throws Exception {
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // A negative age puts the stamp in the future.
        json.put("timeStampMilliSecs", System.currentTimeMillis() - ageMillis).put("version", version);
        // A changed first title shows whether the screen later displays the file's contents or
        // freshly expanded ones.
        json.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", title);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    Intent intent(String action) {
        // Every manager request names the same file in app storage.
        return new Intent(P + "action." + action, null, host.app, Radio169666_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    void run(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    /** Saves a list of the app's stations made by the builder alone. */
    void saveStations() {
        // All four arrays are the titles, so the list exists without a screen; heard is cleared so
        // the save is not asserted.
        Radio169666_PlaylistManager.setLoadedPlaylist(new Playlist.Builder("x", "X").expand(titles, titles, titles, titles).build());
        run(intent("SAVE"));
        heard.clear();
    }

    Playlist.PlaylistFile saved() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Reads the file anew on every call.
        file.readFile(host.app, FILE);
        return file;
    }

    @Test
    public void reopenWithinADayReadsTheSavedListBack() throws Exception {
        close(open());
        // One minute short of a day still counts as fresh.
        age(DAY - 60000, 1, "Saved Station");
        assertEquals("Saved Station", firstRow(open().get()));
        // The read-back list is saved again after loading.
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), heard);
    }

    @Test
    public void reopenAfterADayExpandsTheListAgainAndSavesIt() throws Exception {
        close(open());
        // One minute past a day is stale, so the file's title gives way to the array's.
        age(DAY + 60000, 1, "Saved Station");
        assertEquals(titles[0], firstRow(open().get()));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(titles[0], saved().playlist.getItem(0).title);
        // The rewritten file carries a new stamp from within the last minute.
        assertTrue(System.currentTimeMillis() - saved().timeStampMilliSecs < 60000);
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheListIsExpandedAgain() throws Exception {
        close(open());
        age(0, 1, "Saved Station");
        Radio169666 screen = open().get();
        heard.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh expands again even though the saved file is fresh.
        screen.onOptionsItemSelected(refresh);
        // Before settle the expansion is still pending and a spinner occupies the menu item;
        // afterwards the action view is removed.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(titles[0], firstRow(screen));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED SAVED"), heard);
    }

    @Test
    public void returningReloadsAfterSavedAndExpandsAfterExpanded() throws Exception {
        ActivityController<Radio169666> screen = open();
        close(screen);
        age(0, 1, "Saved Station");
        // restart brings the stopped screen back; after a SAVED status it reloads the fresh file.
        screen.restart();
        host.settle();
        assertEquals("Saved Station", firstRow(screen.get()));
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), heard);
        close(screen);
        // Forcing the stored STATUS to EXPANDED in the manager's preferences makes the next return
        // expand instead of load.
        host.app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        screen.restart();
        host.settle();
        assertEquals(titles[0], firstRow(screen.get()));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED SAVED"), heard);
    }

    @Test
    public void saveThenLoadKeepsWhatTheScreenCompares() {
        Playlist.Builder builder = new Playlist.Builder("mine", "My stations");
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.audioFolder = "music";
        builder.ownerClass = "Owner";
        builder.playMode = Playlist.PlayMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.options = Collections.singletonMap("k", "v");
        AudioItem file = new AudioItem("http://127.0.0.1/a.mp3", "A", null, AudioItem.TrackType.FILE);
        file.artist = "Artist";
        file.album = "Album";
        file.year = "1999";
        builder.tracks = new ArrayList<>(asList(file, new AudioItem("b.mp3", "B", "Bee", AudioItem.TrackType.ASSET)));
        Playlist p = builder.build();
        // A hand-set order checks that the order survives the file as well.
        p.order = asList(1, 0);
        Radio169666_PlaylistManager.setLoadedPlaylist(p);
        run(intent("SAVE"));
        // Clearing the held list means the later one can come only from the file.
        Radio169666_PlaylistManager.setLoadedPlaylist(null);
        run(intent("LOAD"));
        Playlist q = Radio169666_PlaylistManager.getLoadedPlaylist();
        // A new object, but equal in each field the screen compares.
        assertNotSame(p, q);
        assertEquals(asList(p.source, p.id, p.name, p.audioFolder, p.playMode, p.order, p.repeatMode, p.options, p.items, p.ownerClass),
                asList(q.source, q.id, q.name, q.audioFolder, q.playMode, q.order, q.repeatMode, q.options, q.items, q.ownerClass));
        assertEquals(asList("PLAYLIST_SAVED SAVED", "PLAYLIST_LOADED FRESH"), heard);
    }

    @Test
    public void expandMakesTheStationsFromTheArraysAndHandsThemToAWaitingPlay() {
        Radio169666_PlaylistManager.setLoadedPlaylist(new Playlist.Builder("seed", "Seed").build());
        // Every source gets a 60 000 ms track with no preparation delay, so any station can be
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = host.service(AudioService.class);
        // A play for the seed list at index 1 arrives while that list has no tracks; the asserts
        // show it receives the expanded list afterwards.
        run(new Intent(audio.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.selberia.radioPianoRock.extra.PLAYLIST_ID", "seed").putExtra("com.selberia.radioPianoRock.extra.TRACK_INDEX", 1));
        run(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Radio169666_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio169666_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio169666_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio169666_track_types));
        Playlist q = Radio169666_PlaylistManager.getLoadedPlaylist();
        String[] files = host.app.getResources().getStringArray(R.array.Radio169666_track_files);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Radio169666_track_descriptions);
        // Expansion keeps the held list's id.
        assertEquals("seed", q.id);
        assertEquals(titles.length, q.size());
        for (int i = 0; i < titles.length; i++) {
            // Each item is expected as a live stream built from the matching entries of the
            // arrays.
            assertEquals(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.LIVE_STREAM), q.getItem(i));
        }
        assertEquals(asList("PLAYLIST_EXPANDED"), heard);
        assertSame(q, audio.getPlaylist());
        assertEquals(titles[1], audio.getNowPlayingText());
        // After an expansion the manager stores EXPANDED as its status.
        assertEquals(PlaylistManagerStatus.EXPANDED, Radio169666_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveWithoutAPlaylistAndLoadOfADamagedFileFail() throws Exception {
        Radio169666_PlaylistManager.setLoadedPlaylist(null);
        // Saving with nothing held fails with ERROR_SAVING.
        run(intent("SAVE"));
        // A file cut off partway through fails to parse, so the load reports ERROR_LOADING.
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "{\"version\":1,\"playl".getBytes("UTF-8"));
        run(intent("LOAD"));
        assertEquals(asList("ERROR ERROR_SAVING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
    }

    @Test
    public void cancelDuringALoadDropsIt() throws Exception {
        saveStations();
        Radio169666_PlaylistManager manager = host.service(Radio169666_PlaylistManager.class);
        CountDownLatch gate = new CountDownLatch(1);
        // A task that blocks the manager's worker looper on the latch keeps LOAD and CANCEL queued
        // together.
        new Handler(Host.workerLooper(manager)).post(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Called directly, with start ids 101 and 102 picked here rather than by the Host, so both
        // requests queue behind the blocking task before either runs.
        manager.onStartCommand(intent("LOAD"), 0, 101);
        manager.onStartCommand(intent("CANCEL"), 0, 102);
        gate.countDown();
        host.settle();
        // Only the cancellation is heard; the load produces no broadcast of its own.
        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);
    }

    @Test
    public void loadTakesAgeFutureStampsAndVersionIntoAccount() throws Exception {
        saveStations();
        // Just under a day old: FRESH.
        age(DAY - 60000, 1, "a");
        run(intent("LOAD"));
        // Just over a day old: STALE.
        age(DAY + 60000, 1, "a");
        run(intent("LOAD"));
        // A stamp a minute in the future is also STALE.
        age(-60000, 1, "a");
        run(intent("LOAD"));
        age(10 * DAY, 1, "a");
        // Ten days old, yet the intent from createLoadIntent still reports FRESH, unlike the plain
        // LOAD intents around it.
        run(Radio169666_PlaylistManager.createLoadIntent(host.app, FILE));
        // A version newer than the code reads is refused with status LOADING.
        age(0, Playlist.PlaylistFile.FORMAT_VERSION + 1, "a");
        run(intent("LOAD"));
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED LOADING"), heard);
    }

    @Test
    public void aCancelledExpansionOrReadStaysCancelled() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("c", "C");
        // A builder cancelled before expanding builds an empty list and stays cancelled.
        builder.cancel();
        assertEquals(0, builder.expand(titles, titles, titles, titles).build().size());
        assertTrue(builder.isCancelled());
        saveStations();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Setting the CANCELLED state before reading makes readFile leave the playlist null and
        // keep the state.
        file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        file.readFile(host.app, FILE);
        assertNull(file.playlist);
        assertTrue(file.isCancelled());
    }
}
