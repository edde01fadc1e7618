package com.NorsaVel;

import android.widget.Toast;

final class Audio70883$19 implements Runnable {
    final Audio70883 audio;

    Audio70883$19(Audio70883 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
