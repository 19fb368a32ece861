/*
 * Holds a playlist's fields and tracks, along with two helpers that fill one. PlaylistLoader
 * writes every field and track as one JSON object stamped with the save time. It reads that object
 * back into a new Playlist, which replaces its own only if no cancel came during the read; its
 * state field tells callers and other threads what it is doing. PlaylistExpander adds tracks from
 * parallel arrays and copies the other fields in at build time.
 */
package com.ralnetra;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, saved to and loaded from a JSON file in the app's files folder.
 */
public class Playlist {
  public final String id;
  
  public String name;
  
  public String basePath;
  
  public String description;
  
  public String creator;
  
  public String image;
  
  public String category;
  
  public final List<AudioItem> tracks = new ArrayList<AudioItem>();
  
  public Playlist(String id, String name) {
    this.id = id;
    this.name = name;
  }
  
  /**
   * Loads or saves one playlist file; the file holds the playlist and the time it was saved.
   */
  public static class PlaylistLoader {
    public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }
    
    /** Set from the main thread to cancel while the worker thread loads. */
    public volatile LoadState state = LoadState.PENDING;
    
    public long timestamp;
    
    private Playlist playlist;
    
    public PlaylistLoader() {}
    
    /**
     * save needs the playlist given here; the empty constructor suits load only.
     */
    public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }
    
    /**
     * Throws FileNotFoundException when no file of that name was saved, and IOException when it
     * can't be read. A cancel that comes while reading keeps the state CANCELLED.
     */
    public void load(Context context, String fileName) throws IOException {
      this.state = LoadState.LOADING;
      try {
        // openFileInput throws FileNotFoundException, an IOException, when the file is missing.
        // "id", "tracks" and "timestamp" are required, and a missing one becomes a JSONException
        // wrapped in an IOException.
        JSONObject json = new JSONObject(readAll(context.openFileInput(fileName)));
        // Optional fields fall back to null. save writes no key for a null field, because
        // org.json's put drops a key whose value is null, so a null survives the round trip.
        Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
        loaded.basePath = json.optString("basePath", null);
        loaded.description = json.optString("description", null);
        loaded.creator = json.optString("creator", null);
        loaded.image = json.optString("image", null);
        loaded.category = json.optString("category", null);
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
              track.optString("description", null), track.optString("trackType", null)));
        } 
        // A cancel during parsing keeps the old playlist and timestamp and returns without error,
        // with the state still CANCELLED.
        if (this.state == LoadState.CANCELLED)
          return; 
        this.playlist = loaded;
        this.timestamp = json.getLong("timestamp");
        this.state = LoadState.DONE;
      } catch (JSONException jSONException) {
        this.state = LoadState.FAILED;
        throw new IOException(jSONException);
      } catch (IOException iOException) {
        this.state = LoadState.FAILED;
        throw iOException;
      } 
    }
    
    public Playlist getPlaylist(Context context) { return this.playlist; }
    
    public void save(Context context, String fileName) throws IOException {
      this.state = LoadState.SAVING;
      try {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : this.playlist.tracks)
          tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
              .put("description", item.description).put("trackType", item.trackType)); 
        // The same time goes into the file and, only after the write succeeds, into timestamp.
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("timestamp", now).put("id", this.playlist.id)
            .put("name", this.playlist.name).put("basePath", this.playlist.basePath)
            .put("description", this.playlist.description).put("creator", this.playlist.creator)
            .put("image", this.playlist.image).put("category", this.playlist.category)
            .put("tracks", tracks);
        // MODE_PRIVATE replaces any earlier file of this name.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
          out.close();
        } 
        this.timestamp = now;
        this.state = LoadState.DONE;
      } catch (JSONException jSONException) {
        this.state = LoadState.FAILED;
        throw new IOException(jSONException);
      } catch (IOException iOException) {
        this.state = LoadState.FAILED;
        throw iOException;
      } 
    }
    
    public boolean isCancelled() { return this.state == LoadState.CANCELLED; }
    
    public boolean hasFailed() { return this.state == LoadState.FAILED; }
    
    public boolean isPending() { return this.state == LoadState.PENDING; }
    
    public boolean isLoading() { return this.state == LoadState.LOADING; }
    
    public boolean isSaving() { return this.state == LoadState.SAVING; }
    
    public boolean isRunning() { return isLoading() || isSaving(); }
    
    static String readAll(InputStream in) throws IOException {
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
          out.write(buffer, 0, count); 
        // Decoding only after everything is read keeps intact a multi-byte UTF-8 character that
        // spans two 8192-byte reads.
        return out.toString("UTF-8");
      } finally {
        in.close();
      } 
    }
  }
  
  /**
   * Builds a playlist from string arrays, one track per file under basePath.
   */
  public static class PlaylistExpander {
    private final Playlist playlist;
    
    public String basePath;
    
    public String description;
    
    public String creator;
    
    public String image;
    
    public String category;
    
    /** PENDING until expand starts, LOADING while it runs, DONE or CANCELLED after. */
    private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
    
    public PlaylistExpander(String id, String name) { this.playlist = new Playlist(id, name); }
    
    /**
     * titles, descriptions and trackTypes must be at least as long as files. Each path is basePath
     * followed directly by the file name, so "/music/" and "a.mp3" give "/music/a.mp3"; basePath
     * must therefore be set before this call.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      this.state = PlaylistLoader.LoadState.LOADING;
      // Checking for a cancel before each track stops the loop between tracks, and the tracks
      // added so far stay in the playlist.
      for (int i = 0; i < files.length && !isCancelled(); i++)
        this.playlist.tracks.add(new AudioItem(titles[i], this.basePath + files[i], descriptions[i], trackTypes[i])); 
      if (!isCancelled())
        this.state = PlaylistLoader.LoadState.DONE; 
      return this;
    }
    
    /**
     * Copies the fields as they stand into the same Playlist on each call, so a later build
     * overwrites them on the object returned earlier.
     */
    public Playlist build() {
      this.playlist.basePath = this.basePath;
      this.playlist.description = this.description;
      this.playlist.creator = this.creator;
      this.playlist.image = this.image;
      this.playlist.category = this.category;
      return this.playlist;
    }
    
    /**
     * May be called from another thread; expand then stops and never sets DONE.
     */
    public void cancel() { this.state = PlaylistLoader.LoadState.CANCELLED; }
    
    public boolean isCancelled() { return this.state == PlaylistLoader.LoadState.CANCELLED; }
    
    public boolean isRunning() { return this.state == PlaylistLoader.LoadState.LOADING; }
    
    public boolean isPending() { return this.state == PlaylistLoader.LoadState.PENDING; }
  }
}
