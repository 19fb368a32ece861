package com.ralnetra;

/**
 * One track of a playlist: a local file or a URL in path.
 */
public class AudioItem {
  public final String title;
  
  public final String path;
  
  /**
   * path may be a local file or a URL; the activities test it with LookupListener.isUrl.
   */
  public final String description;
  
  public final String trackType;
  
  public AudioItem(String title, String path, String description, String trackType) {
    this.title = title;
    this.path = path;
    this.description = description;
    this.trackType = trackType;
  }
}
