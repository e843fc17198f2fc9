package com.welradex.eminem_song3.eminem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * What the player screens share: the tracks of the screen's playlist in a list. The screen's
 * playlist manager loads the playlist, or, when none is saved, expands a stub from the screen's
 * arrays and saves it. A click on a track fetches it; a long click reads its track info.
 */
abstract class AudioplayerActivity extends ListActivity {
    private static final String EXTRA = "com.welradex.eminem_song3.eminem.PlaylistManager.extra.";

    ArrayAdapter<AudioItem> tracks;
    /** The title and the text of the track info dialog. */
    String detailsTitle;
    String details;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                tracks.clear();
                tracks.addAll(getPlaylist().tracks);
            }
        }
    };

    /** The prefix of the actions and broadcasts of the screen's playlist manager. */
    abstract String getActionPrefix();

    abstract Intent newLoadIntent();

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** The ids of the arrays of the playlist's files, titles, descriptions and track types. */
    abstract int[] getPlaylistArrays();

    abstract Downloader.DownloadListener newDownloadListener(AudioItem item);

    /** What runs when the item's track info is read; info is null when it had none. */
    abstract Runnable newInfoResult(AudioItem item, TrackInfo info);

    /** What runs when the item's track info can't be read. */
    abstract Runnable newInfoFailure();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
        setListAdapter(tracks);
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            readTrackInfo(tracks.getItem(position));
            return true;
        });
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(newLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist stub = new Playlist();
        stub.id = getLocalClassName();
        stub.title = getTitle().toString();
        setPlaylist(stub);
        int[] arrays = getPlaylistArrays();
        // The load intent's FILENAME is where the expanded playlist is saved.
        Intent intent = newLoadIntent().setAction(getActionPrefix() + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = tracks.getItem(position);
        new Downloader(this).download(item, newDownloadListener(item));
    }

    private void readTrackInfo(AudioItem item) {
        showDialog(3);
        new Thread(() -> {
            Runnable result;
            try {
                result = newInfoResult(item, TrackInfo.read(item));
            } catch (RuntimeException e) {
                result = newInfoFailure();
            }
            runOnUiThread(result);
        }).start();
    }

    /** A fetched file becomes the item's location; without one, the user sees the error. */
    void showDownloadResult(AudioItem item, DownloadResult result, String error) {
        if (result.file != null) {
            item.location = result.file.getPath();
            tracks.notifyDataSetChanged();
            Toast.makeText(this, getString(R.string.track_fetched, item.title), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return new AlertDialog.Builder(this).setTitle(detailsTitle).setMessage(details)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
