/*
 * Tests setting a track as a system sound in two ways: by starting SetRingtoneService directly
 * with an intent, and through the screen's permission callback, which checks the item, the phone
 * and the storage before handing over to the service. A local HTTP server supplies the audio. A
 * receiver on the LocalBroadcastManager turns each result broadcast into a string in results, so
 * one comparison checks the whole sequence of outcomes. Each test sends, calls host.settle(), then
 * reads results, the default sound and the media store.
 */
package com.selberia.radioPianoRock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as a sound: SetRingtoneService through its intent, and the screen's checks. */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    /**
     * The eight bytes served as the track; the stored copy must match them byte for byte.
     */
    private static final byte[] BELL = {73, 68, 51, 4, 0, 1, 2, 3};
    private final Host host = new Host();
    private final ContentResolver resolver = host.app.getContentResolver();
    /**
     * Each entry is the short action name and the EXTRA_URI value, such as "ERROR null", in the
     * order the broadcasts arrived.
     */
    private final List<String> results = new ArrayList<>();
    private HttpServer server;

    /** Serves /bell.mp3 (404 for other names) from 127.0.0.1; records the service's broadcasts. */
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BELL.length);
            exchange.getResponseBody().write(BELL);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category still match, as
        // do those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().replace(SetRingtoneService.PREFIX, "") + " "
                        + intent.getStringExtra(SetRingtoneService.EXTRA_URI));
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private AudioItem item(String name, AudioItem.TrackType type) {
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name, "Bell", "", type);
    }

    private void send(AudioItem item, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        host.settle();
    }

    @Test
    public void aTrackSetAsNotificationSoundBecomesTheDefault() throws Exception {
        // Type 2 is RingtoneManager.TYPE_NOTIFICATION, so the new entry must become the default
        // notification sound.
        send(item("bell.mp3", AudioItem.TrackType.FILE), 2);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, 2);
        assertEquals("[RINGTONE_SET " + sound + "]", results.toString());
        try (InputStream in = resolver.openInputStream(sound)) {
            byte[] copy = new byte[64];
            // in.read returns the number of bytes read, and copyOf trims the 64-byte buffer to
            // that count before the comparison.
            assertArrayEquals(BELL, Arrays.copyOf(copy, in.read(copy)));
        }
        try (Cursor row = resolver.query(sound, new String[] {"is_notification", "is_ringtone", "relative_path"}, null, null, null)) {
            row.moveToFirst();
            // The entry is flagged as a notification and not as a ringtone, and it is filed under
            // Notifications/.
            assertEquals("1 0 Notifications/", row.getInt(0) + " " + row.getInt(1) + " " + row.getString(2));
        }
    }

    @Test
    public void whatCannotBeSetIsReportedAndLeavesNoEntryAndNoDefault() {
        // Three failures: a name the server answers with 404, a live stream, and sound type 3;
        // each must broadcast ERROR with no URI.
        send(item("missing.mp3", AudioItem.TrackType.FILE), 2);
        send(item("bell.mp3", AudioItem.TrackType.LIVE_STREAM), 2);
        send(item("bell.mp3", AudioItem.TrackType.FILE), 3);

        assertEquals("[ERROR null, ERROR null, ERROR null]", results.toString());
        // No default was written and no audio row was inserted, so a failed attempt leaves nothing
        // behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, 2));
        try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /**
     * The menu flags (ringtoneEnabled …) stay off, so setRingtoneFromItem is reached as after a
     * storage request: onRequestPermissionsResult with the pending index (set by reflection).
     */
    private static void granted(Radio169666 screen, int requestCode, int index) throws Exception {
        // The field is private, so setAccessible must run before setInt.
        java.lang.reflect.Field pending = Radio169666.class.getDeclaredField("pendingItemIndex");
        pending.setAccessible(true);
        pending.setInt(screen, index);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED, so the callback carries on as if
        // storage access had just been allowed.
        screen.onRequestPermissionsResult(requestCode, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Resetting after each check keeps the next assertion from passing on an old toast.
        ShadowToast.reset();
    }

    @Test
    public void setRingtoneFromItemRefusesWithAToastOrSetsTheSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio169666 screen = Robolectric.buildActivity(Radio169666.class).setup().get();
        // Runs before host.settle(), while no playlist is loaded, so the screen refuses with No
        // playlist.
        granted(screen, 2, 0);
        assertToast("No playlist");
        host.settle();
        // Index 3 is past the three default rows.
        granted(screen, 2, 3);
        assertToast("Could not get the selected item");
        // Row 0 of the default list is a live stream, which request code 2 refuses with the
        // notification wording.
        granted(screen, 2, 0);
        assertToast("A live stream cannot be set as the notification sound");

        AudioItem track = Radio169666_PlaylistManager.getLoadedPlaylist().getItem(0);
        track.type = AudioItem.TrackType.FILE;
        track.uri = item("bell.mp3", AudioItem.TrackType.FILE).uri;
        // Row 0 is now a file on the local server, and phone type NONE makes request code 1 fail
        // its phone check.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        granted(screen, 1, 0);
        assertToast("A ringtone cannot be set on a device without a phone");
        // Read-only storage makes request code 3 fail with the alarm wording.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        granted(screen, 3, 0);
        assertToast("Unable to set the alarm sound: no writable storage");
        host.settle();
        // None of the refusals started the service, so no broadcast arrived.
        assertEquals("[]", results.toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        granted(screen, 2, 0);
        host.settle();
        // With writable storage again, code 2 passes every check, shows no toast and sets the
        // default notification sound.
        assertNull(ShadowToast.getLatestToast());
        assertEquals("[RINGTONE_SET " + RingtoneManager.getActualDefaultRingtoneUri(host.app, 2) + "]", results.toString());
    }
}
