/*
 * Runnable that fills the Audio452650 track-info fields from an AudioItem alone, with empty
 * artist, album, year and shoutcast, clears the pending task and item, then shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev763603.app879217;

final class Audio452650FieldsRunnable
  implements Runnable
{
  final Audio452650 audio;
  final AudioItem item;

  Audio452650FieldsRunnable(Audio452650 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.pendingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
