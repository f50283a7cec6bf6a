package com.mivorio.dev763603.app879217;

final class Audio452633$16 implements HtmlMetadataTask.ResolveCallback
{
	final AudioItem item;
	final Audio452633 audio;
	Audio452633$16(final Audio452633 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(final LoadResult result)
	{
		// The load result is passed to the owning activity for the requested item.
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onFailed(final String error, final int errorType)
	{
		switch (errorType)
		{
			// Only error types -3 and -1 are recorded. Any other type is dropped without a trace.
			case -3:
			case -1:
				this.audio.trackLoadError = error;
				break;
			default:
				break;
		}
	}
}
