/*
 * Starts PawServerService after boot when auto-start is enabled and the configured home directory
 * exists, waiting for storage to appear first. onReceive reads the home path and the AutoStart
 * flag from the "PawServer" shared preferences. On every broadcast it injects the preferences from
 * etc/preferences under that home, and it calls startService only for the boot action.
 * startService polls for the home directory, then marks the service as started on boot before
 * starting it.
 */
package de.fentelix.android.pawserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.fentelix.android.pawserver.util.ServerConfigUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PawServerReceiver extends BroadcastReceiver
{
	private static final String TAG     = "PawServerReceiver";
	private static final String ACTION  = "android.intent.action.BOOT_COMPLETED";
	/**
	 * Six checks with a 10-second sleep after each failed one give a wait of up to about 60
	 * seconds, including a sleep after the last failed check.
	 */
	private final int SDCARD_RETRY_COUNT= 6;
	private final int SDCARD_WAIT_SEC   = 10;
	private boolean sdcardOk= false;
	private String pawHome  = null;
	private Context context;

	private BroadcastReceiver wifiReceiver;

	private void startService()
	{
		// Wait for mounted SD card (every SDCARD_WAIT_SEC seconds for the maximum of SDCARD_RETRY_COUNT)
		for(int i=0; i< SDCARD_RETRY_COUNT; i++)
		{
			File file= new File(pawHome);
			if(file.exists())
			{
				sdcardOk= true;
				break;
			}
			try
			{
				Thread.sleep(1000 * SDCARD_WAIT_SEC);
			}
			catch (InterruptedException e)
			{
				// Ignore exception ... something gave us a wake up call
			}
		}
		if(sdcardOk)
		{
			Log.i(TAG, "PawServerReceiver started");
			// Set before starting the service, so the service can tell it was launched by this
			// boot path.
			PawServerService.startedOnBoot= true;
			context.startService(new Intent(context, PawServerService.class));
		} else
		{
			Log.w(TAG, "SD card not ready ... service not started!");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		SharedPreferences sharedPreferences= context.getSharedPreferences("PawServer",Context.MODE_PRIVATE);

		pawHome= sharedPreferences.getString("PawHome",null);
		
		// Load/Inject runtime preferences (from user file)
		
		File preferencesFile = new File(pawHome,"etc/preferences");

		// A missing or non-regular file is skipped, and injection errors are only logged, so the
		// boot start below still goes ahead.
		if(preferencesFile.isFile() && preferencesFile.exists())
		{
			try
			{
				ServerConfigUtil.injectPreferences(context,preferencesFile);
			}
			catch (java.io.FileNotFoundException e)
			{
				Log.e(TAG,"Preference file does not exist!");
			}
			catch (java.io.IOException e)
			{
				Log.e(TAG,"Preference file I/O error!");
			}
		}
		
		// Start service
		
		if(intent.getAction().equals(ACTION) && pawHome!=null && (new File(pawHome)).isDirectory()
			&& sharedPreferences.getBoolean("AutoStart", false))
		{ // Start service on boot completed
			startService();
		}
	}

}
