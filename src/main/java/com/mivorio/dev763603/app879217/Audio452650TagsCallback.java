/*
 * Receives TrackInfo for one AudioItem and fills the Audio452650 track-info fields: title and
 * description come from the item, and artist, album and year from the TrackInfo, or empty strings
 * when it is null. It then clears the running task and the pending item and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev763603.app879217;

final class Audio452650TagsCallback
  implements TrackInfoCallback
{
  final Audio452650 audio;
  final AudioItem item;

  Audio452650TagsCallback(Audio452650 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingTrackInfoItem = null;
    this.audio.showDialog(2);
  }
}
