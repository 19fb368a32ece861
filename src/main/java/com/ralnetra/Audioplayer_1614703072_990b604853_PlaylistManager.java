/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * volatile field and also committed to private shared preferences, so other components can poll it
 * through readStatus and the static is* helpers without reaching the service. A static
 * currentPlaylist links the steps: a successful load or expand stores its result there, and the
 * expand and save actions read from it. A cancel intent is caught in onStartCommand on the main
 * thread, where it marks the active loader and expander; the worker checks those flags after each
 * step returns.
 */
package com.ralnetra;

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

public class Audioplayer_1614703072_990b604853_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; the expand and save actions read it,
     * so a load or setCurrentPlaylist must come first or they report an error.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written only through setStatus, which also persists it, so the field and the stored
     * preference stay in step.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_1614703072_990b604853_PlaylistManager() {
        super("Audioplayer_1614703072_990b604853_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age is zero here, and loadPlaylist treats zero as no age limit, so any saved timestamp
     * is accepted; the one-day default in onHandleIntent applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        long maxAgeMillis = 0;
        Intent intent = new Intent("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.action.LOAD", null, context, Audioplayer_1614703072_990b604853_PlaylistManager.class);
        intent.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.sampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Stale and exception
     * cases set their own status; the cancelled and failed-without-exception paths leave whatever
     * status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus playlistStatus = null;
            try {
                long timestamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // Example: now 10,000 and saved timestamp 4,000 give a delta of 6,000;
                        // with a max age of 5,000 that is stale, and a negative delta from a
                        // future timestamp is also stale.
                        long timeDelta = timestamp - this.loader.timestamp;
                        if (maxAgeMillis > 0 && (timeDelta < 0 || timeDelta > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller stores it in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached through one of the catch blocks, so the status is never null here.
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component and still shows the last status
     * after the service has stopped. Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs == null || !statusPrefs.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Rejects a null playlist or a null or empty filename as ERROR_SAVING before doing any I/O.
     * Otherwise it moves through SAVING to SAVED plus a saved broadcast, or to ERROR_SAVING plus
     * an error broadcast when the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException e;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e2) {
                e = e2;
            }
        } else {
            return;
        }
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, which is acceptable because callers run on the worker thread,
     * and it means a poller never sees an older status than the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", this.status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell the kind of failure apart; filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so shutting down does not mark a save in progress
        // as cancelled; pending or running loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.sampledev.PlaylistManager.extra.FILENAME");
                // A missing max-age extra falls back to one day.
                long maxAgeMillis = intent.getLongExtra("com.sampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive on the main thread while the load runs, so it is checked
                    // only after loadPlaylist returns, and it takes precedence over any result.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        // playlist already loaded in loadPlaylist
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaces the shared playlist only on success, so a failed load keeps the
                        // previous one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.sampledev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        notLoadedIntent.putExtra("com.sampledev.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if ("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist; with none loaded it
                // ends as ERROR_EXPANDING with no ids.
                Playlist playlistBeingExpanded = currentPlaylist;
                if (playlistBeingExpanded != null) {
                    String playlistId = playlistBeingExpanded.id;
                    // Each resource id must name a string array; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.sampledev.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.sampledev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.sampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.sampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename2 = intent.getStringExtra("com.sampledev.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // still passes this check, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename2) && intent.getBooleanExtra("com.sampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that came in during an earlier request stops the expansion before
                    // any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBeingExpanded.id);
                        return;
                    } else if (playlistBeingExpanded == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            this.expander = new Playlist.PlaylistExpander(playlistBeingExpanded.id, playlistBeingExpanded.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                // The constructor gets only id and name, so the remaining metadata
                                // is copied across to keep it on the expanded playlist.
                                this.expander.basePath = playlistBeingExpanded.basePath;
                                this.expander.creator = playlistBeingExpanded.creator;
                                this.expander.description = playlistBeingExpanded.description;
                                this.expander.category = playlistBeingExpanded.category;
                                this.expander.image = playlistBeingExpanded.image;

                                playlist = this.expander.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // A cancel during expansion overrides any playlist it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the shared playlist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.sampledev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename2);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist can replace SAVING with ERROR_SAVING at once when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.sampledev.PlaylistManager.extra.FILENAME"));
                return;
            } else if (!"com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy. The flag stays set for the rest of this instance's life, so later
        // loads on it report CANCELLED_LOADING. The cancel intent is still passed to super, and
        // onHandleIntent then ignores it.
        if (!(intent == null || !"com.sampledev.Audioplayer_1614703072_990b604853.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy, where the active loader and
            // expander are checked again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
