package com.ralnetra;

final class AudioplayerActivity$18 implements Runnable {
  final AudioplayerActivity outer;
  
  final AudioItem audioItem;
  
  AudioplayerActivity$18(AudioplayerActivity outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    AudioplayerActivity.access$5300(this.outer);
    AudioplayerActivity.access$5500(this.outer);
    // Same as the callback with null track info: only the title and path come from the item and
    // every other field is cleared.
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.audioItem.path;
    AudioplayerActivity.access$5100(this.outer);
    this.outer.trackInfoShown = true;
    this.outer.showDialog(2);
  }
}
