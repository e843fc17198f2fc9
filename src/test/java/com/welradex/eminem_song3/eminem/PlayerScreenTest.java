/*
 * Runs each job on both player screens, picked by the parameter. The first job checks that the
 * first start expands and saves the playlist and that the next start only loads it. The others
 * check that tapping a track fetches it to a local file or shows why that failed, and that a long
 * press shows the track's details or a message when none can be read. Host runs the services each
 * screen starts and drives the main looper until a condition holds, while local HTTP servers
 * provide the tracks to fetch.
 */
package com.welradex.eminem_song3.eminem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each job runs on each of the two player screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name picks the screen class in start() and the screen-specific checks below, and it
        // also names the saved playlist file.
        return Arrays.asList(new Object[][] {{"7d896c4d09"}, {"968b750940"}});
    }

    private final String name;
    private final Host host = new Host();

    public PlayerScreenTest(String name) {
        this.name = name;
    }

    private AudioplayerActivity start() {
        Class<? extends AudioplayerActivity> type = name.equals("7d896c4d09")
                ? Audioplayer_1591415267_7d896c4d09.class : Audioplayer_1591416014_968b750940.class;
        AudioplayerActivity screen = Robolectric.buildActivity(type).setup().get();
        // Runs the started services and the main looper until the track list has rows; Host fails
        // the test after 10 seconds.
        host.await(() -> !screen.tracks.isEmpty());
        return screen;
    }

    private static List<String> rows(AudioplayerActivity screen) {
        List<String> rows = new ArrayList<>();
        // Rows are compared through each item's toString, so two starts match when every row's
        // text does.
        for (int i = 0; i < screen.tracks.getCount(); i++) rows.add(screen.tracks.getItem(i).toString());
        return rows;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        List<String> first = rows(start());
        assertEquals(2, first.size());
        assertTrue(host.application.getFileStreamPath("playlist_" + name + ".json").exists());
        // Only the intents from the second start stay, so the loop below checks that start alone.
        host.started.clear();
        AudioplayerActivity next = start();
        assertEquals(first, rows(next));
        // Each service intent of the second start must be a load, so no other playlist action is
        // asked for.
        for (Intent intent : host.started) assertEquals(next.getActionPrefix() + "action.LOAD", intent.getAction());
    }

    @Test
    public void fetchedTrackBecomesItsLocationAndAFailedFetchShowsItsMessage() throws Exception {
        // A 10-byte track and a 404 reply, both served on a free local port.
        HttpServer server = Host.serve(Map.of("/song.mp3", Host.file("audio/mpeg", 200, new byte[10]),
                "/gone.mp3", Host.file("audio/mpeg", 404, new byte[1])));
        AudioplayerActivity screen = start();
        AudioItem item = screen.tracks.getItem(0);
        item.location = Host.url(server, "/song.mp3");
        // Tapping row 0 fetches the track at its current location.
        screen.getListView().performItemClick(null, 0, 0);
        host.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(screen.getString(R.string.track_fetched, item.title), ShadowToast.getTextOfLatestToast());
        // The fetched file takes the URL's last path segment as its name and lands in the files
        // directory, and its path replaces the http location.
        assertEquals(new File(screen.getFilesDir(), "song.mp3").getPath(), item.location);
        assertEquals(10, new File(item.location).length());

        // Each pair is a location and the message expected for it: the HTTP status line for the
        // 404, and the URL parser's message for a location with no scheme.
        String[][] failures = {{Host.url(server, "/gone.mp3"), "404 Not Found"}, {"nowhere.mp3", "no protocol: nowhere.mp3"}};
        for (String[] failure : failures) {
            item.location = failure[0];
            // Counting first lets the wait end on a new toast rather than on one already shown.
            int shown = ShadowToast.shownToastCount();
            screen.getListView().performItemClick(null, 0, 0);
            host.await(() -> ShadowToast.shownToastCount() > shown);
            assertEquals(failure[1], ShadowToast.getTextOfLatestToast());
            // The two screens keep the last message in fields of different names, so it is read by
            // reflection.
            String field = name.equals("7d896c4d09") ? "lastDownloadError" : "statusMessage";
            assertEquals(failure[1], screen.getClass().getDeclaredField(field).get(screen));
        }
        server.stop(0);
        // With the server stopped, a bare socket with a backlog of one answers the next fetch with
        // a 404, so the test can see whether the client then closes the connection; Host gives it
        // 5 seconds.
        try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            item.location = "http://127.0.0.1:" + refusing.getLocalPort() + "/gone.mp3";
            screen.getListView().performItemClick(null, 0, 0);
            assertTrue(Host.closedAfterRefusing(refusing));
        }
    }

    @Test
    public void trackInfoShowsTheDetailsReadOrTellsThatNoneCanBeRead() {
        AudioplayerActivity screen = start();
        AudioItem item = screen.tracks.getItem(0);
        // Registers artist and bitrate metadata for the first track's location only.
        DataSource source = DataSource.toDataSource(item.location, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Eminem");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "320000");
        for (int position = 0; position < 2; position++) {
            screen.getListView().getOnItemLongClickListener().onItemLongClick(screen.getListView(), null, position, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            // A progress dialog shows while the details are being read.
            assertTrue(progress instanceof ProgressDialog);
            // Robolectric's removeDialog() forgets dialog 3 without closing it: dialog 2 comes next.
            host.await(() -> ShadowDialog.getLatestDialog() != progress);
            AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(details.isShowing());
            assertEquals(screen.tracks.getItem(position).title, shadowOf(details).getTitle());
            String message = shadowOf(details).getMessage().toString();
            // Only the first track has details to read; the second one's are empty.
            assertEquals(position == 0, message.contains(name.equals("7d896c4d09") ? ": Eminem\n" : ": 320000\n"));
            // Every message ends with the track's location.
            assertTrue(message.endsWith(screen.tracks.getItem(position).location));
            details.dismiss();
        }
        // Reading the first track now throws, so a toast replaces the details dialog; it is the
        // first toast of this test.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
        screen.getListView().getOnItemLongClickListener().onItemLongClick(screen.getListView(), null, 0, 0);
        host.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
