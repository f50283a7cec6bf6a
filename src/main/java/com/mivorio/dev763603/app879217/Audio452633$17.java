package com.mivorio.dev763603.app879217;

final class Audio452633$17 implements TrackInfoCallback
{
	final AudioItem item;
	final Audio452633 audio;
	Audio452633$17(final Audio452633 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed before the share fields are filled.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.shareTitle = this.item.title;
		if (trackInfo != null)
		{
			this.audio.shareArtist = trackInfo.artist;
			this.audio.shareAlbum = trackInfo.album;
			this.audio.shareImageUrl = trackInfo.imageUrl;
		}
		else
		{
			// Blank strings are used instead of null when no track info is available, so the share
			// fields are never left unset.
			this.audio.shareArtist = "";
			this.audio.shareAlbum = "";
			this.audio.shareImageUrl = "";
		}
		this.audio.shareMessage = "";
		this.audio.shareLink = this.item.url;
		this.audio.trackInfoScrollY = 0;
		// The ready flag is set only after every share field is assigned, just before dialog 2 is
		// shown.
		this.audio.shareInfoReady = true;
		this.audio.pendingTrackInfoItem = null;
		this.audio.showDialog(2);
	}
}
