package com.ralnetra;

final class AudioplayerActivity$17 implements TrackInfoCallback {
  final AudioplayerActivity outer;
  
  final AudioItem audioItem;
  
  AudioplayerActivity$17(AudioplayerActivity outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 opens, so both are never shown together.
    this.outer.removeDialog(3);
    AudioplayerActivity.access$5300(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    if (trackInfo != null) {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    } 
    this.outer.infoComment = "";
    this.outer.infoPath = this.audioItem.path;
    AudioplayerActivity.access$5100(this.outer);
    // The flag is set before showDialog(2) so the dialog sees the fields already filled.
    this.outer.trackInfoShown = true;
    AudioplayerActivity.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
