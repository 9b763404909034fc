/*
 * Checks two custom controls under Robolectric: ColumnGridLayoutManager changes its span count to
 * fit the window's shape, and CustomCheckboxPreference removes the one-line limit on its title
 * when it is bound.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The span count of a two-column grid that fills a new window, once it is laid out, taken
     * off the window and put back.
     */
    private int laidOutSpanCount() {
        // setup takes the activity all the way to resumed, so its window is ready for layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(manager);
        activity.setContentView(grid);
        // Idling the main looper runs the first layout pass, which sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        // Swapping the grid out and back in detaches and reattaches it, and the count is read only
        // after the second layout.
        activity.setContentView(new View(activity));
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp")
    public void aWideScreenAdaptsTheColumns() {
        // columns of 320 / 2 px wanted: 470 px in 3 columns come closest
        assertEquals(3, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void anUprightScreenKeepsTheColumns() {
        // The wanted column width is 320 / 2 = 160 px, and 320 px / 160 px gives exactly 2
        // columns, so the count stays as given.
        assertEquals(2, laidOutSpanCount());
    }

    @Test
    public void aCheckboxTitleWraps() {
        // The AppCompat theme with PreferenceThemeOverlay supplies the attributes that the
        // preference layouts need when they inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.support.v7.appcompat.R.style.Theme_AppCompat);
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The holder is created before binding so the title's limit can be read both before and
        // after.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The inflated layout limits the title to one line.
        assertEquals(1, title.getMaxLines());
        // Binding through the adapter calls the preference's onBindViewHolder, which lifts the
        // limit to Integer.MAX_VALUE.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        // a layout with no title is left as it is
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
