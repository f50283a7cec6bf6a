package com.mivorio.dev763603.app879217;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio452648 audio;

    TrackInfoErrorRunnable(Audio452648 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on screen
        // behind the message.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
