/*
 * Checks the track info dialog and the Share action of the radio screen against playlists the test
 * writes itself. start() saves a playlist file and then builds the activity, which reads that file
 * back. stream() supplies live-stream URIs whose status page comes from a local server that counts
 * requests and can be held back by a latch. Row actions go through onContextItemSelected, where
 * the group id picks the action and the item id picks the row; results are read from the latest
 * dialog or from the next started activity.
 */
package com.selberia.radioPianoRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info and Share from the radio screen, on stations served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoShareTest {
	private final Host host = new Host();
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Counts status-page requests across all servers, so a test can tell whether the screen asked
	 * again.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private ActivityController<Radio169666> controller;
	private Radio169666 screen;

	/** Stops the screen, whose receivers stay in the shared LocalBroadcastManager otherwise. */
	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop();
		}
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** A stream whose server answers with code and body, once gate is open. */
	private String stream(int code, String body, CountDownLatch gate) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			try {
				// A latch at count 0 lets the reply go at once; otherwise the handler waits until
				// the test counts down, or for 10 seconds, and then answers anyway.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		servers.add(server);
		// The path ends in /stream, which item() turns into a live stream; the status lookup goes
		// to /7.html on the same host.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private static AudioItem item(String uri, String title, String artist, String album, String year) {
		AudioItem item = new AudioItem(uri, title, "About " + title,
				uri.endsWith("/stream") ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.FILE);
		item.artist = artist;
		item.album = album;
		item.year = year;
		return item;
	}

	/** Saves the list that the screen then reads back, and starts the screen. */
	private void start(int current, AudioItem... items) throws IOException {
		Playlist playlist = new Playlist();
		playlist.id = "test";
		playlist.items.addAll(Arrays.asList(items));
		// -1 leaves no track current, so toolbar Share falls back to the screen title.
		playlist.setCurrentIndex(current);
		// Written before the activity is built, so the screen reads this list instead of its
		// default stations.
		new Playlist.PlaylistFile(playlist).writeFile(host.app, "Radio169666_playlist.json");
		controller = Robolectric.buildActivity(Radio169666.class).setup();
		screen = controller.get();
		host.settle();
	}

	private void rowMenu(int group, int row) {
		RoboMenuItem menuItem = new RoboMenuItem(row);
		menuItem.setGroupId(group);
		screen.onContextItemSelected(menuItem);
	}

	/** The text of a view in the latest dialog, null when it is hidden. */
	private static String shown(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden view reads as null, so a test can assert that a field was left out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private String shared() {
		// getNextStartedActivity removes the intent it returns, so each call checks one new share.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void trackInfoOnLiveStreamShowsServerStatus() throws IOException {
		start(-1, item(stream(200, "<html><head><title>SHOUTcast, status</title></head>"
				+ "<body>12,1,40,100,9,128,Keys, Strings &amp; Drums</body></html>", new CountDownLatch(0)), "Live", null, null, null));
		rowMenu(6, 0);
		// While the lookup runs, dialog 3 is a ProgressDialog; once it has finished, the dialog is
		// gone.
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		host.settle();
		assertNull(shadowOf(screen).getDialogById(3));
		// The fields 12,1,40,100,9,128 give current listeners, online flag, peak, maximum, unique
		// listeners and bitrate; everything after the sixth comma is the song, commas included,
		// and &amp; is decoded to &.
		assertEquals("Live\n\nKeys, Strings & Drums", shown(R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				shown(R.id.shoutcast_text));
		assertNull(shown(R.id.artist_text));
	}

	@Test
	public void trackInfoOnFailingStreamShowsTitleAndDoesNotAskAgain() throws IOException {
		start(-1, item(stream(500, "", new CountDownLatch(0)), "Down", null, null, null));
		for (int i = 0; i < 2; i++) {
			// Opened twice, yet hits stays 1, so the second dialog appears without another request
			// to the failing server.
			rowMenu(6, 0);
			host.settle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Down", shown(R.id.title_text));
			assertEquals("About Down", shown(R.id.description_text));
			assertNull(shown(R.id.shoutcast_text));
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertEquals(1, hits.get());
	}

	@Test
	public void trackInfoOnFileShowsItsTags() throws IOException {
		String uri = "http://127.0.0.1:9/song.mp3";
		// The shadow retriever returns these tags only for this exact URI with empty headers, so
		// the source must match the item's URI.
		DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		start(-1, item(uri, "Song", null, null, null));
		rowMenu(6, 0);
		host.settle();
		// The file's title tag replaces the item title, and the missing album tag hides its row.
		assertEquals("Tag Title", shown(R.id.title_text));
		assertEquals("Ann", shown(R.id.artist_text));
		assertEquals("1999", shown(R.id.year_text));
		assertNull(shown(R.id.album_text));
		assertNull(shown(R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheWaitDialogCancelsTheLookup() throws IOException {
		CountDownLatch gate = new CountDownLatch(1);
		start(-1, item(stream(200, "1,1,1,1,1,1,Song", gate), "Live", null, null, null));
		rowMenu(6, 0);
		Dialog wait = ShadowDialog.getLatestDialog();
		// Cancelled while the server still holds back its reply; the main looper runs the cancel
		// before the gate opens.
		wait.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		host.settle();
		// The late reply opens no info dialog: the latest dialog is still the cancelled wait
		// dialog, and the task field has been cleared.
		assertSame(wait, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void shareFromToolbarTellsTheCurrentTrack() throws IOException {
		start(0, item("http://127.0.0.1:9/a.mp3", "Song", "Ann", "Best", "1999"));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Toolbar Share of the current item lists artist, album and year in brackets and appends
		// its URI.
		assertEquals("Listening to Song (Ann, Best, 1999) http://127.0.0.1:9/a.mp3", shared());
	}

	@Test
	public void shareTextsFromRowMenuAndScreenTitleFallback() throws IOException {
		start(-1, item("a.mp3", "Song", "Ann", null, "1999"), item("b.mp3", "Song", null, "Best", null),
				item("c.mp3", "Song", null, null, "1999"), item("d.mp3", "", "Ann", null, null));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Piano Rock Radio", shared());
		// Null fields drop out of the brackets, and an empty title falls back to the URI, d.mp3;
		// these row shares add no URI after the text.
		String[] expected = {"Song (Ann, 1999)", "Song (Best)", "Song (1999)", "d.mp3"};
		for (int i = 0; i < expected.length; i++) {
			rowMenu(4, i);
			assertEquals("Listening to " + expected[i], shared());
		}
	}

	@Test
	public void statusPageWithMissingFieldsOrNoCommas() {
		MetadataInfo info = MetadataInfo.parse("<html><body>5,1,x</body></html>");
		assertEquals(5, info.currentListeners);
		assertEquals(1, info.online);
		// Missing fields read as 0 and the missing title as an empty string; the non-numeric x in
		// the third field also gives 0.
		assertEquals(0, info.peakListeners);
		assertEquals(0, info.bitrate);
		assertEquals("", info.getSongTitle());
		try {
			MetadataInfo.parse("<html><body>Not found</body></html>");
			fail();
		} catch (IllegalArgumentException expected) {
			// Not status data: the lookup fails.
		}
	}
}
