package com.ralnetra;

import android.content.Context;

/**
 * Screen facts for layouts that adapt to wide screens.
 */
public class DisplayHelper {
  /** A screen whose smallest width is 600dp or more gets the adaptive layout. */
  public static boolean isAdaptiveLayout(Context context) { return context.getResources().getConfiguration().smallestScreenWidthDp >= 600; }
  
  /** The display width in pixels. */
  public static int getScreenWidth(Context context) { return context.getResources().getDisplayMetrics().widthPixels; }
}
