/*
 * Runnable that removes dialog 3 from its Audio452650 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev763603.app879217;

import android.widget.Toast;

final class Audio452650ErrorRunnable
  implements Runnable
{
  final Audio452650 audio;

  Audio452650ErrorRunnable(Audio452650 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
