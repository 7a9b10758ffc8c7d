package fr.norvivan.dogs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: launches the manifest's launcher activity,
 * hosts the services the screen binds, and runs the services that the app starts, one instance a
 * component, as the system does.
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	
	private int startId;
	
	/**
	 * A new process for each test: Robolectric keeps static state between tests, so the
	 * broadcast manager (with the receivers of earlier tests) and the cache registry start anew.
	 */
	AppHost()
	{
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
	}
	
	/**
	 * Robolectric records the screen's bind intents as started services too; they are not.
	 */
	private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
	
	/**
	 * The service of that class, created on first use; bound services get their binder
	 * registered with Robolectric so that bindService connects.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		if (controller == null)
		{
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
			Intent intent = new Intent(app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
			controller.get().onBind(intent));
		}
		return (T)controller.get();
	}
	
	/**
	 * Launches the screen as the launcher does (create, start, resume, visible), with the services
	 * it binds: the cache service by its class, the audio service by any other intent. The media
	 * player knows each sound the list names, as Android's does: an asset is known by where it
	 * starts in the app's package, its length is read from its Ogg stream (last granule / rate).
	 */
	ActivityController<Audio47619> launch()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String file : app.getResources().getStringArray(R.array.Audio47619_track_files))
		{
			if (file.contains("://"))
				continue;
			try (InputStream in = app.getAssets().open(file))
			{
				byte[] ogg = in.readAllBytes();
				String text = new String(ogg, StandardCharsets.ISO_8859_1);
				ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
				long ms = bytes.getLong(text.lastIndexOf("OggS") + 6) * 1000 / bytes.getInt(text.indexOf("\u0001vorbis") + 12);
				AssetFileDescriptor afd = app.getAssets().openFd(file);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength()), new ShadowMediaPlayer.MediaInfo((int)ms, 0));
				afd.close();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		SoundboardService audioService = service(SoundboardService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
		audioService.onBind(new Intent(app, SoundboardService.class)));
		service(AudioCacheService.class);
		bindIntents.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
		bindIntents.add(new Intent.FilterComparison(
		new Intent("fr.norvivan.dogs.soundboard.action.START", null, app, SoundboardService.class)));
		Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio47619> controller = Robolectric.buildActivity(Audio47619.class, launchIntent).setup();
		idle();
		return controller;
	}
	
	/**
	 * Delivers every intent the app started to its service, until none is left; an intent service
	 * handles its intents on its own worker thread, which this waits for.
	 */
	@SuppressWarnings("unchecked")
	int runStartedServices() throws ClassNotFoundException
	{
		int count = 0;
		idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app)
		.getNextStartedService())
		{
			if (bindIntents.contains(new Intent.FilterComparison(intent)))
				continue;
			Class<? extends Service> serviceClass =
			(Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			Service service = service(serviceClass);
			ServiceController<? extends Service> controller = services.get(serviceClass.getName());
			controller.withIntent(intent).startCommand(0, ++startId);
			if (service instanceof IntentService)
				shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			idle();
			++count;
		}
		return count;
	}
	
	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
