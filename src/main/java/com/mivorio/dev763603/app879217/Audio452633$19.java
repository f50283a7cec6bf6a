package com.mivorio.dev763603.app879217;

import android.widget.Toast;

final class Audio452633$19 implements Runnable
{
	final Audio452633 audio;
	Audio452633$19(final Audio452633 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast, so the progress dialog does not stay on screen
		// after the failure.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
