/*
 * Checks ScrollDistance.computeRemaining, the distance still scrollable below the visible area,
 * for each kind of view ScrollTargetHelper accepts: a WebView, ScrollView and NestedScrollView,
 * ListView and RecyclerView, and a support ScrollingView. Each expected value is written as
 * content height minus scroll offset minus the 800 visible, and a second argument other than
 * INFINITE stands in for the content height when it is smaller. A plain View is rejected when the
 * helper is built.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.support.v4.view.ScrollingView;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each view is 800 high; the numbers are the ones the comments in ScrollTargetHelper work out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollTargetHelperTest {
    /**
     * Passed as the cap, this means no cap at all; a list that runs past the view with no cap
     * returns it too.
     */
    private static final int INFINITE = ScrollTargetHelper.ScrollDistance.INFINITE_DISTANCE;
    private static final int HEIGHT = 800;
    private static final int ROW = 150;

    private final Context context = RuntimeEnvironment.getApplication();

    private static int remaining(View view, int scrollY, int extent) {
        // Builds a new helper for each call, so no state carries over between checks.
        return new ScrollTargetHelper(view, 0).distance.computeRemaining(scrollY, extent);
    }

    /**
     * Measures and lays out at exactly 480 by 800, so views that read their children's or their
     * own heights see the test's numbers.
     */
    private static <V extends View> V layOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, HEIGHT);
        return view;
    }

    private View row() {
        View row = new View(context);
        // A plain View measures to its minimum height, which makes each row 150 high.
        row.setMinimumHeight(ROW);
        return row;
    }

    /** Stands in for the renderer: 2000 high at scale 1.5. */
    private static final class RenderedWebView extends WebView {
        RenderedWebView(Context context) {
            super(context);
            // Setting only the bottom, with the top left at 0, makes the view 800 high without a
            // layout pass.
            setBottom(HEIGHT);
        }

        @Override
        public int getContentHeight() {
            return 2000;
        }

        @Override
        @SuppressWarnings("deprecation")
        public float getScale() {
            return 1.5f;
        }
    }

    @Test
    public void webViewScalesItsContentHeightAndCapsExtent() {
        WebView webView = new RenderedWebView(context);
        // Content 2000 at scale 1.5 is 3000; scrolled to 1200 with 800 showing, 1000 remains.
        assertEquals(3000 - 1200 - HEIGHT, remaining(webView, 1200, INFINITE));
        // The cap of 2500 is below the scaled 3000, so it wins: 2500 - 1200 - 800 = 500.
        assertEquals(2500 - 1200 - HEIGHT, remaining(webView, 1200, 2500));
    }

    @Test
    public void scrollViewsMeasureTheirOneChild() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(tall());
        // The single 2400-high child is the content: 2400 - 600 - 800 = 1000.
        assertEquals(2400 - 600 - HEIGHT, remaining(layOut(scrollView), 600, INFINITE));

        NestedScrollView nested = new NestedScrollView(context);
        nested.addView(tall());
        assertEquals(2400 - 600 - HEIGHT, remaining(layOut(nested), 600, INFINITE));
    }

    private View tall() {
        View child = new View(context);
        child.setMinimumHeight(2400);
        return child;
    }

    private ListView listView(int rows) {
        ListView list = new ListView(context);
        // No dividers, so rows start at exact multiples of 150.
        list.setDividerHeight(0);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return row();
            }
        });
        return layOut(list);
    }

    private RecyclerView recyclerView(int rows) {
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(row()) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return rows;
            }
        });
        return layOut(recycler);
    }

    @Test
    public void listsGiveTheLastRowsMarginOnlyWhenNoRowsFollow() {
        // six rows of 150: the last starts at 750, so 100 of it lies below the bottom
        assertEquals(100, remaining(listView(6), 0, INFINITE));
        // Twenty rows run well past the 800-high view, so with no cap the result is INFINITE.
        assertEquals(INFINITE, remaining(listView(20), 0, INFINITE));
        // With a cap of 3000, which twenty rows of 150 also fill exactly, 3000 - 1200 - 800 = 800.
        assertEquals(3000 - 1200 - HEIGHT, remaining(listView(20), 1200, 3000));

        // RecyclerView with a LinearLayoutManager must give the same three results as ListView.
        assertEquals(100, remaining(recyclerView(6), 0, INFINITE));
        assertEquals(INFINITE, remaining(recyclerView(20), 0, INFINITE));
        assertEquals(3000 - 1200 - HEIGHT, remaining(recyclerView(20), 1200, 3000));
    }

    /** A support ScrollingView of the test's own: range 5000, offset 1000, extent 800. */
    private static final class Scroller extends View implements ScrollingView {
        Scroller(Context context) {
            super(context);
        }

        @Override
        public int computeVerticalScrollRange() {
            return 5000;
        }

        @Override
        public int computeVerticalScrollOffset() {
            return 1000;
        }

        @Override
        public int computeVerticalScrollExtent() {
            return 800;
        }

        @Override
        public int computeHorizontalScrollRange() {
            return 0;
        }

        @Override
        public int computeHorizontalScrollOffset() {
            return 0;
        }

        @Override
        public int computeHorizontalScrollExtent() {
            return 0;
        }
    }

    @Test
    public void scrollingViewUsesRangeOffsetAndExtentCappedByTheBound() {
        View scroller = new Scroller(context);
        // The scroll position passed in is 0, yet the result uses the view's own offset of 1000:
        // 5000 - 1000 - 800 = 3200.
        assertEquals(5000 - 1000 - 800, remaining(scroller, 0, INFINITE));
        // The cap of 3000 replaces the range of 5000: 3000 - 1000 - 800 = 1200.
        assertEquals(3000 - 1000 - 800, remaining(scroller, 0, 3000));
    }

    @Test
    public void plainViewIsUnsupported() {
        // A view of none of the supported kinds fails in the constructor, not on first use.
        assertThrows(IllegalArgumentException.class, () -> new ScrollTargetHelper(new View(context), 0));
    }
}
