/*
 * Tests EventMediaAdapter inside a RecyclerView with a two-column grid. show() lays the list out
 * at a fixed size so its cells are created and bound, and the test object itself subscribes to the
 * default EventBus to collect the EventMediaClickEvent a tapped cell posts. Registration in setUp
 * and removal in tearDown keep events from one test out of the next.
 */
package nl.jalnedex.mmt.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.events.EventMediaClickEvent;
import nl.sybelix.common.api.models.Event.EventMediaModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventMediaAdapterTest {

    /**
     * Gets one entry per event posted while this test object is registered.
     */
    private final List<EventMediaClickEvent> clicks = new ArrayList<>();
    private Activity activity;

    @Subscribe
    public void onEvent(EventMediaClickEvent event) {
        clicks.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set after setup but before show() inflates any cells, so the cells are inflated with the
        // app theme.
        activity.setTheme(R.style.AppTheme);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private RecyclerView show(EventMediaModel model, boolean isVideo) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new GridLayoutManager(activity, 2));
        list.setAdapter(new EventMediaAdapter(activity, model, isVideo));
        activity.setContentView(list);
        // Without a measure and layout the RecyclerView creates no children. An exact 800×1200
        // makes the cells exist for getChildAt, and the idle runs any work the adapter posted.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Each item is an inner-class instance made through the model. The title doubles as the link's
     * video id and as the external id.
     */
    private static EventMediaModel model(String... titles) {
        EventMediaModel model = new EventMediaModel();
        model.Items = new ArrayList<>();
        for (String title : titles) {
            EventMediaModel.EventMediaItem item = model.new EventMediaItem();
            item.Title = title;
            item.LinkUrl = "https://www.youtube.com/watch?v=" + title;
            item.ExternalId = title;
            model.Items.add(item);
        }
        return model;
    }

    @Test
    public void tappingACellPostsItsItemForTheMediaScreen() {
        EventMediaModel model = model("start", "finish", "podium");
        RecyclerView list = show(model, true);

        assertEquals(3, list.getAdapter().getItemCount());
        // Index 1 is the second cell, bound to "finish"; with isVideo true its play mark is
        // visible.
        View second = list.getChildAt(1);
        assertEquals("finish", ((TextView) second.findViewById(R.id.event_media_item_title)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.event_media_item_play).getVisibility());

        second.performClick();

        assertEquals(1, clicks.size());
        // Exactly one event is posted, carrying the very item object from the model and not a
        // copy.
        assertSame(model.Items.get(1), clicks.get(0).mediaItem);
    }

    @Test
    public void photosHaveNoPlayMark() {
        RecyclerView list = show(model("one"), false);

        // With isVideo false the play mark is GONE and takes no space.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.event_media_item_play).getVisibility());
    }
}
