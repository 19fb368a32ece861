/*
 * Reads artist, album and year from a local audio file on a background thread and hands the
 * outcome to the main thread. An item whose path is a URL gets an empty result without its file
 * being touched. Whenever doInBackground returns null it has first set errorCode and errorMessage,
 * which onPostExecute passes to onError.
 */
package com.ralnetra;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Looks an item's tags up off the main thread and reports to its callback on the main thread.
 * A local file that doesn't exist gives error -1, one that can't be opened gives -3.
 */
public class LookupListener extends AsyncTask<Void, Void, TrackResult> {
  private final Context context;
  
  private final AudioItem item;
  
  private final LookupCallback callback;
  
  private String errorMessage;
  
  private int errorCode;
  
  public LookupListener(Context context, AudioItem item, LookupCallback callback) {
    // Only the application context is kept, so a running task holds no reference to the context
    // passed in.
    this.context = context.getApplicationContext();
    this.item = item;
    this.callback = callback;
  }
  
  static boolean isUrl(String path) { return path != null && path.contains("://"); }
  
  @Override
  protected TrackResult doInBackground(Void... params) {
    if (isUrl(this.item.path))
      return new TrackResult(null); 
    if (!new File(this.item.path).exists()) {
      this.errorCode = -1;
      this.errorMessage = this.context.getString(R.string.file_not_found, this.item.path);
      return null;
    } 
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(this.item.path);
      return new TrackResult(new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
    } catch (RuntimeException runtimeException) {
      // setDataSource or extractMetadata failing with a RuntimeException is reported as
      // unreadable.
      this.errorCode = -3;
      this.errorMessage = this.context.getString(R.string.file_unreadable, this.item.path);
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException iOException) {
        iOException.printStackTrace();
      } 
    } 
  }
  
  @Override
  protected void onPostExecute(TrackResult result) {
    if (result != null) {
      this.callback.onResult(result);
    } else {
      this.callback.onError(this.errorMessage, this.errorCode);
    } 
  }
  
  public interface LookupCallback {
    void onResult(TrackResult trackResult);
    
    void onError(String message, int errorCode);
  }
}
