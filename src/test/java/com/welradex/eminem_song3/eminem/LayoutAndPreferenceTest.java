/*
 * Checks that a column grid keeps its two preferred columns on a portrait screen but fits more on
 * a wide landscape one. It also checks that the count survives the view being attached again or
 * laid out late, and that a checkbox preference's title may wrap. Each grid is a RecyclerView
 * added to a bare activity's content frame. Span counts are read after layout, and the main looper
 * is idled where layout is still pending.
 */
package com.welradex.eminem_song3.eminem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LayoutAndPreferenceTest {
    /** Attaches a grid of two preferred columns to the screen; a width of 0 leaves its layout to come. */
    private static ColumnGridLayoutManager attach(Activity activity, int width) {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // The params ask for 800 pixels, so a view the caller leaves unlaid-out gets that width
        // when its parent lays it out.
        view.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
        // Laying out before the view joins the window fixes its width first; with 0 the grid has
        // no width yet when it is attached.
        if (width > 0) view.layout(0, 0, width, 100);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return manager;
    }

    /** Attaches the grid's view to the window again, as when the screen is made anew. */
    private static int reattach(ColumnGridLayoutManager manager) {
        // Removing and adding the same view runs its detach and attach again; the returned count
        // lets callers check that it is unchanged.
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup content = (ViewGroup) view.getParent();
        content.removeView(view);
        content.addView(view);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land-mdpi")
    public void gridColumnsFollowTheWidthOnAWideScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The screen upright is 400 pixels wide, 200 a preferred column.
        ColumnGridLayoutManager wide = attach(activity, 800);
        // At 200 pixels a column, 800 pixels give 4 columns and 400 give 2.
        assertEquals(4, wide.getSpanCount());
        assertEquals(4, reattach(wide));
        assertEquals(2, attach(activity, 400).getSpanCount());
        ColumnGridLayoutManager laidOutLater = attach(activity, 0);
        // With no layout yet there is no width, so the preferred 2 holds.
        assertEquals(2, laidOutLater.getSpanCount());
        // Idling runs the pending layout at the 800-pixel params, raising the count to 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, laidOutLater.getSpanCount());
        assertEquals(4, reattach(laidOutLater));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi")
    public void gridKeepsThePreferredColumnsOnAnUprightScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An upright screen keeps 2 columns even at 800 pixels.
        assertEquals(2, attach(activity, 800).getSpanCount());
    }

    @Test
    public void checkboxTitleIsNotHeldToOneLine() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // A null convert view makes the preference build a new row inside the given parent.
        TextView title = preference.getView(null, new FrameLayout(activity)).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
