package com.ralnetra;

final class Audioplayer_1614703072_990b604853$17 implements TrackInfoCallback {
	final Audioplayer_1614703072_990b604853 outer;
	final AudioItem item;

	Audioplayer_1614703072_990b604853$17(Audioplayer_1614703072_990b604853 audioplayer_1614703072_990b, AudioItem item) {
		this.outer = audioplayer_1614703072_990b;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens, so the two dialogs are never shown at once.
		this.outer.removeDialog(3);
		Audioplayer_1614703072_990b604853.access$5300(this.outer);
		this.outer.infoTitle = this.item.title;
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
		this.outer.infoDescription = this.item.description;
		Audioplayer_1614703072_990b604853.access$5100(this.outer);
		// The flag is set before showDialog(2) so the dialog is built with the fields filled in
		// above.
		this.outer.showingTrackInfo = true;
		Audioplayer_1614703072_990b604853.access$5500(this.outer);
		this.outer.showDialog(2);
	}

}
