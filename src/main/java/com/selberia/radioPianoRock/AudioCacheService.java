/*
 * Keeps one current audio cache map, tied to a cache file name, and drives separate loader, saver,
 * updater and downloader services through intents and app-local broadcasts. Requests arrive
 * through onStartCommand or the public methods, and each piece of work is handed off by intent.
 * The results come back to four nested receivers registered in onCreate. These update the current
 * map, the set of pending downloads and the names of the load or save in flight, then send the
 * service's own AudioCache broadcasts to clients. Change and save timestamps decide whether a save
 * starts when the last foreground hold is released or the service is destroyed, and a static
 * registry holds cache maps by file name.
 */
package com.selberia.radioPianoRock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements CacheServiceApi
{
    /**
     * Handles loader results, each naming its file in the FILENAME extra. A result counts only
     * when its name matches the tracked load or the current file, so a late result from an earlier
     * load cannot clear the state of a newer one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selberia.radioPianoRock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // For a merge result, loadMergedCache returns false when the key is the
                    // current file or no map is registered under it; nothing is then marked
                    // changed or broadcast.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radioPianoRock.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (loadMergedCache(key)) {
                            markChanged();
                            broadcastLoaded(key);
                        }
                    } else {
                        // Only a load for the current file is applied; a result for any other file
                        // stays in the registry and only ends its load.
                        if (key.equals(currentFilename)) {
                            // switchToFile looks the key up in the registry. If a map is there and
                            // differs from currentCache, the current entries are merged into it
                            // before it becomes current. If none is registered, a fresh empty map
                            // is made and another load is started.
                            switchToFileAndSave(key);
                            // The requested load has now arrived, so a load waiting under the same
                            // name is no longer needed.
                            if (key.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            // Marking a change makes the next saveCurrentIfChanged write the map
                            // that has just become current.
                            markChanged();
                            broadcastLoaded(key);

                            // Clearing the name lets a later load of the same file pass the
                            // duplicate check in load().
                            loadingFilename = "";
                        } else if (key.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.selberia.radioPianoRock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
                // A cancel only counts for the load this service is tracking; others are ignored
                // silently.
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("com.selberia.radioPianoRock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radioPianoRock.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file in a merge load only sets the preference flag; no broadcast
                    // is sent and loadingFilename stays as it is.
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if ("com.selberia.radioPianoRock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radioPianoRock.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only an error for the tracked load is
                // reported and clears it.
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles saver results for the file in savingFilename. Saved, cancelled and error all clear
     * the tracked save and then start any non-empty pendingLoadFilename, so a waiting load runs
     * only after the running save ends, however it ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selberia.radioPianoRock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // markSaved stamps lastSaveTime, so hasUnsavedChanges stays false until the
                    // next markChanged.
                    markSaved();
                    broadcastSaved(key);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // load() clears pendingLoadFilename itself when it starts; the next line
                        // clears it as well in case load skipped it because the same file was
                        // already loading.
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.selberia.radioPianoRock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastCancelled(key);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.selberia.radioPianoRock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        load(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that belonged to another cache file. A URL still in
     * the pending set is removed and releases one foreground hold; SAVED also sends the autoplay
     * intent and re-broadcasts DOWNLOADED, whether or not the URL was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.selberia.radioPianoRock.extra.KEY");
                if (url != null && url.length() > 0) {
                    String localPath = intent.getStringExtra("com.selberia.radioPianoRock.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.selberia.radioPianoRock.extra.AUTOPLAY", false);
                    // The autoplay intent is sent before the pending bookkeeping, so playback can
                    // start even when the URL was no longer pending.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.selberia.radioPianoRock.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The caller has already canceled the intent.
                            }
                        }
                    }
                    // Only a URL still pending gives back a foreground hold, so each pending entry
                    // releases at most once.
                    if (isPending(url)) {
                        removePendingDownload(url);
                        broadcastDownloaded(url, localPath);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(url, localPath);
                    }
                }
            } else if ("com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.selberia.radioPianoRock.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removePendingDownload(url);

                        releaseForeground();
                    }

                }
            } else if ("com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.selberia.radioPianoRock.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removePendingDownload(url);

                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A broadcast concerns the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the current map already has an entry
     * for the URI. Only then does it change state, pending downloads or the notification;
     * DOWNLOADED results for another file are also sent on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.selberia.radioPianoRock.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFilename was "a" carries "a". If the
            // current file has since switched to "b", isMatch is false, and only an existing entry
            // in the new map lets the result update it.
            boolean isMatch = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.selberia.radioPianoRock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioPianoRock.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch || currentCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.selberia.radioPianoRock.extra.TO_PATH");

                        // Adding the URI to the pending set lets its final result release the
                        // foreground hold; a set ignores the duplicate when download() already
                        // added it.
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);

                    }
                }
            }
            // This is a plain if rather than else-if, but the actions differ, so at most one
            // branch runs for any broadcast.
            if ("com.selberia.radioPianoRock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioPianoRock.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch || currentCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.selberia.radioPianoRock.extra.TO_PATH");

                        // A finished download is marked retained before its state becomes
                        // DOWNLOADED.
                        currentCache.setRetained(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.selberia.radioPianoRock.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.selberia.radioPianoRock.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The caller has already canceled the intent.
                                }
                            }
                        }

                        // release is computed before removePendingDownload, because the removal
                        // makes isPending false for this URI.
                        final boolean release = isMatch || isPending(fromUri);
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (release) {
                            releaseForeground();
                        }

                    }

                    // Downloads made for another cache file are passed on to the updater.
                    if (!isMatch) {
                        // requestDownloadedUpdate sends nothing unless the file name, URI and path
                        // are all non-empty. It runs even when the current map also had the entry,
                        // so both maps may record the download.
                        String toPath = intent.getStringExtra("com.selberia.radioPianoRock.extra.TO_PATH");
                        requestDownloadedUpdate(cacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.selberia.radioPianoRock.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioPianoRock.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch || currentCache.hasEntry(fromUri)) {
                        final long progress = intent.getLongExtra("com.selberia.radioPianoRock.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.selberia.radioPianoRock.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.selberia.radioPianoRock.extra.TO_PATH");
                        String path = "";
                        if (toPath != null) {
                            path = fileNameOf(toPath);
                        }
                        // The builder is a single cached instance, so the content text and
                        // progress set here carry into every later build, including the one
                        // download() posts.
                        NotificationCompat.Builder b = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)total, (int)progress, false)
                                ;

                        Notification notification = b.build();

                        // The notification uses the same id as startForeground, so each progress
                        // update replaces the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.selberia.radioPianoRock.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioPianoRock.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch || currentCache.hasEntry(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // The hold is released only for a pending URI or a result stamped with the
                        // current file, mirroring the DOWNLOADED branch.
                        if (isMatch || isPending(fromUri)) {
                            removePendingDownload(fromUri);

                            releaseForeground();
                        }
                    }
                }
            } else if ("com.selberia.radioPianoRock.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioPianoRock.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isMatch || currentCache.hasEntry(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.selberia.radioPianoRock.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out with the URI attached; without
                        // one, a generic error is sent whose FILE extra is empty.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isMatch || isPending(fromUri)) {
                            removePendingDownload(fromUri);

                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast sent or received by this service stays inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the file the current map belongs to; empty until switchToFile sets it. download()
     * stamps it into each downloader intent.
     */
    String currentFilename = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to each map the service adopts, so every removal is reported either as DELETED or as
     * an error naming the path.
     */
    private AudioCacheMap.RemoveCallback removeCallback = new AudioCacheMap.RemoveCallback() {
        @Override
        public final void onRemove(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map built here has no status listener; onCreate attaches cacheStatusListener before any
     * request is handled.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), removeCallback);

    private CacheServiceApi.StatusListener clientListener;
    /**
     * Each state change in the current map marks the cache as changed, broadcasts STATUS_CHANGE
     * and forwards to clientListener when one is set.
     */
    private CacheServiceApi.StatusListener cacheStatusListener = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            markChanged();
            broadcastStatusChanged(key, state);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, state);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the load or save in flight, or "" when none. load() and startSaving drop a repeat
     * request for the same name, and the receivers act only on results that match it.
     */
    private String loadingFilename, savingFilename;
    /**
     * Name of a load to start once the running save ends; cleared when that load starts or
     * arrives.
     */
    private String pendingLoadFilename = "";

    /**
     * URIs with a download in flight; null rather than empty whenever nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of foreground holds: showForeground adds one, and releaseForeground removes one and
     * never lets the count go below zero.
     */
    private int foregroundCount;
    /**
     * Wall-clock stamps in milliseconds compared by hasUnsavedChanges; both start at 0.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Registers the map under the key before starting the saver, whose intent carries only the
     * key. A repeat request for the file being saved is dropped. A request for another file
     * replaces savingFilename, and results for the earlier file are then ignored by the saver
     * receiver.
     */
    private void startSaving(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null) {
            if (!key.equals(savingFilename)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(key, cache);
                saverIntent.putExtra("com.selberia.radioPianoRock.extra.FILENAME", key);
                savingFilename = key;
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * Each call adds a hold and posts the notification as the foreground notification under the
     * download id.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two downloads raise the count to 2; the first result lowers it to 1, and the second
     * to 0, which starts a save if anything changed and then removes the notification.
     */
    private void releaseForeground() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;

            saveCurrentIfChanged();

            stopForeground(true);
        }
    }


    private void addPendingDownload(String fromUri) {
        // The set is created lazily and dropped again when emptied, so null means no pending
        // downloads.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    private boolean hasUnsavedChanges() {
        // True only if a change is stamped strictly later than the last save, so a change in the
        // same millisecond as a save counts as saved. With both stamps at 0 it is false.
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.selberia.radioPianoRock.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.selberia.radioPianoRock.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always starts. With no name and no current file,
            // startSaving ignores the empty key and nothing happens.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.selberia.radioPianoRock.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.selberia.radioPianoRock.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            load(filename);

        } else if (action.equals("com.selberia.radioPianoRock.AudioCache.action.SET_ITEM")) {
            // Not handled by this service.
        } else if (action.equals("com.selberia.radioPianoRock.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.selberia.radioPianoRock.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.selberia.radioPianoRock.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.selberia.radioPianoRock.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.selberia.radioPianoRock.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent is optional; download() only forwards it when it is
            // present.
            download(fromUri, overwrite, autoplay, pi);
        } else if (action.equals("com.selberia.radioPianoRock.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.selberia.radioPianoRock.extra.FROM_URI");
            // deleteCached's boolean result is not used here; outcomes reach clients as DELETED or
            // ERROR broadcasts.
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    private void broadcastSaved(String key) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.SAVED");
        // Every client broadcast carries CATEGORY_DEFAULT, so receiver filters must include that
        // category to match.
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.FILENAME", key);
        broadcastManager.sendBroadcast(msg);
    }
    final void broadcastLoaded(String key) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.FILENAME", key);
        broadcastManager.sendBroadcast(msg);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", fromUri);
        msg.putExtra("com.selberia.radioPianoRock.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.DOWNLOADING");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", fromUri);
        msg.putExtra("com.selberia.radioPianoRock.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", fromUri);
        msg.putExtra("com.selberia.radioPianoRock.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.ALREADY_IN_CACHE");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", fromUri);
        msg.putExtra("com.selberia.radioPianoRock.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }
    /**
     * Shares the ERROR action with broadcastError; here FILE names the key, while broadcastError
     * sends an empty FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.ERROR_MESSAGE", message);
        msg.putExtra("com.selberia.radioPianoRock.extra.FILE", key);
        broadcastManager.sendBroadcast(msg);
    }
    private void broadcastStatusChanged(String fromUri, CacheItem.CacheState state) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.STATUS_CHANGE");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum constant name, so receivers must use valueOf with the same
        // enum to read it back.
        msg.putExtra("com.selberia.radioPianoRock.extra.STATUS", state.name());
        msg.putExtra("com.selberia.radioPianoRock.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Built on the first call and reused. The "audio_cache" channel it names is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;

            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last separator. Backslash is only tried when there is no slash.
     * Examples: "/data/a/song.mp3" gives "song.mp3", "dir\\b.mp3" gives "b.mp3", "name" stays
     * "name", "/dir/" gives "", and null gives "".
     */
    private static String fileNameOf(String filename) {
        if (filename == null) {
            return "";
        }

        int position = filename.lastIndexOf('/');
        if (position < 0) {
            position = filename.lastIndexOf('\\');
        }

        if (position < 0) {
            return filename;
        }

        ++position;

        return filename.substring(position);
    }

    /**
     * Sets the boolean "notfound_" + key in the service's private preferences file; apply writes
     * asynchronously. Empty or null keys are skipped.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }

    // Cache maps by file name, shared with the saver, loader and updater services.
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Static, so it is shared by everything in the same process. A null cache removes the entry,
     * and empty or null keys are ignored. The concurrent map allows lookups from other threads.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for an empty key, an unknown key, or before anything has been registered.
     */
    public static AudioCacheMap getCacheByKey(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }


    /**
     * Starts the loader for the key unless that same file is already loading. Setting
     * loadingFilename before startService lets the receiver match the result, and a matching
     * pendingLoadFilename is cleared because it is now satisfied.
     */
    final void load(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.selberia.radioPianoRock.extra.FILENAME", key);

                loadingFilename = key;
                startService(loaderIntent);

                if (key.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Example: with "a" current and "b" registered, switchToFile("b", true) merges the map for "a"
     * into the one for "b" and makes "b" current. If "b" is not registered, a fresh map is
     * registered under "b" and its load starts; the current entries are not merged in that case.
     */
    final void switchToFile(String key, boolean saveCurrentAndKeepChanges) {
        AudioCacheMap cache = getCacheByKey(key);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), removeCallback);
            currentCache.statusListener = cacheStatusListener;
            registerCache(key, currentCache);
            load(key);
        } else {
            // The adopted map gets this service's callbacks, so its removals and state changes are
            // reported like those of any current map.
            cache.removeCallback = removeCallback;
            cache.statusListener = cacheStatusListener;
            if (saveCurrentAndKeepChanges && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = key;
    }
    private void switchToFileAndSave(String key) {
        switchToFile(key, true);
    }

    /**
     * Starts the updater for a download that belongs to another cache file. All the downloader's
     * extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel along, then the file name,
     * key and path are set on top.
     */
    private void requestDownloadedUpdate(String cacheFilename, String fromUri, String toPath, Intent oldIntent) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent cacheUpdaterIntent = new Intent("com.selberia.radioPianoRock.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (oldIntent != null) {
                cacheUpdaterIntent.putExtras(oldIntent.getExtras());
            }
            cacheUpdaterIntent.putExtra("com.selberia.radioPianoRock.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            cacheUpdaterIntent.putExtra("com.selberia.radioPianoRock.extra.KEY", fromUri);
            cacheUpdaterIntent.putExtra("com.selberia.radioPianoRock.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, cacheUpdaterIntent);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a LocalBinder around this instance, so bound clients call the public
        // methods directly.
        return new LocalBinder<>(this);
    }

    static int defaultCacheSize() {
        // Passed to the AudioCacheMap constructor for every map this service creates.
        return 1024;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // After onDestroy the field is null, and it may hold the shared EMPTY map; either way a
        // fresh map is made, because the listener must not be attached to the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), removeCallback);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only if not yet set, so a repeated onCreate on the same
        // instance does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioPianoRock.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selberia.radioPianoRock.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selberia.radioPianoRock.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selberia.radioPianoRock.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioPianoRock.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioPianoRock.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selberia.radioPianoRock.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioPianoRock.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load trackers are reset together with their receivers, so no stale
                // name can match a result.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioPianoRock.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selberia.radioPianoRock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selberia.radioPianoRock.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioPianoRock.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result handled after this point can change state
        // during teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any save started here reports back after the saver receiver is gone, so this instance
        // never sees its result.
        saveCurrentIfChanged();

        if (currentCache != null) {
            // Detaching the callbacks stops a map kept in the static registry from calling back
            // into the destroyed service.
            currentCache.removeCallback = null;
            currentCache.statusListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current map under the given key, whatever file the map belongs to; startSaving
     * also registers the map under that key.
     */
    final void saveCache(String key) {
        startSaving(key, currentCache);
    }

    final void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastError() {
        Intent msg = new Intent();
        msg.setAction("com.selberia.radioPianoRock.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.selberia.radioPianoRock.extra.FILE", "");
        broadcastManager.sendBroadcast(msg);
    }


    // Makes the loaded cache current, merging the previous current cache into it,
    // then deletes its file and drops it from the registry.
    private boolean loadMergedCache(String key) {
        if (key != null && key.length() > 0 && !key.equals(currentFilename)) {
            // Expects the loader to have registered the merged file's map under the key; without
            // it nothing changes and false is returned.
            AudioCacheMap cache = getCacheByKey(key);
            if (cache != null) {
                cache.removeCallback = removeCallback;
                cache.statusListener = cacheStatusListener;
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                // The merged map replaces the registry entry for the current file name. With no
                // current file, registerCache ignores the empty key.
                registerCache(currentFilename, currentCache);

                // The key is resolved as a file in the app's private files directory; the delete
                // is handed to FileDeleter only when that file exists.
                File file = getFileStreamPath(key);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            // Nothing to do once the merged file is gone.
                        }
                    });
                    deleter.execute(filePath);
                }
                markNotFound(AudioCacheService.this, key);
                if (key != null && key.length() > 0 && cacheRegistry != null) {
                    // Dropping the entry leaves the merged map reachable only as currentCache and
                    // under the current file name.
                    cacheRegistry.remove(key);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Requires a connection and a cached entry. It returns true once those checks pass, even if
     * the path is empty or the delete later fails; the outcome of the delete arrives only as a
     * broadcast.
     */
    public final boolean deleteCached(final String filename) {
        boolean success = false;
        if (currentCache != null && filename != null && filename.length() > 0) {
            if (ConnectionChecker.isConnected() && currentCache.isCached(filename)) {
                final String path = currentCache.getFilePath(filename);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback reads the currentCache field when it runs, so if the
                        // current map changed meanwhile, the entry is reset in the new map.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean deleted) {
                                if (deleted) {
                                    currentCache.setRetained(filename, false);
                                    currentCache.setState(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        // When the file is already gone, the entry is reset at once and no DELETED
                        // broadcast is sent.
                        currentCache.setRetained(filename, false);
                        currentCache.setState(filename, CacheItem.CacheState.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file
     * present, or when a download starts. Returns false with no current map, with an empty URI, or
     * when offline. The foreground hold taken first is released on every path except a started
     * download, whose downloader result releases it.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        } else {
            showForeground(getNotificationBuilder().setContentText("").build());

            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite false, a cached entry whose file exists short-circuits to READY.
                // If the file is missing, the code falls through and downloads again.
                if (!overwrite && currentCache.isCached(fromUri)) {
                    String path = currentCache.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        releaseForeground();
                        return true;
                    }
                }

                boolean online = ConnectionChecker.isConnected();

                if (online) {

                    currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

                    // The cache directory is created before the downloader is asked to write into
                    // it.
                    File dir = new File(currentCache.getDirectory());
                    dir.mkdirs();

                    String fileName = currentCache.generateFileName(fromUri);
                    // The generated name is stored first, so getFilePath on the next step builds
                    // the path from it.
                    currentCache.setFileName(fromUri, fileName);

                    String filePath = currentCache.getFilePath(fromUri);

                    Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
                    fileDownloadIntent.putExtra("com.selberia.radioPianoRock.extra.FROM_URI", fromUri);
                    fileDownloadIntent.putExtra("com.selberia.radioPianoRock.extra.TO_PATH", filePath);
                    fileDownloadIntent.putExtra("com.selberia.radioPianoRock.extra.ACCEPT_HEADER", "audio/*");
                    fileDownloadIntent.putExtra("com.selberia.radioPianoRock.extra.AUTOPLAY", autoplay);
                    // Stamping the current file lets the downloader receiver tell whether a result
                    // belongs to the map that is current when it arrives.
                    fileDownloadIntent.putExtra("com.selberia.radioPianoRock.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    fileDownloadIntent.putExtra("com.selberia.radioPianoRock.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        fileDownloadIntent.putExtra("com.selberia.radioPianoRock.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the already-cached shortcut above is skipped.
                    fileDownloadIntent.putExtra("com.selberia.radioPianoRock.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable, so the downloader
                    // can turn down an HTML page in place of the audio file.
                    unacceptableMimeTypes.add("text/html");
                    fileDownloadIntent.putStringArrayListExtra("com.selberia.radioPianoRock.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(fileDownloadIntent);

                    // Marking the URI pending makes a repeat call return true at once instead of
                    // starting a second download.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
            releaseForeground();
        }
        return false;
    }
    public final boolean enqueueDownload(final String fromUri) {
        // Same as download without overwrite, autoplay or an autoplay intent.
        return download(fromUri, false, false, null);
    }

    public final CacheItem getItem(String key) {
        // These accessors delegate to the current map and return empty defaults once onDestroy has
        // cleared it.
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasEntry(String key) {
        if (currentCache != null) {
            return currentCache.hasEntry(key);
        }
        return false;
    }

    final boolean isPending(String key) {
        // False when nothing is pending or the key is null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else {
            return false;
        }
    }
    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        } else {
            return "";
        }
    }
    public final String getLocalName(String key) {
        if (currentCache != null) {
            return currentCache.getLocalName(key);
        } else {
            return "";
        }
    }
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        // The setters do nothing when there is no current map. Those that change state reach
        // cacheStatusListener through the map's statusListener.
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, state);
        }
    }

    public final void setRetained(String key, boolean retain) {
        if (currentCache != null) {
            currentCache.setRetained(key, retain);
        }
    }
}
