package com.ralnetra;

final class Audioplayer_1614703072_990b604853$16 implements LookupListener.LookupCallback {
	final Audioplayer_1614703072_990b604853 outer;
	final AudioItem item;

	Audioplayer_1614703072_990b604853$16(Audioplayer_1614703072_990b604853 audioplayer_1614703072_990b, AudioItem item) {
		this.outer = audioplayer_1614703072_990b;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audioplayer_1614703072_990b604853.access$3300(this.outer, this.item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 record the message for the player; any other code is dropped
		// silently.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lookupError = message;
		}
	}

}
