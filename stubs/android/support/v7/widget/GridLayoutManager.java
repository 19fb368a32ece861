/*
 * Stand-in for the Android support library's GridLayoutManager, which no registry here serves: it
 * keeps the span count, set through setSpanCount from the constructor on.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
	private int spanCount;

	public GridLayoutManager(final Context context, final int spanCount) {
		setSpanCount(spanCount);
	}

	public void setSpanCount(final int spanCount) {
		// Takes any count, unlike the library, which throws on counts below one.
		this.spanCount = spanCount;
	}

	public int getSpanCount() {
		return spanCount;
	}
}
