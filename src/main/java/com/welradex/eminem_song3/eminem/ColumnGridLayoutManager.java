/*
 * Adjusts a grid's column count so that columns stay close to the width they would have at
 * ScreenUtils' reference width, trying counts from the requested one upward. The count is
 * recomputed when the manager is attached to a RecyclerView, and if the view has no width yet, a
 * one-time global-layout listener recomputes it after layout. The requested count is kept apart
 * from the applied one, so every recomputation starts from the request.
 */
package com.welradex.eminem_song3.eminem;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * This is the count last passed to setSpanCount; adjusted counts go through
	 * super.setSpanCount, so they never overwrite it.
	 */
	protected int spanCount;

	/**
	 * A weak reference, so the manager does not keep a view alive; it is emptied on detach, which
	 * makes computeSpanCount return the preferred count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}


	/**
	 * Example: reference width 1080 and preferred 2 give a desired width of 540; with a view width
	 * of 1600, 2 columns give |800-540|=260, 3 give |533-540|=7, and 4 give 140, which is worse
	 * than 7, so 3 is returned. Counts from preferred to preferred+8 are tried, the result is
	 * never below preferred, and preferred must not be 0.
	 */
	protected final int computeSpanCount(int preferredSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) return preferredSpanCount;

		int recyclerViewWidth = recyclerView.getWidth();

		// The width is 0 before the first layout, so the real count is computed later by the
		// listener.
		if (recyclerViewWidth == 0) {
			ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));		
			return preferredSpanCount;
		}

		Context context = recyclerView.getContext();

		if (ScreenUtils.shouldAdjustColumns(context)) {
			final int desiredWidth = ScreenUtils.getReferenceWidth(context) / preferredSpanCount;
			int bestSpanCount = preferredSpanCount;
			int spanCountIncreaseLimit = 9;
			int spanCountIncrease = 0;
			int smallestDelta = Integer.MAX_VALUE;
			int delta;
			int previousDelta = smallestDelta;
			int spanCount;

			// Try growing span counts; stop as soon as the column width moves away from the desired width
			while (spanCountIncrease < spanCountIncreaseLimit) {
				spanCount = preferredSpanCount + spanCountIncrease;
				delta = Math.abs(recyclerViewWidth / spanCount - desiredWidth);

				if (delta < smallestDelta) {

					smallestDelta = delta;
					bestSpanCount = spanCount;

				} else if (delta > previousDelta) {
					
					return bestSpanCount;
				}

				previousDelta = delta;

				spanCountIncrease++;
			}

			return bestSpanCount;			
		}

		return preferredSpanCount;
	}


	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// Starts from the stored request, not from the count currently applied.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The removal method was renamed in Jelly Bean, so the older name is used only on
			// earlier versions; removing the listener first makes it run once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}

	};
}
