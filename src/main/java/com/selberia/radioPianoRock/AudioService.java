/*
 * Holds one MediaPlayer and the current Playlist; playTrack builds a fresh player for each track.
 * Every state change goes through setState, which copies the state into the playlist and
 * broadcasts it. A PLAY for a list the service does not hold waits in waitingPlay. It runs when
 * that list arrives through setPlaylist or the static hooks, which reach the instance through a
 * weak reference and post to the main looper.
 */
package com.selberia.radioPianoRock;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer. Clients bind with the START action (LocalBinder), send PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT through startService and follow its broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.selberia.radioPianoRock.audio.action.";
	private static final String BROADCAST = "com.selberia.radioPianoRock.broadcast.";
	private static final String EXTRA = "com.selberia.radioPianoRock.extra.";

	/** The running service, for the playlist manager's static calls. */
	private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

	/** The kind of player that last drove the service (3 is the radio screen). */
	public int playerType;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Starts as Stopped; only setState changes it.
	 */
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText = "";
	/** A PLAY for a playlist that the service does not hold yet. */
	private Intent waitingPlay;
	/**
	 * Set by setAutoResume; decides whether a transient focus loss arms resumeOnFocusGain.
	 */
	private boolean autoResume;
	/**
	 * Armed by a transient focus loss during playback and used up by the next focus gain.
	 */
	private boolean resumeOnFocusGain;

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	/** A loaded playlist reaches a PLAY that waits for it. */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = running.get();
		if (service != null && loaded != null) {
			// Posted so the check and setPlaylist run on the main looper, whatever thread calls
			// this hook.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (service.isWaitingFor(loaded)) {
						service.setPlaylist(loaded);
					}
				}
			});
		}
	}

	/** An expanded playlist reaches a PLAY that waits for it, as a loaded one does. */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.TriggerType.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// Not sticky: after the process is killed, the service is not restarted just to resume
		// playback.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (running.get() == this) {
			running.clear();
		}
		super.onDestroy();
	}

	private boolean isWaitingFor(Playlist list) {
		return waitingPlay != null && list != null && list.id != null
				&& list.id.equals(waitingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	/**
	 * Plays TRACK_INDEX, or resumes it when it is the paused track. A PLAYLIST_ID that the service
	 * does not hold sends PLAYLIST_LOAD_INTENT and waits for that list.
	 */
	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A differing id parks the intent; a null PLAYLIST_ID plays from the list already held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			waitingPlay = intent;
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (load != null) {
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent can never deliver the list, so nothing is left
					// waiting.
					waitingPlay = null;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// Without TRACK_INDEX the current index is used; -1, meaning no current track, starts at
		// the first track.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		if (index == -1) {
			index = 0;
		}
		// The same track while paused resumes from its position instead of starting over.
		if (state == PlayerState.Paused && playlist.isCurrentIndex(index)) {
			resume();
		} else {
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// When the playlist gives no item for the index, nothing changes, not even the current
		// index.
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// Released before the new player is built, so only one player exists at a time.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// A missing or empty title shows the uri instead.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
		// Receivers get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new text.
		setState(PlayerState.Preparing);
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		try {
			if (item.isAsset()) {
				String folder = playlist.audioFolder;
				// Asset uris are relative to the playlist's audio folder: the folder "music" and
				// the uri "a.mp3" open "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player does not need the descriptor after setDataSource returns.
				fd.close();
			} else {
				// A downloaded copy in the current audio cache plays from its file.
				AudioCacheMap cache = AudioCacheService.getCacheByKey("audio_cache.dat");
				// The cache is looked up under a fixed key; the local file plays only when its
				// entry counts as cached and the file still exists, and otherwise item.uri is
				// streamed.
				String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
				player.setDataSource(path.length() > 0 && new File(path).exists() ? path : item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Setup failures stop playback and broadcast ERROR with the exception's message or,
			// when it has none, its toString.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only the current player may start; when focus is denied, the player stays prepared and
		// the state stays Preparing.
		if (mp == player && requestFocus()) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/** At a track's end the playlist's play and repeat modes choose the next one. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.TriggerType.COMPLETION)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Playback error " + what + " (" + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (resumeOnFocusGain) {
				resumeOnFocusGain = false;
				resume();
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlayerState.Playing) {
			// Only a transient loss during playback arms resumeOnFocusGain; ducking requests match
			// no branch and change nothing.
			resumeOnFocusGain = autoResume;
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
		}
	}

	private boolean requestFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// With no AudioManager, playback goes ahead as if focus were granted.
		return audioManager == null || audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private void fail(String message) {
		// stop runs first, so listeners see STATE_CHANGED with Stopped, unless already stopped,
		// before ERROR.
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void pause() {
		// The state guard keeps player non-null here, because Playing is only set after a player
		// has started.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		if (state == PlayerState.Paused && requestFocus()) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void stop() {
		releasePlayer();
		// Stopping twice broadcasts only once.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Plays the current track from its start. */
	public void restart() {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			// The seek and POSITION_CHANGED happen even while paused; resume then starts a paused
			// track and does nothing for one already playing.
			player.seekTo(0);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
			resume();
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps a copy of the state; a playlist set later gets it only at the
			// next change.
			playlist.playerState = newState;
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return item != null && item.type.isLiveStream();
	}

	public boolean hasTrack() {
		return state != PlayerState.Stopped && getCurrentItem() != null;
	}

	/** The position in milliseconds, or -1 when no track is playing or paused. */
	public int getPosition() {
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list, and plays a PLAY that was waiting for it. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		// waitingPlay is cleared before play runs, so the parked intent is handled only once.
		if (isWaitingFor(newPlaylist)) {
			Intent intent = waitingPlay;
			waitingPlay = null;
			play(intent);
		}
	}

	public Playlist.PlayMode getPlayMode() {
		return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Ignored without a playlist; the mode lives on the playlist, so a new list brings its
			// own mode.
			playlist.repeatMode = repeatMode;
		}
	}

	/** Whether playback resumes by itself after a short interruption (audio focus). */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}
}
