package fr.norvivan.dogs;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class TrackInfoFailed implements Runnable
{
    final Audio47619 audio;

    TrackInfoFailed(Audio47619 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Runs on the main thread after a failed request; the dialog is removed, so it is built
        // anew next time.
        this.audio.removeDialog(Audio47619.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
