package com.ralnetra;

final class AudioplayerActivity$16 implements LookupListener.LookupCallback {
  final AudioplayerActivity outer;
  
  final AudioItem audioItem;
  
  AudioplayerActivity$16(AudioplayerActivity outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResult(TrackResult trackResult) {
    AudioplayerActivity.access$3300(this.outer, this.audioItem, trackResult);
  }
  
  @Override
  public final void onError(String message, int errorCode) {
    // Only error codes -3 and -1 store the message for later display; any other code leaves
    // lookupErrorMessage as it was.
    if (errorCode == -3 || errorCode == -1)
      this.outer.lookupErrorMessage = message; 
  }
}
