package com.mivorio.dev763603.app879217;

final class Audio452633$18 implements Runnable
{
	final AudioItem item;
	final Audio452633 audio;
	Audio452633$18(final Audio452633 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This is the fallback used when track info cannot be fetched: the item's title and link
		// are shared and every other field is left blank.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.shareTitle = this.item.title;
		// The chained assignment sets the artist, album, image URL and message to the same empty
		// string.
		this.audio.shareArtist = this.audio.shareAlbum = this.audio.shareImageUrl = this.audio.shareMessage = "";
		this.audio.shareLink = this.item.url;
		this.audio.trackInfoScrollY = 0;
		this.audio.shareInfoReady = true;
		this.audio.showDialog(2);
	}
}
