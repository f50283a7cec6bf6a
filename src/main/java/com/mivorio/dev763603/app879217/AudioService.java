package com.mivorio.dev763603.app879217;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player: a bound and started service that plays a Playlist through MediaPlayer.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
