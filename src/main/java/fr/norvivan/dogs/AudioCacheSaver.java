package fr.norvivan.dogs;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO issue 7.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	}
}
