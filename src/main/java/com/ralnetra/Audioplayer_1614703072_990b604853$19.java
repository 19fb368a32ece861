package com.ralnetra;

import android.widget.Toast;

final class Audioplayer_1614703072_990b604853$19 implements Runnable {
	final Audioplayer_1614703072_990b604853 outer;

	Audioplayer_1614703072_990b604853$19(Audioplayer_1614703072_990b604853 audioplayer_1614703072_990b) {
		this.outer = audioplayer_1614703072_990b;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}

}
