package com.mivorio.dev763603.app879217;

/** How the screens have the player play a track: streamed from its source. */
public enum PlayerMode {
    /**
     * The only value, so every track is streamed.
     */
    STREAM
}
