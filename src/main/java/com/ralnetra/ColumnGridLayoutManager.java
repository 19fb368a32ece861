/*
 * Grid layout manager that, in adaptive layouts, raises the span count its caller sets so each
 * column's width stays near the screen width divided by that count. The caller's count is kept in
 * columnCount and recomputed when the manager is attached to a RecyclerView; if the view has no
 * width yet, a one-shot global-layout listener repeats the computation after layout.
 */
package com.ralnetra;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int columnCount;
  
  /**
   * Weak so the manager does not keep a detached view alive; cleared in onDetachedFromWindow,
   * after which computeSpanCount returns its argument unchanged.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  
  public ColumnGridLayoutManager(Context context, int spanCount) { super(context, spanCount); }
  
  protected final int computeSpanCount(int spanCount) {
    RecyclerView recyclerView = this.recyclerViewRef.get();
    if (recyclerView == null)
      return spanCount; 
    if (recyclerView.getWidth() == 0) {
      ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
      viewTreeObserver.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
      return spanCount;
    } 
    Context context = recyclerView.getContext();
    if (DisplayHelper.isAdaptiveLayout(context)) {
      int width = recyclerView.getWidth();
      // Example: a screen width of 1080 with base 2 gives a target of 540; for a view 1600 wide, 2
      // columns give 800 (diff 260), 3 give 533 (diff 7) and 4 give 400 (diff 140), which is worse
      // than the previous diff, so 3 is returned.
      int targetColumnWidth = DisplayHelper.getScreenWidth(context) / spanCount;
      int bestDiff = Integer.MAX_VALUE;
      int best = spanCount;
      int previousDiff = Integer.MAX_VALUE;
      // Try up to nine larger column counts, stopping once the column width moves away from the target.
      for (int i = 0; i < 9; i++) {
        int candidate = spanCount + i;
        int diff = Math.abs(width / candidate - targetColumnWidth);
        if (diff < bestDiff) {
          best = candidate;
          bestDiff = diff;
        } else if (diff > previousDiff) {
          return best;
        } 
        previousDiff = diff;
      } 
      return best;
    } 
    return spanCount;
  }
  
  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    super.setSpanCount(computeSpanCount(this.columnCount));
  }
  
  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }
  
  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // The count set here is the base computeSpanCount adapts; the adapted count is applied through
    // super.setSpanCount, so it never becomes the base.
    this.columnCount = spanCount;
  }
  
  protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;
    
    public SpanUpdateListener(RecyclerView recyclerView) { this.recyclerView = recyclerView; }
    
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // Removed first so the listener runs only once; the older removeGlobalOnLayoutListener is
        // used below Jelly Bean, where the newer method does not exist.
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      } 
      // Goes through the superclass so the adapted count is not stored as columnCount.
      ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
    }
  }
}
