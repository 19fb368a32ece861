/*
 * Receives the tags TrackResult.getTrackInfo holds, null for non-local items.
 */
package com.ralnetra;

public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
