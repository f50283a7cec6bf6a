package com.mivorio.dev763603.app879217;

import android.content.Context;

/** The podcast player settings the screens read on each start. */
public final class PodcastPreferences {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private PodcastPreferences() {
    }

    /** The app has no setting for the player mode: tracks are always streamed. */
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
