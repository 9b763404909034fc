/*
 * A GridLayoutManager that can replace its column count with one fitted to the RecyclerView's
 * measured width whenever DisplayUtils.shouldAdaptColumns allows it. On attach it keeps a weak
 * reference to the view and recomputes the count at once. If the view has no width yet, it
 * registers a one-shot global layout listener that recomputes after layout. setSpanCount records
 * the base count, while adapted counts go only through super.setSpanCount.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The base count for computeSpanCount: the last value given to setSpanCount. The adapted
     * count is set through super.setSpanCount, so it never becomes the base.
     */
    protected int spanCount;
    /**
     * Set on attach and cleared on detach; while it holds null, computeSpanCount returns the base
     * count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
        public final void onGlobalLayout() {
            // The listener is removed before recomputing so it fires only once; the older removal
            // method is the only one available below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter so the adapted result does not overwrite the stored base
            // count.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the given count when there is no attached view, no width yet, or adaptation is off;
     * otherwise returns the column count whose width best matches the target column width.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A zero width means layout has not happened, so the real calculation is deferred to the
        // layout listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context ctx = recyclerView.getContext();
        if (DisplayUtils.shouldAdaptColumns(ctx)) {
            int measuredWidth = recyclerView.getWidth();
            // The target width of one column is the target grid width shared among the base count
            // of columns.
            int targetSpanWidth = DisplayUtils.getTargetGridWidth(ctx) / spanCount;
            int minimumAbsoluteDistance = Integer.MAX_VALUE;
            int candidateColumnCount = spanCount;
            int lastAbsoluteDistance = Integer.MAX_VALUE;
            // pick the column count whose column width comes closest to the target width
            for (int i = 0; i < 9; i++) {
                int numberOfSpans = spanCount + i;
                int spanWidth = measuredWidth / numberOfSpans;
                int absoluteDistance = Math.abs(spanWidth - targetSpanWidth);
                if (absoluteDistance < minimumAbsoluteDistance) {
                    minimumAbsoluteDistance = absoluteDistance;
                    candidateColumnCount = numberOfSpans;
                } else if (absoluteDistance > lastAbsoluteDistance) {
                    return candidateColumnCount;
                }
                lastAbsoluteDistance = absoluteDistance;
            }
            return candidateColumnCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Dropping the view here makes later computeSpanCount calls fall back to the base count.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override // android.support.v7.widget.GridLayoutManager
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
