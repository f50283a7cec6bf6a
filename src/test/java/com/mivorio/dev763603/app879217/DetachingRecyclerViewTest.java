/*
 * Checks that DetachingRecyclerView releases its adapter when it leaves the window. The list gets
 * a layout manager and a minimal three-item adapter, is attached to a started activity's content
 * view, and keeps its adapter there. Removing it from the content view must leave getAdapter()
 * returning null.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterOnDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Binding does nothing, because the test only checks whether the adapter reference
        // survives detaching.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity was set up, so adding the list to its content view attaches the list to a
        // window.
        content.addView(list);
        assertNotNull(list.getAdapter());

        // Removing the view triggers the detach, which is the moment the adapter must be dropped.
        content.removeView(list);
        assertNull(list.getAdapter());
    }
}
