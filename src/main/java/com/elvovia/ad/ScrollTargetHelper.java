/*
 * Measures how far a scrollable view can still scroll before its bottom edge, using a
 * ScrollDistance strategy chosen at construction to fit the view's type. Framework types are
 * matched with instanceof; support-library RecyclerView, NestedScrollView and ScrollingView are
 * matched by class name through reflection, so they are recognised only when those classes can be
 * loaded. Reflective lookups are cached in static fields once they succeed. Strategies take the
 * caller's extent as an upper bound on the content height, and four of the five report
 * INFINITE_DISTANCE when the distance cannot be worked out.
 */
package com.elvovia.ad;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.lang.reflect.Method;

final class ScrollTargetHelper {
    /** Full name of FiveAdBounce class */
    private static final String TAG = FiveAdBounce.class.getName();

    /**
     * Set on the first successful lookup and reused after; a failed lookup leaves the field null,
     * so the class search runs again on every later check.
     */
    private static SupportViewReflect.RecyclerViewReflect recyclerViewReflect = null;
    private static SupportViewReflect.ScrollingViewReflect scrollingViewReflect = null;
    private static SupportViewReflect.NestedScrollViewReflect nestedScrollViewReflect = null;

    ScrollDistance distance;
    int edge;

    /**
     * Constructor.
     *
     * @param view  The {@link android.view.View} of the scroll target.
     * @param edge  The scroll edge.
     */
    ScrollTargetHelper(View view, int edge) {
        this.edge = edge;
        // A view matching several checks takes the first branch, so the order decides the
        // strategy: ScrollView and NestedScrollView both measure their single child, while other
        // ScrollingView types go through reflection.
        if (view instanceof WebView) {
            this.distance = new WebViewDistance((WebView) view);
        } else if (view instanceof ScrollView) {
            this.distance = new ViewGroupDistance((ViewGroup) view);
        } else if (view instanceof AbsListView) {
            this.distance = new AbsListViewDistance((AbsListView) view);
        } else if (isRecyclerView(view)) {
            this.distance = new RecyclerViewDistance(view);
        } else if (isNestedScrollView(view)) {
            this.distance = new ViewGroupDistance((ViewGroup) view);
        } else if (isScrollingView(view)) {
            this.distance = new ScrollingViewDistance(view);
        } else {
            // Views of any other type are rejected here, so distance is never null after
            // construction.
            throw new IllegalArgumentException("Unsupported target View.");
        }
    }

    /**
     * Each holder's constructor looks up its class and methods by name and throws if any is
     * missing; the is... checks turn that into false.
     */
    private static final class SupportViewReflect {
        private SupportViewReflect() {}

        static final class RecyclerViewReflect {
            final Class<?> viewClass;
            final Method getChildAtMethod;
            final Method getChildCountMethod;
            final Method getAdapterMethod;
            final Method getHeightMethod;
            final Method getChildPositionMethod;
            final RecyclerAdapterReflect adapterReflect;
            /**
             * All six lookups must succeed, getChildPosition included; one missing method fails
             * the whole holder and the view is not treated as a RecyclerView.
             */
            RecyclerViewReflect(RecyclerAdapterReflect reflect) throws ClassNotFoundException, NoSuchMethodException {
                this.viewClass = Class.forName("android.support.v7.widget.RecyclerView");
                this.getChildAtMethod = viewClass.getMethod("getChildAt", int.class);
                this.getChildCountMethod = viewClass.getMethod("getChildCount");
                this.getAdapterMethod = viewClass.getMethod("getAdapter");
                this.getHeightMethod = viewClass.getMethod("getHeight");
                this.getChildPositionMethod = viewClass.getMethod("getChildPosition", View.class);
                this.adapterReflect = reflect;
            }
            static final class RecyclerAdapterReflect {
                final Class<?> viewClass;
                final Method getItemCountMethod;
                RecyclerAdapterReflect() throws ClassNotFoundException, NoSuchMethodException {
                    // Adapter is a nested class, hence the binary name with $.
                    this.viewClass = Class.forName("android.support.v7.widget.RecyclerView$Adapter");
                    this.getItemCountMethod = viewClass.getMethod("getItemCount");
                }
            }
        }

        static final class ScrollingViewReflect {
            final Class<?> viewClass;
            final Method extentMethod;
            final Method offsetMethod;
            final Method rangeMethod;
            ScrollingViewReflect() throws ClassNotFoundException, NoSuchMethodException {
                this.viewClass = Class.forName("android.support.v4.view.ScrollingView");
                this.extentMethod = viewClass.getMethod("computeVerticalScrollExtent");
                this.offsetMethod = viewClass.getMethod("computeVerticalScrollOffset");
                this.rangeMethod = viewClass.getMethod("computeVerticalScrollRange");
            }
        }

        static final class NestedScrollViewReflect {
            final Class<?> viewClass;
            NestedScrollViewReflect() throws ClassNotFoundException, NoSuchMethodException {
                this.viewClass = Class.forName("android.support.v4.widget.NestedScrollView");
            }
        }
    }

    private static boolean isRecyclerView(View view) {
        if (recyclerViewReflect == null) {
            try {
                // The adapter holder is built first, so a missing Adapter class fails the
                // RecyclerView lookup as well.
                recyclerViewReflect =
                        new SupportViewReflect.RecyclerViewReflect(
                                new SupportViewReflect.RecyclerViewReflect.RecyclerAdapterReflect());
            } catch (Throwable e) {
                // Any Throwable, a missing class included, counts as not a RecyclerView.
                return false;
            }
        }
        if (recyclerViewReflect.viewClass != null) {
            // isAssignableFrom also matches subclasses, so a custom RecyclerView subclass selects
            // the same strategy.
            return recyclerViewReflect.viewClass.isAssignableFrom(view.getClass());
        }
        return false;
    }

    private static boolean isScrollingView(View view) {
        if (scrollingViewReflect == null) {
            try {
                scrollingViewReflect = new SupportViewReflect.ScrollingViewReflect();
            } catch (Throwable e) {
                return false;
            }
        }
        if (scrollingViewReflect.viewClass != null) {
            return scrollingViewReflect.viewClass.isAssignableFrom(view.getClass());
        }
        return false;
    }

    private static boolean isNestedScrollView(View view) {
        if (nestedScrollViewReflect == null) {
            try {
                nestedScrollViewReflect = new SupportViewReflect.NestedScrollViewReflect();
            } catch (Throwable e) {
                return false;
            }
        }
        if (nestedScrollViewReflect.viewClass != null) {
            return nestedScrollViewReflect.viewClass.isAssignableFrom(view.getClass());
        }
        return false;
    }

    interface ScrollDistance {
        /**
         * Equals 214748364; RecyclerViewDistance and AbsListViewDistance read an extent at or
         * above it as no bound, and it is also the value returned when a distance is unknown.
         */
        int INFINITE_DISTANCE = Integer.MAX_VALUE / 10;

        /**
         * Get the remaining distance to the scroll edge.
         *
         * @param scrollY The scroll Y position of the scroll target.
         * @param extent  Upper bound of the content height.
         * @return The remaining distance, or {@link #INFINITE_DISTANCE}
         *         if it cannot be determined.
         */
        int computeRemaining(int scrollY, int extent);
    }

    private static final class ScrollingViewDistance implements ScrollDistance {
        View view;
        ScrollingViewDistance(View view) {
            this.view = view;
        }
        /**
         * Uses the view's own vertical scroll metrics and ignores scrollY: min(extent, range)
         * minus offset minus the view's extent, so range 2000, offset 500, view extent 800 and an
         * unbounded extent give 700.
         */
        @Override
        public int computeRemaining(int scrollY, int extent) {
            int scrollExtent;
            int scrollOffset;
            int scrollRange;
            try {
                scrollExtent = (Integer) scrollingViewReflect.extentMethod.invoke(view);
                scrollOffset = (Integer) scrollingViewReflect.offsetMethod.invoke(view);
                scrollRange = (Integer) scrollingViewReflect.rangeMethod.invoke(view);
                // The caller's extent caps the range; with extent 1500 in the example above, the
                // result becomes 200.
                scrollRange = Math.min(extent, scrollRange);
            } catch (Throwable t) {
                // Any failure of the reflective calls or their casts reports the distance as
                // unknown.
                return ScrollDistance.INFINITE_DISTANCE;
            }
            return scrollRange - scrollOffset - scrollExtent;
        }
    };

    private static final class RecyclerViewDistance implements ScrollDistance {
        View view;
        RecyclerViewDistance(View view) {
            this.view = view;
        }
        @Override
        public int computeRemaining(int scrollY, int extent) {
            int remaining = ScrollDistance.INFINITE_DISTANCE;
            try {
                int count = (Integer) recyclerViewReflect.getChildCountMethod.invoke(view);
                // With no children, count - 1 is -1, for which getChildAt returns null, so an
                // empty list reports INFINITE_DISTANCE.
                View lastChild = (View) recyclerViewReflect.getChildAtMethod.invoke(view, count - 1);
                Object adapter = recyclerViewReflect.getAdapterMethod.invoke(view);

                if (lastChild != null && adapter != null) {
                    // A bounded extent is taken as the full content height: extent - scrollY -
                    // view height, so 3000, 1200 and 800 give 1000.
                    if (extent < ScrollDistance.INFINITE_DISTANCE) {
                        remaining = extent - scrollY
                                - (Integer) recyclerViewReflect.getHeightMethod.invoke(view);
                    } else {
                        // Unbounded: the distance is known only when the last visible child is the
                        // adapter's last item, and it is how far that child's bottom lies below
                        // the view's bottom; view height 800, child top 700 and child height 150
                        // give hiddenTop 100 and 50 remaining.
                        int hiddenTop = (Integer) recyclerViewReflect.getHeightMethod.invoke(view) - lastChild.getTop();
                        int bottomMargin = lastChild.getHeight() - hiddenTop;
                        int lastPostion = (Integer) recyclerViewReflect.getChildPositionMethod.invoke(view, lastChild);
                        int lastCount = (Integer) recyclerViewReflect.adapterReflect.getItemCountMethod.invoke(adapter) - 1;
                        // More items after the last visible one means the end is out of sight and
                        // cannot be measured.
                        if (lastPostion < lastCount) {
                            remaining = ScrollDistance.INFINITE_DISTANCE;
                        } else {
                            remaining = bottomMargin;
                        }
                    }

                }
            } catch (Throwable t) {
                remaining = ScrollDistance.INFINITE_DISTANCE;
            }
            return remaining;
        }
    };

    private static final class AbsListViewDistance implements ScrollDistance {
        AbsListView listView;
        AbsListViewDistance(AbsListView listView) {
            this.listView = listView;
        }
        @Override
        public int computeRemaining(int scrollY, int extent) {
            // Same two modes as RecyclerViewDistance with direct calls; getPositionForView gives
            // the adapter position of the last visible child.
            int remaining = ScrollDistance.INFINITE_DISTANCE;
            View lastChild = listView.getChildAt(listView.getChildCount() - 1);
            ListAdapter adapter = listView.getAdapter();

            if (lastChild != null && adapter != null) {
                if (extent < ScrollDistance.INFINITE_DISTANCE) {
                    remaining = extent - scrollY - listView.getHeight();
                } else {
                    int hiddenTop = listView.getHeight() - lastChild.getTop();
                    int bottomMargin = lastChild.getHeight() - hiddenTop;
                    int lastPostion = listView.getPositionForView(lastChild);
                    int lastCount = adapter.getCount() - 1;

                    if (lastPostion < lastCount) {
                        remaining = ScrollDistance.INFINITE_DISTANCE;
                    } else {
                        remaining = bottomMargin;
                    }
                }
            }
            return remaining;
        }
    };

    private static final class WebViewDistance implements ScrollDistance {
        WebView webView;
        WebViewDistance(WebView webView) {
            this.webView = webView;
        }
        @SuppressWarnings("deprecation")
        @Override
        public int computeRemaining(int scrollY, int extent) {
            // Content height is scaled and truncated to whole pixels before capping extent:
            // content 1000 at scale 2.0 gives 2000, and with scrollY 900 and view height 800, 300
            // remains.
            float scale = ViewScale.getScale(webView);
            int contentHeight = (int) (webView.getContentHeight() * scale);
            extent = Math.min(extent, contentHeight);
            return extent - scrollY - webView.getHeight();
        }
    };

    private static final class ViewGroupDistance implements ScrollDistance {
        ViewGroup viewGroup;
        ViewGroupDistance(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
        }
        @Override
        public int computeRemaining(int scrollY, int extent) {
            // Only a single child can be measured, as ScrollView holds one; zero or several
            // children report the distance as unknown.
            if (viewGroup.getChildCount() != 1) {
                return ScrollDistance.INFINITE_DISTANCE;
            }
            View view = viewGroup.getChildAt(0);
            extent = Math.min(extent, view.getHeight());
            // A child 2400 high, scrollY 1000 and view height 800 leave 600; a child shorter than
            // the view gives a negative result.
            return extent - scrollY - viewGroup.getHeight();
        }
    };
}
