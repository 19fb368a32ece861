/*
 * Stand-in for the Android support library's RecyclerView, which no registry here serves: a
 * ViewGroup holding a LayoutManager, which it tells when it is attached to and detached from a
 * window. It lays out no children.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
	private final Recycler recycler = new Recycler();
	private LayoutManager layoutManager;

	public RecyclerView(final Context context) {
		super(context);
	}

	public void setLayoutManager(final LayoutManager layoutManager) {
		// A manager set while attached gets no attach call here. The library sends one.
		this.layoutManager = layoutManager;
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (layoutManager != null) layoutManager.onAttachedToWindow(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (layoutManager != null) layoutManager.onDetachedFromWindow(this, recycler);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
	}

	public abstract static class LayoutManager {
		public void onAttachedToWindow(final RecyclerView view) {
		}

		public void onDetachedFromWindow(final RecyclerView view, final Recycler recycler) {
		}
	}

	public static final class Recycler {
	}
}
