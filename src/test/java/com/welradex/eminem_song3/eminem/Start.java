package com.welradex.eminem_song3.eminem;

import android.app.Activity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host here: builds each player screen through its
 * lifecycle, runs the services that it starts, and prints the tracks that the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        show(host, Audioplayer_1591415267_7d896c4d09.class);
        show(host, Audioplayer_1591416014_968b750940.class);
    }

    private static void show(Host host, Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // Both player screens are list screens, so the cast holds for each.
        ListAdapter list = ((android.app.ListActivity) controller.get()).getListAdapter();
        // The tracks are listed only after the playlist is ready.
        host.await(() -> !list.isEmpty());
        System.out.println(controller.get().getTitle() + ":");
        for (int i = 0; i < list.getCount(); i++) {
            // Newlines are flattened so that each track prints on one line.
            System.out.println("  " + list.getItem(i).toString().replace("\n", "  "));
        }
        // Ended so that the second screen runs without the first still alive.
        controller.pause().stop().destroy();
    }
}
