/*
 * HtmlMetadataTask callback for one AudioItem: a resolved result goes with the item to
 * Audio452650.showTrackInfo, while a failure shows nothing and at most stores the returned text.
 */
package com.mivorio.dev763603.app879217;

final class Audio452650StatusCallback
  implements HtmlMetadataTask.ResolveCallback
{
  final Audio452650 audio;
  final AudioItem item;

  Audio452650StatusCallback(Audio452650 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onFailed(String text, int code)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml; every other failure is
    // ignored.
    switch (code) {
      default: 
        return;
      case HtmlMetadataTask.ERROR_HTTP_STATUS: 
      case HtmlMetadataTask.ERROR_NOT_A_STATUS_LINE: 
        this.audio.lastBadHtml = text;
      }
  }
  
  @Override
  public final void onResolved(LoadResult info)
  {
    this.audio.showTrackInfo(this.item, info);
  }
}
