package com.ralnetra;

/**
 * What a lookup found: the track's tags, or null for an item that is not a local file.
 */
public class TrackResult {
  private final TrackInfo trackInfo;
  
  public TrackResult(TrackInfo trackInfo) { this.trackInfo = trackInfo; }
  
  /**
   * Calls back at once on the calling thread, passing null when there are no tags.
   */
  public void getTrackInfo(TrackInfoCallback callback) { callback.onTrackInfo(this.trackInfo); }
}
