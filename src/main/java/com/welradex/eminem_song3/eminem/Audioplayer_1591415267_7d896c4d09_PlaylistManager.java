/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, one
 * intent at a time. onHandleIntent dispatches on the action suffix (LOAD, EXPAND, SAVE) and
 * reports each outcome as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR local broadcast. Every step's PlaylistStatus is kept in a field and also
 * persisted in private SharedPreferences, so other components can poll it through the static
 * getStatus helpers. The current playlist lives in a static field; EXPAND and SAVE work on
 * whatever a prior LOAD or setPlaylist stored there. CANCEL is handled on the main thread in
 * onStartCommand by setting flags that the worker checks after loading or expanding.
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

public class Audioplayer_1591415267_7d896c4d09_PlaylistManager extends IntentService {
  /**
   * Mirrors the last setStatus value; it is volatile because the worker thread writes it and the
   * main thread reads it in onDestroy.
   */
  private volatile PlaylistStatus status;
  /**
   * Only ever set to true here, so once a CANCEL arrives, any later LOAD or EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * The loader and expander are kept in fields so that onStartCommand and onDestroy can cancel
   * them from the main thread while the worker is using them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives each service instance and is shared with callers of
   * getPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
   * broadcast.ERROR.
   */
  public static String getActionPrefix() {
    return "com.welradex.eminem_song3.eminem.Audioplayer_1591415267_7d896c4d09.PlaylistManager.";
  }

  public Audioplayer_1591415267_7d896c4d09_PlaylistManager() {
    super("Audioplayer_1591415267_7d896c4d09_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Reads the value that writeStatus stores under the key STATUS and returns UNKNOWN when nothing
   * has been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.welradex.eminem_song3.eminem.Audioplayer_1591415267_7d896c4d09.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS")) {
        playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus;
  }

  /**
   * Builds an explicit intent for this service; without the max-age extra, onHandleIntent would
   * fall back to one day.
   */
  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1591415267_7d896c4d09_PlaylistManager.class);
    intent.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILENAME", filename);
    // a maximum age of 0 never treats the saved playlist as stale
    intent.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here so that it is ready before any onHandleIntent call or broadcast helper uses
    // it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is not marked cancelled, so a save in progress is
    // left alone by this path.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isLoading() || loader.isSaving()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isStarted() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null on any failure, after recording why. Age is measured from before the load starts.
   * For example, with a one-day limit (86,400,000 ms) and a file changed 25 hours earlier, the age
   * is 90,000,000 ms, which gives STALE. A negative age (a modification time in the future) is
   * stale too. A cancelled load sets no status here; onHandleIntent reports it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            long age = now - loader.lastModified;
            if (maxAgeMillisecs > 0L) {
              if (age < 0L || age > maxAgeMillisecs) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
              }
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist here, before onHandleIntent stores it and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
   * plus an error broadcast; only success returns early. Replacing the loader lets CANCEL and
   * onDestroy reach the save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
      if (filename != null) {
        if (!"".equals(filename)) {
          setStatus(PlaylistStatus.SAVING);
          loader = new Playlist.PlaylistLoader(playlist);
          if (loader == null) return;
          try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILENAME");
        // Intents built by newLoadIntent pass 0; other senders get a one-day limit unless they set
        // the extra.
        long maxAgeMillisecs = intent.getLongExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null) {
          if (!"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over the result, so a playlist that finished loading just before
            // the cancel is discarded and never stored.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              sendErrorBroadcast(filename, null);
            } else {
              // A null result here means loadPlaylist already set STALE, NOT_FOUND or
              // ERROR_LOADING, which the broadcast below carries as its STATUS extra.
              if (playlist != null) {
                Intent broadcast = new Intent(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers that call getPlaylist see the new
                // playlist.
                setPlaylist(playlist);
                broadcast.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                return;
              }
              Intent broadcast = new Intent(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // An empty filename is treated the same as a missing one.
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendErrorBroadcast(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Without a current playlist, the error broadcast carries neither a filename nor an id.
        Playlist playlist = getPlaylist();
        if (playlist != null) {
          String playlistId = playlist.id;
          // Callers must supply all four array resource ids; the default of 0 names no resource.
          int filesResId = intent.getIntExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILENAME");
          // A null filename passes this check ("".equals(null) is false), so the save is attempted
          // and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the current id and title, takes the remaining metadata
              // below, then builds a new playlist from the four resource arrays.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = playlist.description;
                this.expander.artwork = playlist.artwork;
                this.expander.author = playlist.author;
                this.expander.genre = playlist.genre;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after building, so a cancel that lands during expansion discards the built
          // playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          } else if (expandedPlaylist != null) {
            // The order is status, then AudioService, then the stored playlist, then the
            // broadcast, then the optional save. With a save, the persisted status ends as SAVED
            // or ERROR_SAVING rather than EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent i = new Intent(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setPlaylist(expandedPlaylist);
            i.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(i);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // Saves whatever playlist is currently stored; savePlaylist sets SAVING again itself.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getPlaylist(), intent.getStringExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILENAME"));
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving below counts it too.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * The field supplies the STATUS extra in broadcasts. commit() writes synchronously, so getStatus
   * in another component sees the new value before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    writeStatus("STATUS", playlistStatus);
  }

  private void writeStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = this.getSharedPreferences("com.welradex.eminem_song3.eminem.Audioplayer_1591415267_7d896c4d09.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcast = new Intent(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The STATUS extra comes from the current field, so callers set the status first, as each caller
   * here does.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcast = new Intent(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.welradex.eminem_song3.eminem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
