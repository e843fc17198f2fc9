/*
 * Runs playlist loading, expanding and saving as queued requests on one background worker, records
 * each step's status in private shared preferences, and reports outcomes as local broadcasts. Load
 * reads a file through a PlaylistLoader and can reject files older than a maximum age. Expand
 * rebuilds the current playlist from four string-array resources with a PlaylistExpander, and save
 * writes the current playlist to a file. The static current playlist is the shared state: load and
 * expand replace it before broadcasting, and save and expand read it. Cancel requests are handled
 * as they arrive, outside the queue, by setting a flag and cancelling whatever loader or expander
 * is active.
 */
package com.welradex.eminem_song3.eminem;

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

public class Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.welradex.eminem_song3.eminem.Audioplayer_1584584883_ad6b5d0cf8.PlaylistManager";
    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.welradex.eminem_song3.eminem.PlaylistManager";
    
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    
    private static final String PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = PREFIX + ".broadcast.ERROR";
    
    private static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String STATUS = EXTRA_PREFIX + ".extra.STATUS";
    
    /** Key of the stored status in the shared preferences. */
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Shared by every service instance and by callers through the static getter and setter; load
     * and expand replace it just before their success broadcast goes out.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile, like the loader and expander fields, because onStartCommand writes them on the
     * main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * read it to report why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Appends a dot to PREFIX, so callers can build names in the same namespace.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }
    
    public Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager() {
        // IntentService gives this name to the worker thread that runs onHandleIntent.
        super("Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager");
    }
    
    /**
     * These checks read the persisted status, so they work from any context even when no service
     * instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper con) {
        return readStatus(con) == PlaylistStatus.EXPANDING;
    }
    
    /** Returns {@link PlaylistStatus#UNKNOWN} if no status is known, else the latest status available. */
    static PlaylistStatus readStatus(ContextWrapper con) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            con.getSharedPreferences(PREFIX, MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // Maps the stored enum name back to its constant; the UNKNOWN default never
                // applies here because contains was checked first.
                ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return ret;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Intent createLoadIntent(Context con, String filename) {
        // Requests a load with a maximum age of zero, so the file is loaded however old it is; an
        // intent without this extra falls back to one day in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, con, Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager.class);
        
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /** Loads the playlist at a given path.
    
    @param filename Path of playlist to load.
    @param maxAgeMillis If the last-modified time of the playlist file is older than the
    current time minus this value, then the file won't be loaded.  Use zero or a negative
    number to always load the file.
    @return A Playlist, or null if no Playlist could be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        
        if (loader != null) {
            try {
                // The time is taken before loading so that the time the load takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                // A failure sets ERROR_LOADING and returns null; a cancelled load leaves the
                // status at LOADING, and onHandleIntent reports the cancel.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.lastModified;
                    
                    // Worked example: maxAgeMillis is one day (86,400,000) and the file was last
                    // modified two days ago, so diff is 172,800,000 and exceeds the limit; the
                    // status becomes STALE and null is returned. A negative diff means a
                    // modification time in the future, and it is also treated as stale.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        // The playlist is too old, so it is not loaded
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                
                return playlist;
            } catch (FileNotFoundException ex) {
                // A missing file gets its own NOT_FOUND status, which onHandleIntent passes on in
                // the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure occurred, for example ERROR_SAVING
        // or CANCELLED_LOADING.
        intent.putExtra(STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader is stored in the shared field so onDestroy and cancel can see
            // it; onDestroy does not mark it cancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Updates both the field and the persisted copy, so the static status checks see the same
     * value as the broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFIX, MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker
                // continues.
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled only while the status is not
        // SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach a load or expand already running on the worker thread; super.onStartCommand still
     * queues the cancel intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @SuppressWarnings("static-access")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Without this extra, a file last modified more than one day ago is treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // The outcome counts as cancelled if the service flag, the loader or the expander
                // shows a cancel, even when a playlist was produced.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // This branch covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra
                        // tells receivers which one applies.
                        Intent notLoadedIntent = new Intent();
                        
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, so a load or
                // setCurrentPlaylist must come first.
                Playlist playlist = currentPlaylist;
                final String playlistId;
                Playlist expandedPlaylist = null;
                
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // A missing id extra gives 0, and getStringArray throws
                // Resources.NotFoundException for an id with no array, so callers must supply all
                // four ids.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                boolean saveAfterExpanding = false;
                
                // A null filename also passes this check; in that case savePlaylist later sets
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                }
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        
                        if (expander != null) {
                            String [] files = res.getStringArray(filesResId);
                            String [] titles = res.getStringArray(titlesResId);
                            String [] descriptions = res.getStringArray(descriptionsResId);
                            String [] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // Metadata is copied onto the expander so the built playlist keeps it,
                            // while its tracks come from the four resource arrays.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    Intent expandedIntent = new Intent();
                    
                    expandedIntent.setAction(PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers that call getCurrentPlaylist get the
                    // expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    
                    // The save runs on the same worker thread after the expanded broadcast, so
                    // receivers get EXPANDED before SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again before writing, or sets ERROR_SAVING if the
                // current playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here -- all cancel processing is done in
                // onStartCommand().
            }
        }
    }
    
    /**
     * Ignores a null playlist; otherwise it replaces the current playlist before announcing it
     * with its id and filename.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        
        Intent loadedIntent = new Intent();
        
        loadedIntent.setAction(PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        loadedIntent.putExtra(FILENAME, filename);
        loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }
}
