/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file,
 * EXPAND rebuilds the loaded playlist with four resource string arrays added, and SAVE writes the
 * loaded playlist to a file. Every step records a status in a volatile field and in private
 * SharedPreferences, so other components can use the static helpers to ask what the manager is
 * doing. Results go out as local broadcasts under the action prefix, and the current playlist
 * lives in a static field that EXPAND and SAVE read. A CANCEL intent is caught on the main thread
 * in onStartCommand, where it flags the shared fields that the worker checks after loading or
 * expanding.
 */
package com.selberia.radioPianoRock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio169666_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus. It is volatile because onHandleIntent writes it on the
	 * worker thread while onDestroy reads it on the main thread; broadcastError also sends its
	 * name.
	 */
	private volatile PlaylistManagerStatus status;

	/**
	 * Builder for the EXPAND job in progress; onStartCommand and onDestroy call cancel on it from
	 * the main thread.
	 */
	private volatile Playlist.Builder expander;

	/**
	 * File object for the current load or save, replaced on each one; the main thread may set its
	 * state to CANCELLED while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Set by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND this instance
	 * handles afterwards reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives the service instance; LOAD and EXPAND store into it, and
	 * EXPAND and SAVE read from it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The name labels the worker thread. The in-memory status starts as UNKNOWN, while the
	 * persisted status may still hold a value from an earlier run.
	 */
	public Radio169666_PlaylistManager() {
		super("Radio169666_PlaylistManager");
		status = PlaylistManagerStatus.UNKNOWN;
	}

	/**
	 * Returns a new Intent that loads the given playlist file, whatever its age.
	 * @param filename name of the playlist file to load.
	 * @return A new Intent instance.
	 */
	static Intent createLoadIntent(Context context, String filename) {// Triggers the LOAD case in onHandleIntent().
		// The explicit component makes this intent start this service directly.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio169666_PlaylistManager.class);
		intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra the
		// default is a day.
		intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a Playlist only when the read finishes, is not cancelled, needs no upgrade and
	 * passes the age check; otherwise returns null. A maxAgeMillis of zero or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;

		// Stored in the field before reading so onStartCommand can mark it CANCELLED while
		// readFile runs.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The clock is read before the file, so age is measured from when reading began.
				long diskMillis = System.currentTimeMillis();
				playlistFile.readFile(this, filename);// May throw.

				boolean upgradeNeeded =
							(playlistFile.state
								== Playlist.PlaylistFile.PlaylistFileState.UPGRADE_NEEDED);
				// A cancelled or upgrade-needed file returns null and leaves the status unchanged;
				// onHandleIntent then reports the cancel, or broadcasts PLAYLIST_NOT_LOADED with
				// status LOADING.
				if (!playlistFile.isCancelled() && !upgradeNeeded) {
					long ageMillis = diskMillis - playlistFile.timeStampMilliSecs;
					// Any age outside 0..maxAge is stale, including a timestamp in the future.
					// With maxAge a day (86400000), a file written 90000000 ms ago is STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistManagerStatus.STALE);
					} else {
						loaded = new Playlist(playlistFile, this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it
						// statically and broadcasts.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	private void setStatus(PlaylistManagerStatus status) {
		// The status is also persisted so that other components can query it.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Sent only after writeFile returns without an exception; it carries just the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent toController = new Intent();
		toController.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		toController.addCategory(Intent.CATEGORY_DEFAULT);
		toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(toController);
	}

	/**
	 * The status name tells receivers which step failed; filename and playlist id are attached
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent toController = new Intent();
		toController.setAction(getActionPrefix() + "broadcast.ERROR");
		toController.addCategory(Intent.CATEGORY_DEFAULT);
		toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(toController);
	}

	public static String getActionPrefix() {
		return "com.selberia.radioPianoRock.Radio169666.PlaylistManager.";
	}

	/**
	 * These static queries read the persisted status, so callers need no reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus s = readStatus(contextWrapper);
		return (s == PlaylistManagerStatus.LOADING || s == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus s = readStatus(contextWrapper);
		return (s == PlaylistManagerStatus.SAVING || s == PlaylistManagerStatus.EXPANDING);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet; otherwise it maps the stored name back to
	 * the enum.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus ret = PlaylistManagerStatus.UNKNOWN;
		// The file name is the action prefix with its trailing dot dropped by substring(0, length
		// - 1), the same file saveStatus writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				ret = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Kept in the field while the status is SAVING; onDestroy skips marking a file
			// cancelled during a save.
			playlistFile = new Playlist.PlaylistFile(loadedPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile.writeFile(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once setStatus returns, readStatus in another component sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once the service has a context; every result broadcast uses it and stays inside
		// the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, while intents queue behind the job running in
		// onHandleIntent. Checking for CANCEL here lets it act during that job instead of after
		// it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to super and queued; its branch in onHandleIntent
			// does nothing.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, an unfinished read is marked cancelled, and a running
		// expansion is cancelled below.
		if (status != PlaylistManagerStatus.SAVING && playlistFile != null
					&& (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.STARTED ||
					playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if (expander != null && (expander.state == Playlist.Builder.ExpanderState.STARTED || expander.state == Playlist.Builder.ExpanderState.RUNNING)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			// LOAD uses a one-day max age when the extra is absent; createLoadIntent passes 0 to
			// skip the check.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);

				String filename = intent.getStringExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.selberia.radioPianoRock.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					// Cancellation from any of three sources takes priority over a successful
					// load.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
								|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loaded != null) {
							Intent toController = new Intent();
							toController.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							toController.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver that calls
							// getLoadedPlaylist gets the new playlist.
							loadedPlaylist = loaded;// Static store
							toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME", filename);
							toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							broadcastManager.sendBroadcast(toController);
						} else {
							Intent toController = new Intent();
							toController.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							toController.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when an upgrade is needed.
							toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.STATUS", status.name());
							toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(toController);
						}
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND needs a loaded playlist. It builds a new playlist from that playlist's
				// tracks, options, header and extras plus four string arrays named by resource id.
				Playlist loaded = null;

				String filename = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String playlistId = null;
				boolean saveAfterExpanding = false;

				setStatus(PlaylistManagerStatus.EXPANDING);

				// Read once into a local so the whole expansion works on the same playlist even if
				// the static field changes.
				Playlist oldLoadedPlaylist = loadedPlaylist;

				if (oldLoadedPlaylist != null) {
					playlistId = oldLoadedPlaylist.id;
					filesResId = intent.getIntExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.selberia.radioPianoRock.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.selberia.radioPianoRock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.selberia.radioPianoRock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME");
					// Saving requires the flag and a filename other than the empty string. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.selberia.radioPianoRock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldLoadedPlaylist.id);
					} else {
						Resources resBundle = getResources();
						if (resBundle != null) {
							this.expander = new Playlist.Builder(oldLoadedPlaylist.id, oldLoadedPlaylist.name);
							if (this.expander != null) {
								// The caller must supply all four array ids; a missing extra gives
								// 0, which names no resource.
								String[] filePaths = resBundle.getStringArray(filesResId);
								String[] titles = resBundle.getStringArray(titlesResId);
								String[] descriptions = resBundle.getStringArray(descriptionsResId);
								String[] trackTypes = resBundle.getStringArray(trackTypesResId);
								// Copied from the old playlist before expand so the built result
								// keeps them.
								expander.tracks = oldLoadedPlaylist.tracks;
								expander.options = oldLoadedPlaylist.options;
								expander.header = oldLoadedPlaylist.header;
								expander.extras = oldLoadedPlaylist.extras;
								loaded = expander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder's cancel flag is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (loaded != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loaded);

						Intent toController = new Intent();
						toController.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						toController.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast and before any save, so both see the
						// expanded playlist.
						loadedPlaylist = loaded;// Static store
						toController.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						broadcastManager.sendBroadcast(toController);

						// The save runs in the same job after the EXPANDED broadcast and moves the
						// status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(loaded, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no playlist loaded there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE always writes the static loaded playlist, under the filename given in the
				// intent.
				setStatus(PlaylistManagerStatus.SAVING);

				String filename = intent.getStringExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

}
