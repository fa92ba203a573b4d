package com.norlerex.ahmed;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Implementation of the `GridLayoutManager` that, when the screen is in
 * landscape, raises the requested number of columns (by up to eight) so that
 * the column width comes as close as possible to the portrait width divided
 * by the requested number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Cleared on detach so that the count falls back to the requested one while no view is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The last requested count. The adjusted count goes only to the superclass, so this stays the
     * base for each recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Calculates the number of columns whose width is closest to the target
     * column width
     * @return the number of columns
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        int spanCount = requestedSpanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (null != recyclerView) {
            // With zero width the requested count is returned for now; the listener recomputes
            // after layout.
            if (recyclerView.getWidth() == 0) {
                // We can't calculate anything until we know how wide the view is
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (ScreenUtils.isLandscape(context)) {
                    final int rvWidth = recyclerView.getWidth();
                    // The requested count must be positive. Example: portrait 1080 and 3 columns
                    // give a target of 360; a landscape width of 1920 gives 640, 480, 384 and 320
                    // for 3 to 6 columns, so 5 is chosen.
                    final int targetColumnWidth = ScreenUtils.getPortraitWidth(context) / requestedSpanCount;
                    int differenceFromLastIteration = Integer.MAX_VALUE;
                    int bestSpanCount = requestedSpanCount;
                    int bestIterationDifference = Integer.MAX_VALUE;
                    for (int iteration = 0; iteration < 9; iteration++) {
                        final int iterationSpanCount = requestedSpanCount + iteration;
                        final int iterationColumnWidth = rvWidth / iterationSpanCount;
                        final int iterationDifference = Math.abs(iterationColumnWidth - targetColumnWidth);
                        if (iterationDifference < bestIterationDifference) {
                            bestSpanCount = iterationSpanCount;
                            bestIterationDifference = iterationDifference;
                        } else if (iterationDifference > differenceFromLastIteration) {
                            return bestSpanCount;
                        }
                        differenceFromLastIteration = iterationDifference;
                    }
                    spanCount = bestSpanCount;
                }
            }
        }
        return spanCount;
    }

    /**
     * Recalculates the number of columns once attached to the recycler view
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Calls the superclass directly so the requested count in `spanCount` is not overwritten
        // by the adjusted one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Called when detached from the recycler view
     * @param recyclerView the recyclerview
     * @param recycler     the recycler of the recyclerview
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Remembers the number of columns that was set.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself so the recalculation runs after one layout pass only.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
