package com.ralnetra;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
  final AudioplayerActivity outer;
  
  AudioplayerActivity$19(AudioplayerActivity outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Runs instead of showing the info dialog; duration 1 gives a long toast.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
