/*
 * Drives the row context menu of Audio47619 under Robolectric and checks where each choice leads.
 * As the tests use them, group 1 sets the ringtone, 2 the notification sound, 3 the alarm sound
 * and 4 shares. Each test shapes the device with ready, chooses an item, answers the dialogs and
 * system requests, and then reads the outcome. The outcome is the SetRingtoneService intent that
 * started drains from the started-service queue, the pendingPermissionRequest field, a toast, or
 * the action the receiver stores in broadcast. Media keeps the row the service inserts so that the
 * copied file can be checked.
 */
package fr.norvivan.dogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * A row's context menu, setting its sound through the permission flow and
 * SetRingtoneService, and sharing it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetAsSoundTest
{
	/** The media store's part: keeps the one inserted row. */
	public static class Media extends ContentProvider
	{
		/**
		 * Static so the test can read the row after the provider instance has handled the insert;
		 * a later insert replaces it.
		 */
		static ContentValues row;
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) { row = values; return ContentUris.withAppendedId(uri, 7); }
		/**
		 * Both getType and openFile read the stored row, so they only answer after an insert;
		 * openFile serves the file at the stored _data path.
		 */
		public String getType(Uri uri) { return row.getAsString("mime_type"); }
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri u, String s, String[] a) { return 0; }
	}
	
	/**
	 * JUnit makes a new instance for each test, so each test gets its own host and launched
	 * screen.
	 */
	private final AppHost host = new AppHost();
	
	private final Audio47619 screen = host.launch().get();
	
	/** The last action SetRingtoneService broadcast. */
	private final String[] broadcast = new String[1];
	
	{
		// Robolectric records the launch's bindService intents as started; they are not starts.
		started();
		// Both service outcomes are caught; the one-element array lets the anonymous receiver
		// record the last action for the test to read once queued work has run.
		IntentFilter filter = new IntentFilter("fr.norvivan.dogs.SetRingtoneService.RINGTONE_SET");
		filter.addAction("fr.norvivan.dogs.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				broadcast[0] = intent.getAction();
			}
		}, filter);
	}
	
	private ContextMenuBuilder menu(int row)
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// Until it is measured and laid out, the RecyclerView has no child rows and getChildAt
		// would return null; the fixed 1080x1920 box bounds how many rows it creates.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		// createContextMenu on the row view lets the screen fill this builder, as a long press
		// would.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getChildAt(row).createContextMenu(menu);
		return menu;
	}
	
	private void choose(int row, int group)
	{
		ContextMenuBuilder menu = menu(row);
		// Items are picked by group id, not position, because the ringtone item drops out without
		// telephony; every item in the group is passed on.
		for (int i = 0; i < menu.size(); ++i)
			if (menu.getItem(i).getGroupId() == group)
				screen.onContextItemSelected(menu.getItem(i));
	}
	
	private void ready(boolean canWrite, boolean storage, String state)
	{
		// Write-settings access is read through AppOpsManager, so the mode is set for this uid and
		// package; MODE_ERRORED makes it denied.
		shadowOf((AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
		android.os.Process.myUid(), screen.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		// Storage is only ever granted here, never revoked, so a later call with false keeps an
		// earlier grant.
		if (storage)
			shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(state);
	}
	
	/** The last SetRingtoneService intent started, or null. */
	private Intent started()
	{
		Intent found = null;
		// Drains the whole queue, so each call forgets every start it has seen; only the last
		// SetRingtoneService intent is kept.
		for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().endsWith("SetRingtoneService"))
				found = i;
		return found;
	}
	
	private void assertStarted(String title, int type)
	{
		Intent intent = started();
		// getIntExtra gives 0 when the type extra is missing, which no RingtoneManager type used
		// here equals.
		assertEquals(title, ((AudioItem)intent.getParcelableExtra("fr.norvivan.dogs.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(type, intent.getIntExtra("fr.norvivan.dogs.SetRingtoneService.RINGTONE_TYPE", 0));
	}
	
	private void assertNothingPending()
	{
		assertNull(started());
		// -1 means no set action waits for a permission answer; the field is read by reflection.
		assertEquals(-1, (int)ReflectionHelpers.getField(screen, "pendingPermissionRequest"));
	}
	
	/** Answers the screen's storage permission request the way the system does. */
	private void answer(int code, int result)
	{
		// Robolectric routes permission answers through dispatchActivityResult with this
		// who-string, and the names and results extras carry the one permission and its grant
		// result.
		shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
		new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
		.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}
	
	private void click(String text, int button)
	{
		// The message is checked first, so the click goes to the expected dialog; idle then runs
		// the work the button posts.
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(text, ((android.widget.TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		host.idle();
	}
	
	private static final String WHY_SETTINGS = "To set this sound, the app needs permission to change system settings.";
	
	/** Chooses notification sound on a row and accepts the explanation: the settings request. */
	private Intent askSettings(int row)
	{
		choose(row, 2);
		click(WHY_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		// The settings screen is started for a result; this takes that request off Robolectric's
		// queue and checks that it targets this app's package.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
		assertEquals("package:fr.norvivan.dogs", request.getDataString());
		return request;
	}
	
	@Test
	public void contextMenuHasTitleAndRingtoneOnlyWithTelephony()
	{
		// Row 1 is Growl, and with the default phone type all four items show, ringtone first and
		// share last.
		ContextMenuBuilder menu = menu(1);
		assertEquals("Growl", menu.getHeaderTitle());
		assertEquals(4, menu.size());
		assertEquals("Set as ringtone", menu.getItem(0).getTitle());
		assertEquals("Share", menu.getItem(3).getTitle());
		// PHONE_TYPE_NONE removes only the ringtone item, so three remain and notification sound
		// moves to the top.
		shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		menu = menu(1);
		assertEquals(3, menu.size());
		assertEquals("Set as notification sound", menu.getItem(0).getTitle());
	}
	
	@Test
	public void notificationSoundIsCopiedAddedAndMadeDefault() throws Exception
	{
		// Registers Media under the media authority so that the service's insert lands in it.
		Robolectric.setupContentProvider(Media.class, "media");
		ready(true, true, Environment.MEDIA_MOUNTED);
		choose(0, 2);
		// Runs the queued SetRingtoneService so the copy, the insert and the default change all
		// happen before the checks.
		host.runStartedServices();
		
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bark.ogg");
		assertArrayEquals(host.app.getAssets().open("bark.ogg").readAllBytes(), Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), Media.row.getAsString("_data"));
		assertEquals("Bark", Media.row.getAsString("title"));
		assertTrue(Media.row.getAsBoolean("is_notification"));
		assertFalse(Media.row.getAsBoolean("is_ringtone") || Media.row.getAsBoolean("is_alarm"));
		// Media answered the insert with id 7 on the external audio URI, so the default
		// notification URI ends in /7.
		assertEquals("content://media/external/audio/media/7",
		RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION).toString());
		assertEquals("fr.norvivan.dogs.SetRingtoneService.RINGTONE_SET", broadcast[0]);
	}
	
	@Test
	public void missingAssetBroadcastsError() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service is started by hand with only the storage state set; woof.ogg has no asset,
		// so the copy fails.
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra("fr.norvivan.dogs.SetRingtoneService.AUDIO_ITEM", new AudioItem("woof.ogg", "Woof", "", AudioItem.TrackType.AUDIO));
		intent.putExtra("fr.norvivan.dogs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		host.app.startService(intent);
		host.runStartedServices();
		assertEquals("fr.norvivan.dogs.SetRingtoneService.ERROR", broadcast[0]);
		// ALARM_ALERT stays unset, so a failed copy writes no default.
		assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
	}
	
	@Test
	public void withoutWriteSettingsTheExplanationAndSettingsRequestComeFirst()
	{
		ready(false, true, Environment.MEDIA_MOUNTED);
		choose(0, 2);
		// Refusing the explanation leaves nothing pending; accepting it and then cancelling the
		// settings screen while access is still denied also leaves nothing.
		click(WHY_SETTINGS, DialogInterface.BUTTON_NEGATIVE);
		assertNothingPending();
		shadowOf(screen).receiveResult(askSettings(0), Activity.RESULT_CANCELED, null);
		assertNothingPending();
		
		// Access is granted while the settings screen is open, so even a cancelled result starts
		// the service: granted access, not the result code, decides.
		Intent request = askSettings(1);
		ready(true, true, Environment.MEDIA_MOUNTED);
		shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertStarted("Growl", RingtoneManager.TYPE_NOTIFICATION);
		assertNothingPending();
	}
	
	@Test
	public void storagePermissionIsRequestedWithOrWithoutExplanation()
	{
		ready(true, false, Environment.MEDIA_MOUNTED);
		// With storage not granted and no rationale due, choosing alarm on Growl asks at once,
		// using the group id 3 as the request code.
		choose(1, 3);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		// A denial drops the pending action.
		answer(3, PackageManager.PERMISSION_DENIED);
		assertNothingPending();
		
		// With a rationale due, the storage explanation comes first and the request follows only
		// on the positive button, here with code 1 for the ringtone group.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], true);
		choose(2, 1);
		click("To set this sound, the app needs permission to save it to your storage.", DialogInterface.BUTTON_POSITIVE);
		request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		answer(1, PackageManager.PERMISSION_GRANTED);
		// Once granted, the ringtone action on Howl resumes and starts the service.
		assertStarted("Howl", RingtoneManager.TYPE_RINGTONE);
		assertNothingPending();
	}
	
	@Test
	public void withoutMountedStorageTheScreenToasts()
	{
		// With storage removed, the screen toasts and starts no service even though both
		// permissions are held.
		ready(true, true, Environment.MEDIA_REMOVED);
		choose(0, 3);
		assertEquals("Storage is not available, so the sound cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}
	
	@Test
	public void shareSendsTheTrackText()
	{
		// Share on Howl starts a plain-text send that names the track.
		choose(2, 4);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Howl", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
