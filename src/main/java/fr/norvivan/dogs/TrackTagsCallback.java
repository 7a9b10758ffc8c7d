/*
 * A listener holding one Audio47619 screen and the AudioItem whose tags were requested; every step
 * writes straight into the screen's fields and dialogs.
 */
package fr.norvivan.dogs;

/**
 * Fills the track info fields from the fetched tags and shows the track info dialog after closing
 * the progress dialog.
 */
final class TrackTagsCallback implements TrackTagsListener
{
    final Audio47619 audio;
    final AudioItem item;

    TrackTagsCallback(Audio47619 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags result)
    {
        this.audio.removeDialog(Audio47619.GETTING_TRACK_INFO_DIALOG_ID);
        this.audio.hideTrackInfo();
        this.audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, so nothing from an earlier track
        // remains.
        if (result != null)
        {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        // The title and the description always come from the item, not from the tags.
        this.audio.trackInfoDescription = item.description;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.populateTrackInfoPreview();
        this.audio.showDialog(Audio47619.TRACK_INFO_DIALOG_ID);
    }
}
