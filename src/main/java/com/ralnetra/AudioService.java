package com.ralnetra;

/**
 * The playback service's static hooks, the only part of it the playlist managers call: each keeps
 * the playlist handed to it.
 */
public class AudioService {
  /**
   * volatile, so a playlist stored on a worker thread is seen by other threads.
   */
  static volatile Playlist playlist;
  
  static void onPlaylistLoaded(Playlist loaded) { playlist = loaded; }
  
  static void onPlaylistExpanded(Playlist expanded) { playlist = expanded; }
}
