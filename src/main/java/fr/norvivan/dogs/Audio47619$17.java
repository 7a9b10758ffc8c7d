package fr.norvivan.dogs;

/**
 * Shows dialog 2 with only the item's title and description, every tag field left blank.
 */
final class Audio47619$17 implements Runnable
{
    final Audio47619 audio;
    final AudioItem item;

    Audio47619$17(Audio47619 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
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
        this.audio.showDialog(2);
    }
}
