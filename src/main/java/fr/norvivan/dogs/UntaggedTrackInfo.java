/*
 * A Runnable over one Audio47619 screen and one AudioItem; it runs the same steps that
 * TrackTagsCallback runs for a null tag result.
 */
package fr.norvivan.dogs;

/**
 * Shows the track info dialog with only the item's title and description, every tag field left
 * blank.
 */
final class UntaggedTrackInfo implements Runnable
{
    final Audio47619 audio;
    final AudioItem item;

    UntaggedTrackInfo(Audio47619 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // The progress dialog is removed before the fields are reset and the track info dialog
        // opens.
        this.audio.removeDialog(Audio47619.GETTING_TRACK_INFO_DIALOG_ID);
        this.audio.hideTrackInfo();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.populateTrackInfoPreview();
        this.audio.showDialog(Audio47619.TRACK_INFO_DIALOG_ID);
    }
}
