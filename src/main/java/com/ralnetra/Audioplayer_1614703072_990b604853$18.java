package com.ralnetra;

final class Audioplayer_1614703072_990b604853$18 implements Runnable {
	final Audioplayer_1614703072_990b604853 outer;
	final AudioItem item;

	Audioplayer_1614703072_990b604853$18(Audioplayer_1614703072_990b604853 audioplayer_1614703072_990b, AudioItem item) {
		this.outer = audioplayer_1614703072_990b;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that opens the info dialog with only the item's title and description and blank
		// metadata.
		this.outer.removeDialog(3);
		Audioplayer_1614703072_990b604853.access$5300(this.outer);
		Audioplayer_1614703072_990b604853.access$5500(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audioplayer_1614703072_990b604853.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
