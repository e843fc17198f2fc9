/*
 * Runs each job against the three playlist manager services, picked in setUp by the parameter,
 * which binds that manager's static playlist and status calls to shared fields. Tests hand intents
 * straight to onHandleIntent, idle the main looper so local broadcasts arrive, then read the
 * stored status. Each broadcast is kept as its action suffix, file name extra and playlist id
 * extra. The jobs cover loading fresh, stale, missing and unnamed files, expanding a stub and
 * saving it, saving, cancelling, and what the status calls answer at each stored status.
 */
package com.welradex.eminem_song3.eminem;

import static com.welradex.eminem_song3.eminem.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each job runs against each of the three playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for every extra that the three managers read or send.
     */
    private static final String EXTRA = "com.welradex.eminem_song3.eminem.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // setUp picks the manager class by the start of each name, and the status test builds a
        // preference file name from the whole name.
        return Arrays.asList(new Object[][] {{"1584584883_ad6b5d0cf8"}, {"1591415267_7d896c4d09"}, {"1591416014_968b750940"}});
    }

    private final String name;
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private Class<? extends IntentService> type;
    private String prefix;
    private Supplier<Playlist> playlist;
    private Consumer<Playlist> setPlaylist;
    private Function<ContextWrapper, PlaylistStatus> status;
    /** Loading or expanding, saving or expanding, expanding. */
    private List<Predicate<ContextWrapper>> statusCalls;
    private IntentService manager;

    public PlaylistManagerTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        // Binds the chosen manager's static calls to common fields, so each test below reads the
        // same way whichever manager runs.
        if (name.startsWith("1584")) {
            type = Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager.class;
            prefix = Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager.getPrefix();
            playlist = Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager::getCurrentPlaylist;
            setPlaylist = Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager::setCurrentPlaylist;
            status = Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager::readStatus;
            statusCalls = List.of(Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager::isSavingOrExpanding, Audioplayer_1584584883_ad6b5d0cf8_PlaylistManager::isExpanding);
        } else if (name.startsWith("1591415267")) {
            type = Audioplayer_1591415267_7d896c4d09_PlaylistManager.class;
            prefix = Audioplayer_1591415267_7d896c4d09_PlaylistManager.getActionPrefix();
            playlist = Audioplayer_1591415267_7d896c4d09_PlaylistManager::getPlaylist;
            setPlaylist = Audioplayer_1591415267_7d896c4d09_PlaylistManager::setPlaylist;
            status = Audioplayer_1591415267_7d896c4d09_PlaylistManager::getStatus;
            statusCalls = List.of(Audioplayer_1591415267_7d896c4d09_PlaylistManager::isLoading,
                    Audioplayer_1591415267_7d896c4d09_PlaylistManager::isSaving, Audioplayer_1591415267_7d896c4d09_PlaylistManager::isExpanding);
        } else {
            type = Audioplayer_1591416014_968b750940_PlaylistManager.class;
            prefix = Audioplayer_1591416014_968b750940_PlaylistManager.getActionPrefix();
            playlist = Audioplayer_1591416014_968b750940_PlaylistManager::getCurrentPlaylist;
            setPlaylist = Audioplayer_1591416014_968b750940_PlaylistManager::setCurrentPlaylist;
            status = Audioplayer_1591416014_968b750940_PlaylistManager::readStatus;
            statusCalls = List.of(Audioplayer_1591416014_968b750940_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1591416014_968b750940_PlaylistManager::isSavingOrExpanding, Audioplayer_1591416014_968b750940_PlaylistManager::isExpanding);
        }
        // The receiver hears the five broadcasts under the manager's prefix; the default category
        // is added so broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras print as null, so each record reads as the action, file name and
                // playlist id, with the prefix cut off.
                String extras = intent.getStringExtra(EXTRA + "FILENAME") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                broadcasts.add(intent.getAction().substring(prefix.length()) + " " + extras);
            }
        }, filter);
        // The manager is only created, never started: intents go in through run(), on this thread.
        manager = Robolectric.buildIntentService(type).create().get();
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for the chosen manager with the file name extra, which may be null.
        return new Intent(prefix + "action." + action).setClass(host.application, type).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Handles the intent as the manager's worker does, and delivers its broadcasts. */
    private PlaylistStatus run(Intent intent) {
        // onHandleIntent is protected, so it is called by reflection; its work is finished before
        // this returns.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Broadcasts are posted to the main looper, and idling delivers them before the status is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return status.apply(host.application);
    }

    private String lastBroadcast() {
        // Throws an index error when nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist playlist(String id, String... titles) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.title = id;
        for (String title : titles) {
            AudioItem item = new AudioItem();
            item.title = title;
            // Each location is made from its title.
            item.location = "https://example.com/" + title;
            playlist.tracks.add(item);
        }
        return playlist;
    }

    private Intent expandIntent(String filename) {
        // Expansion takes its files, titles, descriptions and track types from the 7d896c4d09
        // resource arrays whichever manager runs, and asks for a save once it is done.
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.files_7d896c4d09)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_7d896c4d09)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_7d896c4d09)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_7d896c4d09)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadReadsAFreshFileOnly() throws Exception {
        // Writes the playlist now, so the file's modification time is current.
        new Playlist.PlaylistLoader(playlist("saved", "One", "Two")).save(host.application, "saved.json");
        // Just written, the file is well inside the 60-second max age, so it loads as FRESH and
        // the broadcast names both the file and the playlist id.
        assertEquals(FRESH, run(intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals("broadcast.PLAYLIST_LOADED saved.json saved", lastBroadcast());
        assertEquals("Two", playlist.get().tracks.get(1).title);
        // The loaded playlist is the very object that AudioService holds.
        assertSame(playlist.get(), AudioService.playlist);

        // Back-dating by 120 seconds puts the file past the 60-second max age, giving STALE with
        // no playlist id in the broadcast.
        host.application.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 120000L);
        assertEquals(STALE, run(intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED saved.json null", lastBroadcast());
        // A missing file gives NOT_FOUND, even without the max-age extra.
        assertEquals(NOT_FOUND, run(intent("LOAD", "none.json")));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED none.json null", lastBroadcast());
        // An empty file name ends in ERROR_LOADING and an ERROR broadcast, and the empty name
        // leaves two spaces in the record.
        assertEquals(ERROR_LOADING, run(intent("LOAD", "")));
        assertEquals("broadcast.ERROR  null", lastBroadcast());
    }

    @Test
    public void expandBuildsTheStubsTracksAndSavesThem() {
        setPlaylist.accept(playlist("stub"));
        // One intent expands and then saves, giving two broadcasts: EXPANDED with the stub's id,
        // then SAVED with the file name.
        assertEquals(SAVED, run(expandIntent("expanded.json")));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED null stub", "broadcast.PLAYLIST_SAVED expanded.json null"), broadcasts);
        // Track titles come from the titles array.
        assertEquals("Track 2", playlist.get().tracks.get(1).title);
        assertSame(playlist.get(), AudioService.playlist);

        // Clearing the current playlist makes the load below come from the file alone.
        setPlaylist.accept(null);
        // A max age of 0 still gives FRESH for the file just saved.
        assertEquals(FRESH, run(intent("LOAD", "expanded.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        assertEquals("stub", playlist.get().id);
        // The saved file keeps the stub's id and the locations built from the files array.
        assertEquals("https://example.com/eminem_song3/track2.mp3", playlist.get().tracks.get(1).location);

        setPlaylist.accept(null);
        // With no current playlist there is nothing to expand.
        assertEquals(ERROR_EXPANDING, run(expandIntent("expanded.json")));
    }

    @Test
    public void saveWritesTheCurrentPlaylistWhenItHasAFileName() throws Exception {
        setPlaylist.accept(playlist("current", "One"));
        // A file name is enough to save the playlist set above.
        assertEquals(SAVED, run(intent("SAVE", "current.json")));
        assertEquals("broadcast.PLAYLIST_SAVED current.json null", lastBroadcast());
        // Reads the file back through a separate loader rather than through the manager.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.application, "current.json");
        assertEquals("One", loader.toPlaylist(host.application).tracks.get(0).title);
        // A null file name ends in ERROR_SAVING.
        assertEquals(ERROR_SAVING, run(intent("SAVE", null)));
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpansion() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved", "One")).save(host.application, "saved.json");
        // The cancel comes through onStartCommand, as a start from the system would, not through
        // run(); the load and the expansion handled after it both report cancellation.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals(CANCELLED_LOADING, run(intent("LOAD", "saved.json")));
        setPlaylist.accept(playlist("stub"));
        assertEquals(CANCELLED_EXPANDING, run(expandIntent("expanded.json")));
        // The cancelled expansion broadcasts ERROR with the stub's id and no file name.
        assertEquals("broadcast.ERROR null stub", lastBroadcast());
    }

    @Test
    public void statusCallsReportTheStoredStatus() throws Exception {
        // For each status, the latest results of the three status calls, in statusCalls order.
        Map<PlaylistStatus, List<Boolean>> seen = new EnumMap<>(PlaylistStatus.class);
        // Runs on each write to the manager's preferences, so each stored status is sampled while
        // it holds; a later write of the same status replaces its entry.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> {
            List<Boolean> calls = new ArrayList<>();
            statusCalls.forEach(call -> calls.add(call.test(host.application)));
            seen.put(status.apply(host.application), calls);
        };
        // This name must match the preference file in which each manager stores its status.
        SharedPreferences preferences = host.application.getSharedPreferences(
                "com.welradex.eminem_song3.eminem.Audioplayer_" + name + ".PlaylistManager", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(listener);
        setPlaylist.accept(playlist("stub"));
        run(expandIntent("expanded.json"));
        // This load has no max-age extra.
        run(intent("LOAD", "expanded.json"));
        // While expanding all three calls hold; while saving only the second does, while loading
        // only the first, and after a fresh load none.
        assertEquals(List.of(true, true, true), seen.get(EXPANDING));
        assertEquals(List.of(false, true, false), seen.get(SAVING));
        assertEquals(List.of(true, false, false), seen.get(LOADING));
        assertEquals(List.of(false, false, false), seen.get(FRESH));
        // SAVED must have been stored, but its call results are not checked.
        assertTrue(seen.containsKey(SAVED));
    }
}
