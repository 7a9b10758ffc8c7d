/*
 * A listener bound to one Audio47619 screen and one AudioItem. Loaded listener stats are shown as
 * that item's track info, and an error with code -1 or -3 keeps the returned html in the screen's
 * lastBadHtml field.
 */
package fr.norvivan.dogs;

final class StreamStatsCallback implements UrlMetadataTask.Listener
{
    final Audio47619 audio;
    final AudioItem item;

    StreamStatsCallback(Audio47619 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int messageResId)
    {
        switch (messageResId)
        {
            case 0:
            default:
                break;

            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats)
    {
        this.audio.showTrackInfo(item, stats);
    }
}
