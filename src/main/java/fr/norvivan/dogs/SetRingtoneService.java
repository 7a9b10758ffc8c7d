package fr.norvivan.dogs;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO issue 5: copies a sound and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	}
}
