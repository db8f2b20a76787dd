/*
 * Robolectric tests for the app's custom widgets and its Glide setup. Each test builds its widget
 * directly and reaches private state through reflection where there is no accessor. The inner Rows
 * adapter sets each holder's isSelectable from one boolean per position, so divider gaps can be
 * driven row by row.
 */
package com.dalnelio.jjmht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void slidingPanelTakesItsDurationAndHidesWhenItsAnimationEnds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.duration, "500").build());
        // Looked up by field name, so renaming the field in SlidingPanel breaks this test at
        // runtime rather than at compile time.
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        // The duration attribute "500" from the built AttributeSet should become a 500 ms
        // animation.
        assertEquals(500, fade.getDuration());

        panel.startAnimation(fade);
        // The first frame at time 0 fixes the animation's start, so the panel is still visible.
        fade.getTransformation(0, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // At 600 ms the elapsed time exceeds the 500 ms duration, so the animation ends.
        // SlidingPanel's end handling must then have set the panel to GONE.
        fade.getTransformation(600, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new Rows(new boolean[] {false}));
        FrameLayout root = new FrameLayout(activity);
        // The root goes into an activity that is already set up, so addView really attaches the
        // recycler to a window. That makes removeView a true detach from the window.
        activity.setContentView(root);
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void dividerOffsetsFollowTheHoldersAndTheEdges() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Rows(new boolean[] {true, true, false, true}));
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, RecyclerView.VERTICAL);
        recycler.addItemDecoration(decoration);
        activity.setContentView(recycler);
        // An explicit 480x800 measure and layout gives all four short rows a child view. Because
        // nothing is scrolled, getChildAt(i) is position i.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // The expected gaps come from the same resource and theme divider the decoration reads, so
        // they hold for any values of those.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();
        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            // Passes null for the RecyclerView.State, so this only works while getItemOffsets does
            // not read it.
            decoration.getItemOffsets(offsets[i], recycler.getChildAt(i), recycler, null);
        }
        // Position 0 never divides; position 1 (the first after skipFirst) takes edge spacing, the
        // divider and the padding; a holder that opts out gets no gap; the last gets end spacing.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        // With, say, a 2 px divider and 16 px padding, the expected top offset is 2 + 32 = 34.
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), offsets[1]);
        assertEquals(new Rect(0, 0, 0, 0), offsets[2]);
        // With the same sample values, the top offset is 2 + 16 = 18 and the bottom offset is 16.
        assertEquals(new Rect(0, divider + padding, 0, padding), offsets[3]);
    }

    @Test
    public void glideBuiltForTheAppAppliesGlideConfiguration() throws Exception {
        // Glide.get builds the app-wide instance on first use, so the private decode format
        // checked here reflects whatever configuration ran during that build.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    /**
     * Creates one plain TextView per row. The row count is the array's length, and each bind
     * copies that position's flag into the holder.
     */
    private static final class Rows extends RecyclerView.Adapter<Rows.Holder> {
        private final boolean[] selectable;

        Rows(boolean[] selectable) {
            this.selectable = selectable;
        }

        static final class Holder extends RecyclerView.ViewHolder
                implements SelectiveDividerItemDecoration.Selectable {
            /**
             * Rewritten on every bind, so a recycled holder reports the flag of the position it is
             * currently showing.
             */
            boolean selectable;

            Holder(View view) {
                super(view);
            }

            @Override
            public boolean isSelectable() {
                return selectable;
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setText("row");
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.selectable = selectable[position];
        }

        @Override
        public int getItemCount() {
            return selectable.length;
        }
    }
}
