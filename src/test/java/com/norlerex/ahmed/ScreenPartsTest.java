/*
 * Checks that ColumnGridLayoutManager's column count follows the screen shape set by Robolectric
 * qualifiers, and that CustomCheckboxPreference's title may wrap. laidOutRecyclerView puts a
 * RecyclerView in a started activity and idles the main looper so the view has its width before a
 * layout manager is attached.
 */
package com.norlerex.ahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    private RecyclerView laidOutRecyclerView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void landscapeRaisesTheColumnCountToTheNearestPortraitColumnWidth() {
        RecyclerView recyclerView = laidOutRecyclerView();
        // At the default density one dp is one pixel, so w470dp lays the view out 470 pixels wide.
        assertEquals(470, recyclerView.getWidth());
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // portrait width 320 / 2 = 160; 470 / 3 = 156 is the nearest
        assertEquals(3, layoutManager.getSpanCount());
        // Detaching and attaching the same manager again must leave the count at 3.
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void portraitKeepsTheColumnCount() {
        RecyclerView recyclerView = laidOutRecyclerView();
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // In portrait the width is the portrait width, so the requested 2 columns stay.
        assertEquals(2, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void aRecyclerViewWithNoWidthYetGetsItsColumnsOnItsNextLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        // The manager is attached before the view is laid out, so its width is still 0.
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // With no width yet the requested count stands until the next layout.
        assertEquals(2, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void boundCheckboxPreferenceWrapsItsTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        // getView with no view to reuse builds and binds a new one, whose title is checked.
        TextView title = preference.getView(null, new FrameLayout(activity)).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
