/*
 * Drives the radio screen and AudioCacheService under Robolectric against a local HTTP server.
 * open writes a one-track playlist and any given cache files, starts the activity and subscribes
 * to the cache's ERROR and DELETED broadcasts. Tests then pick context menu groups or send service
 * intents, and await repeats host.settle until a condition holds or 15 seconds pass. The slow
 * prefix and gate let a test hold a download halfway, and stop releases the gate before it shuts
 * down the server and service.
 */
package com.selberia.radioPianoRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Downloading, cancelling and deleting cached tracks, and the cache files, from the radio screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {
    /**
     * A prefixes the cache service's action and broadcast names, X its extras.
     */
    static final String A = "com.selberia.radioPianoRock.AudioCache.", X = "com.selberia.radioPianoRock.extra.";
    HttpServer server;
    Host host;
    Radio169666 screen;
    AudioCacheService cache;
    String uri;
    /** Holds the second half of a download whose path starts with slow until counted down. */
    volatile String slow = "/slow";
    /**
     * Counted down at most once in effect; after that every slow download runs straight through,
     * including during stop.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Filled by receiver with each ERROR or DELETED broadcast; sent searches it.
     */
    final List<Intent> events = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @After
    public void stop() {
        // Releases any handler still held so the server shutdown does not wait on it.
        gate.countDown();
        // Only set when open ran, so a test that never calls open skips the shutdown.
        if (server != null) {
            server.stop(0);
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
            cache.onDestroy();
        }
    }

    /**
     * Serves every path with type and code (two 20 KB halves), writes the files given as name, text
     * pairs and opens the screen on a one-track playlist.
     */
    void open(String type, int code, String... files) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", type);
            // Announces 40000 bytes for every code, including errors, so the body is always the
            // two 20000-byte writes.
            ex.sendResponseHeaders(code, 40000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[20000]);
                out.flush();
                // Only paths beginning with slow wait, and only after the first half is flushed,
                // so the part file holds exactly 20000 bytes while the download is held.
                if (ex.getRequestURI().getPath().startsWith(slow)) {
                    gate.await();
                }
                out.write(new byte[20000]);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        // The playlist's only track; cache entries are looked up by this url.
        uri = url("/song.mp3");
        host = new Host();
        for (int i = 0; i < files.length; i += 2) {
            write(files[i], files[i + 1]);
        }
        // Written before the activity starts so the screen opens on this one track.
        write("Radio169666_playlist.json", "{\"version\":1,\"timeStampMilliSecs\":" + System.currentTimeMillis()
                + ",\"playlist\":{\"playMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[{\"uri\":\"" + uri
                + "\",\"title\":\"Song\",\"type\":\"FILE\"}]}}");
        screen = Robolectric.buildActivity(Radio169666.class).setup().get();
        host.settle();
        // Must be set here, since stop calls its onDestroy.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(A + "broadcast.ERROR");
        filter.addAction(A + "broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after startup, so broadcasts sent while the screen opened are not in events.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Picks a cache item of the first row's context menu. */
    void menu(int group) {
        // Item id 0 stands for row position 0, the way the adapter numbers its items, and the
        // group picks the action.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    Intent intent(String action, String extra, String value) {
        return new Intent(A + "action." + action, null, host.app, AudioCacheService.class).putExtra(X + extra, value);
    }

    void send(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    void await(BooleanSupplier done) {
        // Polls until done holds or 15 s pass, then asserts once more so a timeout fails the test.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    void await(String key, CacheItem.CacheState state) {
        await(() -> cache.getItem(key).status == state);
    }

    boolean foreground() {
        // Reads Robolectric's record of whether stopForeground has run on the cache service.
        return !shadowOf(cache).isForegroundStopped();
    }

    File file(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    String read(String name) {
        try {
            // A missing file reads as null, which String.valueOf turns into the text null in the
            // await conditions.
            return file(name).exists() ? new String(Files.readAllBytes(file(name).toPath()), "UTF-8") : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes("UTF-8"));
    }

    /** A saved cache map of (uri, file, status) triples. */
    static String map(String... v) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < v.length; i += 3) {
            items.append(i > 0 ? "," : "").append("{\"uri\":\"" + v[i] + "\",\"file\":\"" + v[i + 1] + "\",\"status\":\"" + v[i + 2] + "\"}");
        }
        return "{\"version\":1,\"items\":[" + items + "]}";
    }

    boolean sent(String action, String extra, String part) {
        for (Intent intent : events) {
            // String.valueOf makes a missing extra the text null instead of throwing.
            if (intent.getAction().equals(A + "broadcast." + action) && String.valueOf(intent.getStringExtra(X + extra)).contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndDeleteRemovesIt() throws Exception {
        open("audio/mpeg", 200);
        menu(12);
        // Waits for the saved map rather than the in-memory state, so the file is known to be
        // written.
        await(() -> String.valueOf(read("audio_cache.dat")).contains("\"DOWNLOADED\",\"retained\":true"));
        File song = new File(cache.getFilePath(uri));
        // The file lies directly in the cache directory and holds both halves, 40000 bytes.
        assertEquals(new File(cache.getCacheDirectory()), song.getParentFile());
        assertEquals(40000, song.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.getItem(uri).retained);
        assertFalse(foreground());

        menu(12); // already in the cache: nothing is fetched and the foreground goes again
        host.settle();
        assertFalse(foreground());

        // Group 19, the adapter's delete item, removes the file and clears retained.
        menu(19);
        host.settle();
        assertFalse(song.exists());
        assertTrue(sent("DELETED", "FROM_URI", uri));
        assertFalse(cache.getItem(uri).retained);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileUntilItIsDeleted() throws Exception {
        open("audio/mpeg", 200);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioService audio = host.service(AudioService.class);
        // Group 11, download and play, should play from the local file once the download is done.
        menu(11);
        await(uri, CacheItem.CacheState.DOWNLOADED);
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        String path = cache.getFilePath(uri);
        // The last created player is the one now playing.
        assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());

        menu(19);
        // After the delete, Play reaches the web url again.
        menu(14);
        host.settle();
        assertFalse(new File(path).exists());
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(uri), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsThePartFile() throws Exception {
        open("audio/mpeg", 200);
        // Now the track itself is held halfway.
        slow = "/song";
        menu(12);
        await(uri, CacheItem.CacheState.DOWNLOADING);
        File part = new File(cache.getFilePath(uri) + ".part");
        // Reaching 20000 bytes shows the first half landed while the server waits.
        await(() -> part.length() == 20000);
        menu(13);
        host.settle();
        // Released only after the cancel, so the download cannot finish first.
        gate.countDown();
        await(uri, CacheItem.CacheState.CANCELLED);
        assertFalse(part.exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(foreground());
    }

    @Test
    public void htmlPageOrMissingFileIsAnErrorWithAMessage() throws Exception {
        // Served with code 200 but as text/html, and the error message must name that type.
        open("text/html", 200);
        menu(12);
        await(uri, CacheItem.CacheState.ERROR);
        assertTrue(sent("ERROR", "ERROR_MESSAGE", "text/html"));
        assertFalse(foreground());

        // With no handler left, the server answers 404.
        server.removeContext("/");
        menu(12);
        await(() -> sent("ERROR", "ERROR_MESSAGE", "404"));
        assertFalse(foreground());
    }

    @Test
    public void serviceIntentsDownloadDeleteSaveAndLoad() throws Exception {
        open("audio/mpeg", 200);
        send(intent("START", "FILENAME", null));
        send(intent("DOWNLOAD", "FROM_URI", "")); // nothing to fetch: the foreground goes again
        assertFalse(foreground());
        send(intent("DOWNLOAD", "FROM_URI", uri));
        await(uri, CacheItem.CacheState.DOWNLOADED);
        File song = new File(cache.getFilePath(uri));
        assertTrue(song.exists());
        send(intent("DELETE", "FROM_URI", uri));
        assertFalse(song.exists());

        // ONLY_IF_CHANGED writes after the delete changed the entry, but not again once nothing
        // changed, even though the file is gone.
        send(intent("SAVE_CACHE", "FILENAME", null).putExtra(X + "ONLY_IF_CHANGED", true));
        assertTrue(read("audio_cache.dat").contains("READY"));
        file("audio_cache.dat").delete();
        send(intent("SAVE_CACHE", "FILENAME", null).putExtra(X + "ONLY_IF_CHANGED", true));
        assertNull(read("audio_cache.dat"));
        // Without the flag the named file is written regardless.
        send(intent("SAVE_CACHE", "FILENAME", "copy.dat"));
        assertTrue(read("copy.dat").contains("READY"));

        write("other.dat", map("k1", "a.mp3", "DOWNLOADED"));
        send(intent("LOAD_CACHE", "FILENAME", "other.dat")); // not the current file: only registered
        assertFalse(cache.hasEntry("k1"));
        // Second load of other.dat; the check goes through getCacheByKey, not the current cache.
        write("other.dat", map("k3", "c.mp3", "DOWNLOADED"));
        send(intent("LOAD_CACHE", "FILENAME", "other.dat"));
        assertTrue(AudioCacheService.getCacheByKey("other.dat").hasEntry("k3"));
        write("audio_cache.dat", map("k2", "b.mp3", "DOWNLOADED"));
        // A null file name reloads audio_cache.dat into the current cache; k2 is added and the
        // playlist track stays READY.
        send(intent("LOAD_CACHE", "FILENAME", null));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem("k2").status);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).status);
        // An identity check: the current cache must be the very instance registered under
        // audio_cache.dat.
        assertTrue(cache.currentCache == AudioCacheService.getCacheByKey("audio_cache.dat"));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsSavedIntoThatFile() throws Exception {
        open("audio/mpeg", 200);
        slow = "/song";
        menu(12);
        await(uri, CacheItem.CacheState.DOWNLOADING);
        String name = cache.getLocalName(uri);
        // The current file changes while the download is held.
        cache.switchToFile("other.dat", false);
        gate.countDown();
        // The finished entry still lands in the file that was current when the download started.
        await(() -> String.valueOf(read("audio_cache.dat")).contains("\"DOWNLOADED\",\"retained\":true"));
        assertTrue(read("audio_cache.dat").contains(name));
        assertTrue(new File(cache.getCacheDirectory(), name).exists());
        assertFalse(cache.hasEntry(uri));
        assertFalse(foreground());
    }

    @Test
    public void startMergesTheScreenCacheFileKeepingChangedEntriesAndDeletesIt() throws Exception {
        // k1 is in both files and keeps CANCELLED from audio_cache.dat over ERROR; k2 exists only
        // in the screen's file and is taken over.
        open("audio/mpeg", 200, "audio_cache.dat", map("k1", "a.mp3", "CANCELLED"),
                "Radio169666_cache.dat", map("k1", "a.mp3", "ERROR", "k2", "b.mp3", "QUEUED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem("k1").status);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("k2").status);
        assertFalse(file("Radio169666_cache.dat").exists());
    }

    @Test
    public void foregroundStaysUntilTheLastDownloadEnds() throws Exception {
        open("audio/mpeg", 200);
        // A second url under the slow prefix, so only this download is held.
        String second = url("/slow.mp3");
        menu(12);
        send(intent("DOWNLOAD", "FROM_URI", second));
        await(uri, CacheItem.CacheState.DOWNLOADED);
        // Still foreground while the held download runs, although the first one has ended.
        assertTrue(foreground());
        gate.countDown();
        await(second, CacheItem.CacheState.DOWNLOADED);
        assertFalse(foreground());
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity 2; the listener records the key followed by the deleted flag, e.g. btrue.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + deleted));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String key : new String[] {"a", "b", "c"}) {
            map.setFileName(key, key);
            assertTrue(new File(dir, key).createNewFile());
            // Reading a after each insert keeps it most recently used: after a and b the order is
            // b, a, so inserting c evicts b.
            map.getItem("a");
        }
        assertEquals(Arrays.asList("btrue"), removed);
        assertFalse(new File(dir, "b").exists());
        assertTrue(map.hasEntry("a") && map.hasEntry("c"));
    }
}
