/*
 * Shows a playlist of radio tracks in a RecyclerView with play, pause, stop, previous and next
 * controls. Playback goes through a bound AudioService and downloaded copies through a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers;
 * onStop saves, cancels the cache sync task, unbinds and unregisters, so service-driven updates
 * reach the screen only while it is started. The playlist is either built directly from resources
 * or loaded and expanded by Radio169666_PlaylistManager, whose broadcasts replace mPlaylist and
 * pass it to the audio service. Player broadcasts drive the buttons, time text and title, and each
 * row's context menu fetches track info, sets sounds after permission checks, shares or acts on
 * the cache.
 */
package com.selberia.radioPianoRock;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the list's click and context-menu callbacks itself. refreshList passes this activity
 * to PlaylistAdapter for both callbacks.
 */
public class Radio169666
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

    private static boolean showSeekBar = true;

    /**
     * One resolver shared by all instances. isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Background of the controls bar. onToolbarSwatchReady sets it only when the swatch gives a
     * color other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Taken from the LocalBinder in onServiceConnected and cleared only in onDestroy, so nearly
     * every use null-checks it first.
     */
    private AudioService mAudioService;

    /**
     * Registered in onStart only while null, then unregistered and nulled in onStop, so at most
     * one registration is alive at a time.
     */
    private AudioServiceReceiver mAudioServiceReceiver;

    /**
     * True from the cache connection's onServiceConnected until a disconnect or onStop.
     */
    private boolean mAudioCacheServiceBound;

    /**
     * Set on connect and nulled in onStop. While it is null, the context menu's cache actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService mAudioCacheService;

    private SetRingtoneReceiver mSetRingtoneReceiver;

    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Obtained in onCreate. onStart registers every receiver through it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * At most one sync runs at a time. runCacheStateSync starts a new task only when this is null
     * or FINISHED, and onStop cancels and clears it.
     */
    private CacheStateSyncTask cacheStateSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog. onSaveInstanceState
     * reads the scroll view inside it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. It is set to 0 whenever new info is shown, saved
     * from the live view in onSaveInstanceState, and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Title for the track info dialog. This field and the following trackInfo strings survive
     * recreation through the bundle. A null or empty one hides its section in the dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream status text that fillTrackInfo builds from MetadataInfo. It is empty for
     * tracks that are not streams.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when results
     * arrive. It is saved as "GettingTrackInfo", so a recreated activity starts the fetch again
     * when dialog 3 is prepared.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    CancellableTask trackInfoTask;

    /**
     * Uri of the last live stream whose metadata fetch failed. isNewHtml returns false for it, so
     * the dialog opens at once with empty metadata. volatile makes a write from one thread visible
     * to later reads on others.
     */
    volatile String lastBadHtml;

    /**
     * True when the list comes from Radio169666_PlaylistManager rather than being built in place.
     * It decides whether onRestart reloads and onStop saves, and it is kept across recreation.
     */
    private boolean playlistIsExpandable;

    /**
     * When true, the first row plays once the service and the list are both ready.
     * onServiceConnected or refreshList clears it after use.
     */
    private boolean autoPlayFirst;

    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Menu item that shows a spinner while a playlist expansion runs. It is null before the menu
     * is built or when the refresh action is removed.
     */
    private MenuItem refreshItem;

    /**
     * Records a showRefreshAction call made before the menu existed. onCreateOptionsMenu replays
     * it once refreshItem is found.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Whether the options menu keeps the refresh item. It is set when the list is expandable and
     * survives recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. On connect it may be replaced by the service's own instance, and
     * on a manager broadcast by a freshly loaded one.
     */
    private Playlist mPlaylist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceApi pendingAdapterClear;

    /**
     * Looked up lazily by resetProgress and nulled in onStop, so the next use looks the view up
     * again.
     */
    private SeekBar mSeekBar;

    private TextView currentTimeView;

    /**
     * Cached title view. A null value also tells updateNowPlayingUi to refill the title from the
     * service, which is why playTrackAt and onStop clear it.
     */
    private TextView trackTitle;

    private ImageButton mImageButtonPlay;

    private ImageButton mImageButtonPause;

    private ImageButton mImageButtonStop;

    /**
     * Position of this class in the activity_000_classes array, or -1 if it is not listed. The
     * share actions use it to fetch a fallback title.
     */
    int activityIndex = -1;

    /**
     * Request code waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. Paired with pendingItemIndex, it tells onRequestPermissionsResult and onActivityResult
     * which sound to set for which row.
     */
    private int pendingRequestCode = -1;

    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast mToast = null;

    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyThemeColors
     * overwrites it.
     */
    private int controlsColor = -536870913;

    /**
     * Derived from controlsColor by applyThemeColors.
     */
    private int controlsSecondaryColor = -536870913;

    private boolean mServiceBound = false;

    /**
     * Set when a bind starts and reset in onStop. It keeps onStart from binding the audio service
     * a second time while a connection is pending.
     */
    private boolean bindingService = false;

    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink applies; it is flipped after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * touch views on the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to play once ready, taken from the "AutoPlayTrack" intent extra; -1 means none. It is
     * used once and takes priority over autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects to AudioService. On connect it reconciles the playlist with the service and starts
     * any pending auto-play; on disconnect it only clears mServiceBound.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a LocalBinder, and serviceRef.get() gives the service object, which
            // this screen then calls directly as well as through intents.
            Radio169666.this.mAudioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            Radio169666.this.mServiceBound = true;
            // Refreshes title, time and buttons before the playlist reconciliation below, based on
            // whatever list the service already holds.
            Radio169666.this.updateNowPlayingUi();
            // A paused track on this list restarts the blinking time that the Paused broadcast
            // would otherwise have started.
            if (Radio169666.this.mAudioService != null && Radio169666.this.isPlayingThisPlaylist() && Radio169666.this.mAudioService.getState() == AudioService.PlayerState.Paused) {
                Radio169666.this.startTimeBlink();
            }
            if (Radio169666.this.mPlaylist != null && Radio169666.this.mAudioService != null) {
                // Three cases follow. A non-empty service list that is the same as ours replaces
                // mPlaylist, so screen and service share one object with its index and state. An
                // empty or null service list receives ours. A different non-empty service list is
                // left in place.
                Playlist playlist = Radio169666.this.mAudioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio169666.this.mPlaylist.isSameAs(playlist)) {
                        Radio169666.this.mPlaylist = playlist;
                        Radio169666.this.mAudioService.playerType = 3;
                        Radio169666.this.mAudioService.setAutoResume(false);
                        // The adapter may not exist yet if refreshList has not run. In that case
                        // it picks up mPlaylist when it is created.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio169666.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio169666.this.mAudioService.setPlaylist(Radio169666.this.mPlaylist);
                    Radio169666.this.mAudioService.playerType = 3;
                    Radio169666.this.mAudioService.setAutoResume(false);
                }
                // autoPlayTrack wins over autoPlayFirst, and both are cleared so a later reconnect
                // does not start playback again. For example, an intent with AutoPlayTrack 2 plays
                // row 2 and leaves autoPlayTrack at -1.
                if (Radio169666.this.autoPlayTrack >= 0) {
                    Radio169666.this.playTrackAt(Radio169666.this.autoPlayTrack);
                    Radio169666.this.autoPlayTrack = -1;
                    Radio169666.this.autoPlayFirst = false;
                    return;
                }
                if (Radio169666.this.autoPlayFirst) {
                    Radio169666.this.playTrackAt(0);
                    Radio169666.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio169666.this.mServiceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService and makes "audio_cache.dat" its current file. It may start a
     * loader for this screen's own cache file, then runs a cache sync.
     */
    private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio169666.this.mAudioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            Radio169666.this.mAudioCacheServiceBound = true;
            AudioCacheService audioCacheService = Radio169666.this.mAudioCacheService;
            // Three cases. With no cache loaded, it switches to "audio_cache.dat" with false. With
            // a cache under a null or empty name, it switches with true. With a cache under
            // another name, it registers and saves that cache under its name first, then switches
            // with false. A cache already on "audio_cache.dat" is left alone.
            if (audioCacheService.currentCache != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                    if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                        audioCacheService.switchToFile("audio_cache.dat", true);
                    } else {
                        AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.currentCache);
                        audioCacheService.saveCache(audioCacheService.currentFilename);
                        audioCacheService.switchToFile("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.switchToFile("audio_cache.dat", false);
            }
            // The loader starts only if the "notfound_Radio169666_cache.dat" flag in the
            // "AudioCacheService" preferences is not set and that file is not already current. The
            // intent names the file and sets MERGE_AND_DELETE.
            boolean notFound = false;
            SharedPreferences sharedPreferences = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + "Radio169666_cache.dat", false);
            }
            if (!notFound && !"Radio169666_cache.dat".equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.selberia.radioPianoRock.extra.FILENAME", "Radio169666_cache.dat");
                intent.putExtra("com.selberia.radioPianoRock.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // This also needs mPlaylist. If the list is not loaded yet, the call does nothing and
            // refreshList runs the sync later.
            Radio169666.this.runCacheStateSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio169666.this.mAudioCacheServiceBound = false;
            Radio169666.this.pendingAdapterClear = null;
        }
    };

    // Blinks the current time while playback is paused
    private DelayedHider timeBlinker = new DelayedHider(new Runnable(){

        @Override
        public final void run() {
            if (Radio169666.this.currentTimeView != null) {
                // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so
                // the controls around it do not jump.
                Radio169666.this.currentTimeView.setVisibility(Radio169666.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio169666.this.blinkVisible = !Radio169666.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so after a pause or stop the loop ends with one last update. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio169666.this.mAudioService != null) {
                // With a seek bar, both the bar and the time text move. Without one, only the text
                // moves and the repost goes through the time view.
                if (Radio169666.this.mSeekBar != null) {
                    int position = Radio169666.this.mAudioService.getPosition();
                    if (position != -1) {
                        Radio169666.this.mSeekBar.setProgress(position);
                        Radio169666.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio169666.this.mSeekBar.setProgress(position);
                        Radio169666.this.setCurrentTimeText("0:00");
                    }
                    if (Radio169666.this.mAudioService.isPlaying()) {
                        Radio169666.this.mSeekBar.postDelayed(Radio169666.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio169666.this.mAudioService.getPosition();
                    if (position != -1) {
                        Radio169666.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio169666.this.setCurrentTimeText("0:00");
                    }
                    if (Radio169666.this.mAudioService.isPlaying()) {
                        Radio169666.this.currentTimeView.postDelayed(Radio169666.this.progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Builds the share sentence for an item. With a title, present artist, album and year follow
     * in parentheses, comma-joined in that order, and an item with a link adds a space and its
     * uri. Without a title the uri alone is used, and a null item gives an empty text. The result
     * is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", empty artist, album "Live" and year "1999" take the album
                // branch and give "Song (Live, 1999)". A year of "1999" with no artist or album
                // gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title part is known to be non-empty here, so a linked item reads, for
                // example, "Song (Live)" followed by a space and its uri.
                text = audioItem.hasLink() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts. Every action returns early unless the service holds this
     * screen's playlist, so broadcasts about another list leave these controls unchanged.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio169666.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selberia.radioPianoRock.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selberia.radioPianoRock.extra.STATE");
                // valueOf throws if the STATE extra is missing or names no PlayerState constant.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title from the service, switches to the pause button
                    // and resets the time to 0:00 before playback starts.
                    case Preparing: {
                        if (Radio169666.this.mAudioService != null) {
                            Radio169666.this.setTrackTitle(Radio169666.this.mAudioService.getNowPlayingText());
                        }
                        Radio169666.this.updatePlayButtons(true);
                        Radio169666.this.stopTimeBlink();
                        if (Radio169666.this.mSeekBar != null) {
                            Radio169666.this.mSeekBar.setProgress(0);
                        }
                        Radio169666.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and shows the play button. A real title is blanked,
                    // but a null title or the no_track text stays on screen.
                    case Stopped: {
                        Radio169666.this.resetProgress();
                        Radio169666.this.updatePlayButtons(false);
                        Radio169666.this.stopTimeBlink();
                        if (Radio169666.this.statusText != null && !Radio169666.this.statusText.equals(Radio169666.this.getString(R.string.no_track))) {
                            Radio169666.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio169666.this.updateNowPlayingUi();
                        Radio169666.this.updatePlayButtons(true);
                        Radio169666.this.stopTimeBlink();
                        break;
                    }
                    // Paused keeps the position on screen and starts blinking it.
                    case Paused: {
                        Radio169666.this.updatePlayButtons(false);
                        Radio169666.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so each row's state indicator follows the
                // player.
                RecyclerView.Adapter adapter = Radio169666.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED carries the new position in SEEK_POSITION, defaulting to 0, and
            // TimeFormatter formats it for the time text.
            if ("com.selberia.radioPianoRock.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio169666.this.mSeekBar != null) {
                    int position = intent.getIntExtra("com.selberia.radioPianoRock.extra.SEEK_POSITION", 0);
                    Radio169666.this.mSeekBar.setProgress(position);
                    Radio169666.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.selberia.radioPianoRock.extra.SEEK_POSITION", 0);
                    Radio169666.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track. While the player is stopped and a real
            // title is showing, a new text is replaced by "" so the stopped screen stays blank.
            if ("com.selberia.radioPianoRock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.selberia.radioPianoRock.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio169666.this.mAudioService != null && Radio169666.this.mAudioService.getState() == AudioService.PlayerState.Stopped && Radio169666.this.statusText != null && !Radio169666.this.statusText.equals(Radio169666.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio169666.this.getString(R.string.no_track);
                }
                Radio169666.this.setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast puts its message in the title line when the message extra is
            // present.
            if (!"com.selberia.radioPianoRock.broadcast.TRACK_CHANGED".equals(action) && "com.selberia.radioPianoRock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selberia.radioPianoRock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio169666.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles Radio169666_PlaylistManager results. LOADED and EXPANDED take the manager's current
     * playlist, force repeat OFF and the screen's play mode, push the list to the service and
     * redraw. NOT_LOADED starts an expansion from resources, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist is replaced, so it compares the service's list with the
                // old one. The service is reattached here only if it holds nothing or held this
                // screen's list.
                boolean attachToService = Radio169666.this.mAudioService != null && (Radio169666.this.mAudioService.getPlaylist() == null || Radio169666.this.mAudioService.getPlaylist().isSameAs(Radio169666.this.mPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = Radio169666.this.getPlaylistMode();
                // The list comes through a static slot on the manager rather than in the intent. A
                // null slot leaves mPlaylist unchanged.
                Playlist playlist = Radio169666_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio169666.this.mPlaylist = playlist;
                    Radio169666.this.mPlaylist.repeatMode = repeatMode;
                    Radio169666.this.mPlaylist.playMode = playMode;
                    // Order matters. The service's index and state are carried into the new list
                    // first, then the list is redrawn, saved to "Radio169666_playlist.json", and
                    // finally attached.
                    Radio169666.this.syncServicePlaylist(Radio169666.this.mPlaylist);
                    Radio169666.this.refreshList();
                    Radio169666.this.savePlaylist();
                    if (attachToService) {
                        Radio169666.this.mAudioService.setPlaylist(Radio169666.this.mPlaylist);
                        Radio169666.this.mAudioService.playerType = 3;
                    }
                    Radio169666.this.updateNowPlayingUi();
                    // A paused track on this list restarts the time blink, as it does on connect.
                    if (Radio169666.this.mAudioService != null && Radio169666.this.isPlayingThisPlaylist() && Radio169666.this.mAudioService.getState() == AudioService.PlayerState.Paused) {
                        Radio169666.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio169666.this.expandPlaylist();
                return;
            }
            // Same steps as LOADED but without saving, since expandPlaylist asked the manager to
            // save after expanding. The spinner is hidden even when no list came back.
            if ("com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = Radio169666.this.mAudioService != null && (Radio169666.this.mAudioService.getPlaylist() == null || Radio169666.this.mAudioService.getPlaylist().isSameAs(Radio169666.this.mPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = Radio169666.this.getPlaylistMode();
                Playlist playlist = Radio169666_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio169666.this.mPlaylist = playlist;
                    Radio169666.this.mPlaylist.repeatMode = repeatMode;
                    Radio169666.this.mPlaylist.playMode = playMode;
                    Radio169666.this.syncServicePlaylist(Radio169666.this.mPlaylist);
                    Radio169666.this.refreshList();
                    if (attachToService) {
                        Radio169666.this.mAudioService.setPlaylist(Radio169666.this.mPlaylist);
                        Radio169666.this.mAudioService.playerType = 3;
                    }
                }
                Radio169666.this.hideRefreshAction();
                return;
            }
            // Only ERROR is handled; SAVED needs no work. valueOf throws for a status name that is
            // no PlaylistManagerStatus constant, and ERROR_EXPANDING is the only status that
            // changes the screen.
            if (!"com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selberia.radioPianoRock.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING: {
                            Radio169666.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheStateSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by runCacheStateSync before execute. The task reads the activity's fields from its
         * background thread without locking.
         */
        Radio169666 activity;

        /**
         * Returns whether any cache entry changed. Rows without a cache entry skip the file
         * checks, and a cancelled task stops between rows.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.mPlaylist;
            boolean changed = false;
            if (playlist != null && this.activity.mAudioCacheService != null) {
                // A read-only mount still counts as available here, because only the existence of
                // cached files is checked.
                String storageState = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean connected = ConnectionChecker.isConnected();
                // With the service bound, file state is reconciled and the row the service is on
                // gets a playing, streaming or paused status. Without it, only file state is
                // reconciled.
                if (this.activity.mAudioService != null) {
                    boolean isCurrentPlaylist = this.activity.mPlaylist.isSameAs(this.activity.mAudioService.getPlaylist());
                    // For another list, currentItem is AudioItem.empty(). Every status write for
                    // the current row also requires isCurrentPlaylist, so no row of this list is
                    // marked as playing.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.mPlaylist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.mPlaylist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        // Uris match after AudioItem.normalizeUri and ignoring case, so two
                        // spellings of one address count as the same track.
                        boolean isCurrentItem = currentItem != null && audioItem.uri != null && currentItem.uri != null && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        if (this.activity.mAudioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = this.activity.mAudioCacheService.getItem(uri);
                            // A retained entry loses retained when its file is gone or storage is
                            // unmounted. A downloaded, unretained entry becomes retained if its
                            // file exists and falls back to NONE if not.
                            if (cacheItem.retained) {
                                if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.filename))) {
                                    this.activity.mAudioCacheService.setRetained(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) {
                                    this.activity.mAudioCacheService.setRetained(uri, true);
                                } else {
                                    this.activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.status;
                            // When online, queued items that are downloadable and not live are
                            // enqueued again. A PLAYING or STREAMING mark left on a row the
                            // service is not on becomes STOPPED.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.mAudioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the service's current row on this list continues. It gets STREAMING
                        // or PLAYING while playing, PAUSED while paused, and otherwise keeps its
                        // status.
                        if (!isCurrentPlaylist || !isCurrentItem) continue;
                        if (this.activity.mAudioService.isPlaying()) {
                            CacheItem.CacheState cacheState = this.activity.mAudioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            this.activity.mAudioCacheService.setStatus(uri, cacheState);
                            changed = true;
                            continue;
                        }
                        if (!this.activity.mAudioService.isPaused()) continue;
                        this.activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                } else {
                    // Same file reconciliation as above, without any playback states.
                    int size = this.activity.mPlaylist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.mPlaylist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.mAudioCacheService.hasEntry(uri)) continue;
                        CacheItem cacheItem = this.activity.mAudioCacheService.getItem(uri);
                        if (cacheItem.retained) {
                            if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) continue;
                            this.activity.mAudioCacheService.setRetained(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) {
                                this.activity.mAudioCacheService.setRetained(uri, true);
                            } else {
                                this.activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled run, or one with no changes, leaves the list as drawn.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets a sound once WRITE_SETTINGS is allowed. requestCode 1, 2 or 3 selects ringtone,
     * notification or alarm and doubles as the permission request code, so
     * onRequestPermissionsResult can finish the job.
     */
    private void requestSetRingtone(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Anything but PERMISSION_GRANTED needs storage permission first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            default: {
                                Radio169666.this.pendingRequestCode = -1;
                                Radio169666.this.pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio169666.this.pendingRequestCode = -1;
                                Radio169666.this.pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Nothing follows in this switch. The pending pair stays set until
                                // onRequestPermissionsResult clears it.
                                ActivityCompat.requestPermissions(Radio169666.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio169666.this.pendingRequestCode);
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio169666.this.pendingRequestCode = -1;
                        Radio169666.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The request returns at once. onRequestPermissionsResult later sets the sound and
            // clears the pending pair.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request code 3 maps to TYPE_ALARM, whose value is 4, so request codes and ringtone types
        // are not interchangeable.
        switch (requestCode) {
            default: {
                break;
            }
            case 3: {
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        // Cleared only on this synchronous path. Both returns above leave the pair for the
        // permission callbacks.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load "Radio169666_playlist.json", passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * for PlaylistManagerReceiver. Callers pass DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms,
     * or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.selberia.radioPianoRock.Radio169666.PlaylistManager.action.LOAD", null, this, Radio169666_PlaylistManager.class);
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME", "Radio169666_playlist.json");
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called from fetch listeners that may run off the UI thread. The task references are dropped
     * at once, and the dialog switch is posted to mHandler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final MetadataInfo metadataInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mHandler != null) {
            this.mHandler.post(new Runnable(){

                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of only dismissing
                    // it, so a later showDialog(3) creates a fresh one.
                    Radio169666.this.removeDialog(3);
                    Radio169666.this.fillTrackInfo(audioItem, metadataInfo);
                    Radio169666.this.trackInfoScrollY = 0;
                    Radio169666.this.showingTrackInfo = true;
                    Radio169666.this.showDialog(2);
                    Radio169666.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog 2 fields for a stream. Real metadata, meaning any instance other than
     * MetadataInfo.empty(), adds its song title under the item title after a blank line and builds
     * five lines: status, listeners, peak, maximum and bitrate. Artist, album and year are always
     * cleared, so those sections hide.
     */
    private void fillTrackInfo(AudioItem audioItem, MetadataInfo metadataInfo) {
        String shoutcastText;
        if (metadataInfo != null && metadataInfo != MetadataInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadataInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadataInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadataInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, metadataInfo.currentListeners, metadataInfo.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadataInfo.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, metadataInfo.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, metadataInfo.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the mode to the screen's list and to the service's list, which may be separate
     * objects. It then stores the mode's name under "PLAYLIST_MODE" in the audio preferences;
     * commit writes synchronously. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.PlayMode playMode, String message) {
        if (this.mPlaylist != null) {
            this.mPlaylist.playMode = playMode;
        }
        Playlist servicePlaylist;
        if (this.mAudioService != null) {
            servicePlaylist = this.mAudioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Mirrors setPlaylistMode, except the service is told through setRepeatMode and the name is
     * stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.mAudioService != null) {
            this.mAudioService.setRepeatMode(repeatMode);
        }
        if (this.mPlaylist != null) {
            this.mPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * False for a null or empty name or an unbound cache service. Otherwise the name is resolved
     * inside the service's cache directory.
     */
    private boolean cachedFileExists(String filename) {
        return this.mAudioCacheService != null && filename != null && filename.length() > 0 && new File(this.mAudioCacheService.getCacheDirectory(), filename).exists();
    }

    // Keeps the service's playlist in step with a freshly loaded one
    private void syncServicePlaylist(Playlist playlist) {
        // When the receivers call this, mPlaylist already is the new list, so the comparison below
        // is between the new list and the service's list. A service with no list simply receives
        // the new one.
        if (this.mAudioService != null && playlist != null) {
            Playlist servicePlaylist = this.mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // The lists count as the same if they are one object or if all ten fields match
                // through EqualsUtil.areEqual.
                Playlist current = this.mPlaylist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsUtil.areEqual(servicePlaylist.source, current.source)
                                || !EqualsUtil.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtil.areEqual(servicePlaylist.name, current.name)
                                || !EqualsUtil.areEqual(servicePlaylist.audioFolder, current.audioFolder)
                                || !EqualsUtil.areEqual(servicePlaylist.playMode, current.playMode)
                                || !EqualsUtil.areEqual(servicePlaylist.order, current.order)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.options, current.options)
                                || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtil.areEqual(servicePlaylist.ownerClass, current.ownerClass)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When they differ, the new list must still be isSameAs the service's list.
                // Otherwise this returns without touching the service, and its list stays in
                // place.
                if (!same) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current track. Otherwise the track is searched in the new list, first by
                    // equals, then by uri ignoring case. Example: current uri "A.mp3" and items
                    // [b.mp3, a.mp3] give no equals match but a uri match at index 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.mAudioService.getCurrentItem())) {
                        AudioItem currentItem = this.mAudioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The found index is applied only if isValidIndex accepts it. Otherwise the
                    // new list keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's player state, which saveListPosition later
                // stores.
                playlist.playerState = this.mAudioService.getState();
            }
            // Reached when the lists match, when the index was carried over, or when the service
            // had no list.
            this.mAudioService.setPlaylist(playlist);
            this.mAudioService.playerType = 3;
        }
    }

    /**
     * True for a non-null url other than the last one that failed. A stream that failed is
     * therefore not fetched again until another stream fails.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing with back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Lazy lookups let this run before or after onCreate found the buttons. When both views exist,
     * exactly one of play and pause is visible, and GONE frees the hidden one's space.
     */
    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing and the service holds this list.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.mImageButtonPlay == null) {
            this.mImageButtonPlay = this.findViewById(R.id.play);
        }
        if (this.mImageButtonPlay != null) {
            this.mImageButtonPlay.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.mImageButtonPause == null) {
            this.mImageButtonPause = this.findViewById(R.id.pause);
        }
        if (this.mImageButtonPause != null) {
            this.mImageButtonPause.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used when the app may not yet change system settings. OK opens the system page for this
     * package with request code 50, and onActivityResult then continues through requestSetRingtone
     * with the saved pending pair.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Radio169666.this.pendingRequestCode = -1;
                        Radio169666.this.pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio169666.this.pendingRequestCode = -1;
                        Radio169666.this.pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selberia.radioPianoRock"));
                        Radio169666.this.startActivityForResult(intent, 50);
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio169666.this.pendingRequestCode = -1;
                Radio169666.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then given
     * new text, so rapid messages replace each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.mToast == null) {
                this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.mToast != null) {
                this.mToast.setText(message);
                this.mToast.show();
            }
        }
    }

    /**
     * Does nothing if the layout has no time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means use the primary color of the toolbar theme. If that theme attribute is
     * missing, controlsColor keeps its earlier value. onCreate passes -1 and onToolbarSwatchReady
     * passes the swatch's foreground color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlsColor = color;
            }
        } else {
            this.controlsColor = color;
        }
        // Starts equal to controlsColor and is replaced when the toolbar theme supplies a
        // secondary color.
        this.controlsSecondaryColor = this.controlsColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.controlsSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.controlsColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color.
            playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlsColor);
        }
        TextView timeView = this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlsColor);
        }
        ImageView stopView = this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType must be 1, 2 or 4; getRingtoneTypeName throws for anything else. The checks run
     * in order, and each failure shows a long toast and returns.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (!Radio169666.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.mPlaylist.isValidIndex(itemIndex)) {
            audioItem = this.mPlaylist.getItem(itemIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the phone ringtone, type 1, needs telephony. Notification and alarm sounds are set
        // on any device.
        if (!this.hasPhone() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist's audio folder and the type. It runs
        // separately from this screen.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selberia.radioPianoRock.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.selberia.radioPianoRock.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.audioFolder);
        intent.putExtra("com.selberia.radioPianoRock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // Only a writable mount counts; MEDIA_MOUNTED_READ_ONLY is rejected.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * statusText changes even without a title view, so the saved state and the stop and
     * now-playing checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitle == null) {
            this.trackTitle = this.findViewById(R.id.track_title);
        }
        if (this.trackTitle != null) {
            this.trackTitle.setText(text);
        }
    }

    /**
     * Moves the list's cursor first, then hands the whole list to the service and sends its play
     * action with TRACK_INDEX. The item is read from the adapter, so without an adapter nothing
     * plays.
     */
    private void playTrackAt(int index) {
        if (this.mPlaylist != null) {
            this.mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && this.mAudioService != null) {
            this.mAudioService.setPlaylist(this.mPlaylist);
            this.mAudioService.playerType = 3;
            this.mAudioService.setAutoResume(false);
            // When the service is not bound, the same intent is used to bind, so the service gets
            // the track index either way.
            Intent intent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
            intent.putExtra("com.selberia.radioPianoRock.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes updateNowPlayingUi fetch the new track's title from
            // the service.
            this.trackTitle = null;
            if (!this.mServiceBound) {
                this.bindingService = true;
                // When not bound, the UI update waits for onServiceConnected.
                this.bindService(intent, this.mAudioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // RingtoneManager uses 1 for ringtone, 2 for notification and 4 for alarm. The returned
        // name fills the toast messages in setRingtoneFromItem.
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            // TYPE_RINGTONE falls through to the ringtone name.
            case RingtoneManager.TYPE_RINGTONE: 
        }
        return this.getString(R.string.ringtone);
    }

    /**
     * Builds a list with only path "Radio169666/radio_playlist_0", source, modes and owner set,
     * and places it in the manager's static slot before sending EXPAND with the resource array ids
     * for files, titles, descriptions and types. The spinner shows until PLAYLIST_EXPANDED arrives
     * or an ERROR_EXPANDING status is reported.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selberia.radioPianoRock.Radio169666.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio169666_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio169666/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = this.getClass().getName();
        Radio169666_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169666_track_files);
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169666_track_titles);
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169666_track_descriptions);
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169666_track_types);
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME", "Radio169666_playlist.json");
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * swaps the list on later calls. It then syncs cache state, restores the saved scroll and runs
     * any pending auto-play.
     */
    private void refreshList() {
        PlaylistAdapter playlistAdapter;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.mPlaylist));
        } else if ((playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null) {
            playlistAdapter.setPlaylist(this.mPlaylist);
        }
        this.runCacheStateSync();
        this.restoreScrollPosition();
        if (this.mPlaylist == null || this.mAudioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());
            // Auto-play happens only if the service is stopped, or paused on another list, because
            // && binds tighter than ||. A request found here is used up even when nothing plays.
            if (this.mAudioService.isStopped() || this.mAudioService.isPaused() && !isCurrentPlaylist) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.autoPlayFirst) {
            boolean isCurrentPlaylist = this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());
            if (this.mAudioService.isStopped() || this.mAudioService.isPaused() && !isCurrentPlaylist) {
                this.playTrackAt(0);
            }
        } else {
            return;
        }
        this.autoPlayFirst = false;
    }

    // Runs CacheStateSyncTask once both the playlist and the bound cache service are there
    private void runCacheStateSync() {
        // A call made while a task is pending or running is dropped, not queued, so changes made
        // during that run wait for the next call.
        if (this.mPlaylist != null && this.mAudioCacheService != null && (this.cacheStateSyncTask == null || this.cacheStateSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheStateSyncTask = new CacheStateSyncTask();
            this.cacheStateSyncTask.activity = this;
            this.cacheStateSyncTask.execute();
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the stored modes are not tied to
     * this class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.selberia.radioPianoRock.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlayMode getPlaylistMode() {
        Playlist.PlayMode playMode = Playlist.PlayMode.SEQUENTIAL;
        if (playMode == null) {
            playMode = this.mPlaylist != null ? this.mPlaylist.playMode : (this.mAudioService != null ? this.mAudioService.getPlayMode() : Playlist.PlayMode.SEQUENTIAL);
        }
        return playMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, 0 when never saved, and scrolls
     * there.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for example when one
     * row is taller than the screen. It also stores the list's player state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            SharedPreferences sharedPreferences;
            SharedPreferences.Editor editor;
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            if ((sharedPreferences = this.getPreferences(Context.MODE_PRIVATE)) != null && (editor = sharedPreferences.edit()) != null) {
                editor.putInt("listIndex", position);
                if (this.mPlaylist != null) {
                    editor.putString("playerState", this.mPlaylist.playerState.name());
                    editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Cancels the pending blink and forces the time visible, so a stop between blinks does not
     * leave it hidden. With no time view the blinker is left as it is.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            DelayedHider delayedHider = this.timeBlinker;
            delayedHider.handler.removeCallbacks(delayedHider.runnable);
            delayedHider.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gate for the receivers, buttons and now-playing updates. It is true only when both objects
     * exist and the service's list isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.mAudioService != null && this.mPlaylist != null && this.mPlaylist.isSameAs(this.mAudioService.getPlaylist());
    }

    /**
     * Before API 23, changing system settings needs no runtime grant, so the check is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Returns the bar and the time to the start. It is used when the player reports Stopped.
     */
    private void resetProgress() {
        if (this.mSeekBar == null) {
            this.mSeekBar = this.findViewById(R.id.seekbar);
        }
        if (this.mSeekBar != null) {
            this.mSeekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu yet, the request is remembered in startProgressWhenActionReady and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    /**
     * Also drops any remembered request, so a later menu rebuild does not show the spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * The running flag keeps a second call from posting the blink twice.
     */
    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            DelayedHider delayedHider = this.timeBlinker;
            if (!delayedHider.running) {
                delayedHider.handler.postDelayed(delayedHider.runnable, delayedHider.delayMillis);
                delayedHider.running = true;
            }
        }
    }

    /**
     * Acts only for this screen's list. The title is refilled from the service only when the
     * cached view is null, and the progress poll starts while playing.
     */
    private void updateNowPlayingUi() {
        if (this.mAudioService != null && this.isPlayingThisPlaylist()) {
            if (this.mAudioService.hasTrack()) {
                if (this.trackTitle == null) {
                    this.setTrackTitle(this.mAudioService.getNowPlayingText());
                }
                int position = this.mAudioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.mAudioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayButtons(this.mAudioService.isPlaying());
        }
    }

    /**
     * Passes mPlaylist through the manager's static slot and asks the manager to save
     * "Radio169666_playlist.json". The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selberia.radioPianoRock.Radio169666.PlaylistManager.action.SAVE", null, this, Radio169666_PlaylistManager.class);
        intent.putExtra("com.selberia.radioPianoRock.PlaylistManager.extra.FILENAME", "Radio169666_playlist.json");
        Radio169666_PlaylistManager.setLoadedPlaylist(this.mPlaylist);
        this.startService(intent);
    }

    /**
     * Group ids name the action and item ids carry the row position; onContextItemSelected decodes
     * both. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.mPlaylist != null && this.mPlaylist.isValidIndex(position)) {
            AudioItem audioItem = this.mPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio169666_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array that onCreate searches to set activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio169666.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings page that requestWriteSettings opened. If
     * writing is now allowed and a request is pending, it continues into requestSetRingtone;
     * otherwise the pending pair is dropped. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestSetRingtone(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the list to the service and plays its current index, or 0 without a list.
        if (id == R.id.play) {
            if (this.mAudioService != null) {
                this.mAudioService.setPlaylist(this.mPlaylist);
                this.mAudioService.playerType = 3;
                Intent intent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
                intent.putExtra("com.selberia.radioPianoRock.extra.TRACK_INDEX", this.mPlaylist != null ? this.mPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.selberia.radioPianoRock.extra.PLAYER_TYPE", 3);
                this.startService(intent);
            }
        } else if (id == R.id.pause) {
            if (this.mAudioService != null) {
                this.startService(new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.mAudioService != null) {
                this.startService(new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it holds this list. Otherwise they
            // only move the list's cursor and redraw, without playing.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.mAudioService.getPreviousAction(), null, this, this.mAudioService.getClass()));
            } else if (this.mPlaylist != null) {
                this.mPlaylist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.mAudioService.getNextAction(), null, this, this.mAudioService.getClass()));
            } else if (this.mPlaylist != null) {
                this.mPlaylist.next(Playlist.TriggerType.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                default: {
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                }
            }
        }
    }

    /**
     * Item id -1 goes to the base class. Handled groups return true even when a guard, such as a
     * disabled option, stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the row's item and shows progress dialog 3. onPrepareDialog(3) then
        // starts the fetch.
        if (groupId == 6) {
            if (this.mPlaylist != null) {
                AudioItem audioItem = this.mPlaylist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound groups 1 to 3 act only when enabled. With settings writable they go straight
            // to requestSetRingtone; otherwise they go through requestWriteSettings first.
            case 1: {
                if (!this.ringtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestSetRingtone(1, itemId);
                    break;
                }
                this.requestWriteSettings(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationSoundEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestSetRingtone(2, itemId);
                    break;
                }
                this.requestWriteSettings(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmSoundEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestSetRingtone(3, itemId);
                    break;
                }
                this.requestWriteSettings(3, itemId);
                break;
            }
            // Shares the row's listening text as a plain-text ACTION_SEND. A missing list or item
            // shows a toast instead.
            case 4: {
                if (!this.shareEnabled) break;
                Intent shareIntent = null;
                if (this.mPlaylist != null) {
                    AudioItem audioItem = this.mPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.getListeningText(audioItem);
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            }
            // Group 11 downloads an item that is not live, then plays it. The play request is a
            // PendingIntent to AudioService carrying row, player type, playlist id, manager
            // prefix, title and a second PendingIntent that loads the playlist file.
            // IdGenerator.next gives each PendingIntent its own request code, so the two do not
            // match and overwrite each other.
            case 11: {
                if (this.mPlaylist == null) break;
                AudioItem audioItem = this.mPlaylist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                int requestCode = IdGenerator.next();
                Playlist playlist = this.mPlaylist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.selberia.radioPianoRock.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.selberia.radioPianoRock.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.selberia.radioPianoRock.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    playIntent.putExtra("com.selberia.radioPianoRock.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.selberia.radioPianoRock.extra.PLAYLIST_MANAGER_PREFIX", Radio169666_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.selberia.radioPianoRock.extra.TITLE", title);
                }
                Intent loadIntent = Radio169666_PlaylistManager.createLoadIntent(this, "Radio169666_playlist.json");
                playIntent.putExtra("com.selberia.radioPianoRock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service downloads directly. Otherwise a DOWNLOAD intent with
                // AUTOPLAY true carries the same PendingIntent.
                if (this.mAudioCacheService != null) {
                    this.mAudioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.selberia.radioPianoRock.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.selberia.radioPianoRock.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.selberia.radioPianoRock.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                break;
            }
            // Group 12 only queues the download; when sent by intent, AUTOPLAY is false.
            case 12: {
                if (this.mPlaylist == null) break;
                AudioItem audioItem = this.mPlaylist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.mAudioCacheService != null) {
                    this.mAudioCacheService.enqueueDownload(audioItem.uri);
                    break;
                }
                Intent downloadIntent = new Intent("com.selberia.radioPianoRock.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.selberia.radioPianoRock.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            // Group 13 cancels only a queued or downloading item, through a CANCEL intent to
            // FileDownloader stamped with the current time and the cache file name.
            case 13: {
                if (this.mPlaylist == null || this.mAudioCacheService == null) break;
                AudioItem audioItem = this.mPlaylist.getItem(itemId);
                if (audioItem == null) break;
                AudioCacheService audioCacheService = this.mAudioCacheService;
                String uri = audioItem.uri;
                if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                    CacheItem.CacheState cacheState = audioCacheService.currentCache.getStatus(uri);
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.selberia.radioPianoRock.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.selberia.radioPianoRock.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.selberia.radioPianoRock.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                        audioCacheService.startService(cancelIntent);
                    }
                }
                break;
            }
            case 14: 
            case 15: {
                this.playTrackAt(itemId);
                break;
            }
            // Pause and stop act only when the row is the service's current track on this list.
            case 16: {
                if (this.mAudioService == null || this.mPlaylist == null || !this.mPlaylist.isSameAs(this.mAudioService.getPlaylist()) || !this.mPlaylist.isCurrentIndex(itemId)) break;
                this.mAudioService.playerType = 3;
                this.mAudioService.setAutoResume(false);
                this.startService(new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass()));
                break;
            }
            case 17: {
                if (this.mAudioService == null || this.mPlaylist == null || !this.mPlaylist.isSameAs(this.mAudioService.getPlaylist()) || !this.mPlaylist.isCurrentIndex(itemId)) break;
                this.mAudioService.playerType = 3;
                this.mAudioService.setAutoResume(false);
                this.startService(new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass()));
                break;
            }
            // On the service's current track, the player restarts and the track's saved progress
            // resets to 0. On any other row only the saved progress resets. The list redraws when
            // something changed.
            case 18: {
                if (this.mAudioService == null || this.mPlaylist == null) break;
                boolean changed = false;
                if (this.mPlaylist.isSameAs(this.mAudioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(itemId)) {
                    this.mAudioService.playerType = 3;
                    this.mAudioService.setAutoResume(false);
                    this.mAudioService.restart();
                    if (this.mAudioCacheService != null) {
                        this.mAudioCacheService.setProgress(this.mPlaylist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.mAudioCacheService != null) {
                    this.mAudioCacheService.setProgress(this.mPlaylist.getUri(itemId), 0);
                    changed = true;
                }
                if (!changed) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            // Group 19 deletes the cached copy, directly or through a DELETE intent.
            case 19: {
                if (this.mPlaylist == null) break;
                AudioItem audioItem = this.mPlaylist.getItem(itemId);
                if (audioItem == null) break;
                if (this.mAudioCacheService != null) {
                    this.mAudioCacheService.deleteCached(audioItem.uri);
                    break;
                }
                Intent deleteIntent = new Intent("com.selberia.radioPianoRock.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", audioItem.uri);
                this.startService(deleteIntent);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores dialog and menu state, then starts a playlist
     * load, builds the list at once, or waits for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio169666_activity_title);
        // The stub is hidden if inflation yields nothing. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout.
        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button gets this activity as its click listener, and onClick dispatches on the view
        // id.
        if (this.mImageButtonPlay == null) {
            this.mImageButtonPlay = this.findViewById(R.id.play);
        }
        if (this.mImageButtonPlay != null) {
            this.mImageButtonPlay.setOnClickListener(this);
        }
        if (this.mImageButtonPause == null) {
            this.mImageButtonPause = this.findViewById(R.id.pause);
        }
        if (this.mImageButtonPause != null) {
            this.mImageButtonPause.setOnClickListener(this);
        }
        if (this.mImageButtonStop == null) {
            this.mImageButtonStop = this.findViewById(R.id.stop);
        }
        if (this.mImageButtonStop != null) {
            this.mImageButtonStop.setOnClickListener(this);
        }
        // Used without a null check, so audio_main must contain R.id.recycler.
        this.recyclerView = this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // resizing itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Matches "<package>." + each entry against this class name. For example
        // "com.selberia.radioPianoRock." + "Radio169666". A class not in the list gives -1.
        if (this.activityIndex == -1) {
            int index;
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int count = classNames.length;
            for (index = 0; index < count && !className.equals(prefix + classNames[index]); ++index) {
            }
            if (index == count) {
                index = -1;
            }
            this.activityIndex = index;
        }
        // True when the saved state shows the track info dialog or a fetch in progress. It feeds
        // the max-age choice below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // Keys mirror onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Stays -1 when the launching intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayFirst = false;
        // If the manager is already loading or expanding, no new request is sent. The screen waits
        // for the manager's broadcasts, which the receivers registered in onStart handle.
        if (!Radio169666_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The list may be a day old. While a track-info dialog is showing or being
                // restored, 0 is passed instead.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that is not expandable is built from the track resources right away and
                // shown, with no manager round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio169666/radio_playlist_0";
                Playlist.Builder loadedBuilder = builder.loadTracks(this);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.playMode = this.getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClass = this.getClass().getName();
                this.mPlaylist = loadedBuilder.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start computes these; a recreated activity keeps the values from
                // its bundle.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this);
            }
            if (Radio169666_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.load(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * runs before each showing. Dialog 3 is the indeterminate progress dialog and dialog 2 shows
     * the gathered info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops the fetch and removes the dialog so it is rebuilt next
                        // time. With no task running it only closes.
                        if (Radio169666.this.trackInfoTask != null) {
                            Radio169666.this.trackInfoTask.cancel(true);
                            Radio169666.this.trackInfoTask = null;
                            Radio169666.this.pendingTrackInfoItem = null;
                            Radio169666.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // Inflated without a parent; the AlertDialog becomes its container.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        // OK and cancel both clear showingTrackInfo, so a later save does not bring the dialog
        // back.
        return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Radio169666.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio169666.this.showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Share is pinned to the toolbar when enabled. The refresh item stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, options);
        if (this.shareActionEnabled) {
            MenuItem menuItem = options.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            options.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = options.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            options.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, options, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Bindings and receivers are released in onStop; this drops the running fetch and the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.mAudioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows a toast; it does not jump to the current row.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the new list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a current track, the text comes from the service's now-playing text, except
            // no_track, plus the link if the item has one. Otherwise it comes from the list's
            // current item. An empty text falls back to the activity title.
            case R.id.share: {
                String text = "";
                if (this.mAudioService != null && this.mAudioService.hasTrack()) {
                    String nowPlaying = this.mAudioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.mPlaylist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.mAudioService != null) {
                    this.startService(new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for
     * pendingTrackInfoItem by reading stream metadata, an asset or a uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) is hidden
            // with GONE when its text is null or empty. A missing title shows
            // track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View view = this.trackInfoView;
                TextView titleView = view.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                TextView artistText = view.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                TextView albumText = view.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                TextView yearText = view.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = view.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = view.findViewById(R.id.description_heading);
                View descriptionLine = view.findViewById(R.id.description_line);
                TextView descriptionText = view.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is applied by a post, so it runs after the dialog is laid
                        // out. The return skips nothing, since this is the last section.
                        final ScrollView scrollView = view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio169666.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch metadata unless this uri failed last time; in that case the
                // dialog opens at once with empty metadata. A failure records the uri in
                // lastBadHtml.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        StreamInfoListener streamInfoListener = new StreamInfoListener(){

                            @Override
                            public final void onMetadata(MetadataInfo metadataInfo) {
                                Radio169666.this.showTrackInfo(audioItem, metadataInfo);
                            }

                            @Override
                            public final void onError() {
                                Radio169666.this.lastBadHtml = audioItem.uri;
                                Radio169666.this.showTrackInfo(audioItem, MetadataInfo.empty());
                            }
                        };
                        ShowInfoTask showInfoTask = new ShowInfoTask(streamInfoListener);
                        this.trackInfoTask = showInfoTask;
                        showInfoTask.execute(audioItem.uri);
                        return;
                    }
                    this.showTrackInfo(audioItem, MetadataInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                // Non-stream results are posted to the main thread. The tag title replaces the
                // item title only when non-empty, and the stream section is blanked. Errors fall
                // back to showTrackInfo with empty metadata.
                TrackInfoListener trackInfoListener = new TrackInfoListener(){

                    @Override
                    public final void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        Radio169666.this.trackInfoTask = null;
                        Radio169666.this.pendingTrackInfoItem = null;
                        if (Radio169666.this.mHandler != null) {
                            Radio169666.this.mHandler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Radio169666.this.removeDialog(3);
                                    Radio169666.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Radio169666.this.trackInfoArtist = artist;
                                    Radio169666.this.trackInfoAlbum = album;
                                    Radio169666.this.trackInfoYear = year;
                                    Radio169666.this.trackInfoShoutcast = "";
                                    Radio169666.this.trackInfoDescription = audioItem.description;
                                    Radio169666.this.trackInfoScrollY = 0;
                                    Radio169666.this.showingTrackInfo = true;
                                    Radio169666.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onError() {
                        Radio169666.this.showTrackInfo(audioItem, MetadataInfo.empty());
                    }
                };
                // Asset tracks are read through a file descriptor from the APK's assets. Example:
                // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
                // "a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String audioFolder = this.mPlaylist.audioFolder;
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetInfoTask.execute(this.getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.mHandler != null) {
                            this.mHandler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Radio169666.this.showTrackInfo(audioItem, MetadataInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are fetched by uri.
                TrackInfoFetchTask trackInfoFetchTask = new TrackInfoFetchTask(trackInfoListener);
                this.trackInfoTask = trackInfoFetchTask;
                trackInfoFetchTask.execute(audioItem.uri);
                return;
            }
            // With no pending item, the progress dialog is removed by a post instead of a fetch
            // starting.
            if (this.mHandler != null) {
                this.mHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Radio169666.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSetRingtone. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                // grantResults can be empty when the request was interrupted. Only a granted first
                // result sets the sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
        }
        // The pending pair is cleared for every code, including codes passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable lists, returning to the screen resets ads and checks the manager's last
     * status. EXPANDED triggers a new expansion and SAVED a reload if the file is older than a
     * day; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.reset();
            PlaylistManagerStatus playlistManagerStatus = Radio169666_PlaylistManager.readStatus(this);
            if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
                this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onCreate reads these keys back. The dialog scroll is captured from the live view only while
     * dialog 2 is showing; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only while a fetch is in progress; otherwise onCreate reads null.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START action unless it is bound or binding, binds the cache
     * service each time, registers receivers that are not registered yet, then refreshes
     * now-playing. If the service is not connected yet, onServiceConnected repeats that refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.mServiceBound && !this.bindingService) {
            this.bindingService = true;
            Intent localIntent = new Intent("com.selberia.radioPianoRock.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.selberia.radioPianoRock.extra.PLAYER_TYPE", 3);
            this.bindService(localIntent, this.mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a bound check, matching the unconditional unbind in onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.mAudioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.mAudioServiceReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.selberia.radioPianoRock.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.selberia.radioPianoRock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.selberia.radioPianoRock.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.selberia.radioPianoRock.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.selberia.radioPianoRock.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.mAudioServiceReceiver = new AudioServiceReceiver();
            if (this.mAudioServiceReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mAudioServiceReceiver, localIntentFilter);
            }
        }
        if (this.mSetRingtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.selberia.radioPianoRock.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.selberia.radioPianoRock.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (this.mSetRingtoneReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mSetRingtoneReceiver, localIntentFilter);
            }
        }
        if (this.mPlaylistManagerReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.selberia.radioPianoRock.Radio169666.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (this.mPlaylistManagerReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mPlaylistManagerReceiver, localIntentFilter);
            }
        }
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so no save request is
        // sent while one is in progress.
        if (this.playlistIsExpandable && !Radio169666_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStateSyncTask != null) {
            this.cacheStateSyncTask.cancel(true);
            this.cacheStateSyncTask = null;
        }
        if (this.mServiceBound) {
            this.unbindService(this.mAudioServiceConnection);
            this.mServiceBound = false;
            this.bindingService = false;
        }
        this.unbindService(this.mAudioCacheServiceConnection);
        this.mAudioCacheServiceBound = false;
        this.mAudioCacheService = null;
        if (this.mAudioServiceReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mAudioServiceReceiver);
            this.mAudioServiceReceiver = null;
        }
        if (this.mSetRingtoneReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mSetRingtoneReceiver);
            this.mSetRingtoneReceiver = null;
        }
        if (this.mPlaylistManagerReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mPlaylistManagerReceiver);
            this.mPlaylistManagerReceiver = null;
        }
        // Nulling the cached views makes the next updateNowPlayingUi look them up again and refill
        // the title.
        this.trackTitle = null;
        this.mSeekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar color alone. The foreground color always goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main provides the recycler, the music_controls stub and contentAdLayout that onCreate
     * uses.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

}
