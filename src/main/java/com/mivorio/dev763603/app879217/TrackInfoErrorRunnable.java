package com.mivorio.dev763603.app879217;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio452648 audio;

    TrackInfoErrorRunnable(Audio452648 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio452648.DIALOG_GETTING_TRACKINFO);
        // Dialog 3 is removed first so it does not stay on screen
        // behind the message.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
