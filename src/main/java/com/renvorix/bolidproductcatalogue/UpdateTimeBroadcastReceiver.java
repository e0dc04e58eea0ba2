/*
 * Handles the app's broadcasts. The two notification actions mark a notification as read on a
 * background thread, and a follow action that carries a URI also opens that URI in a viewer. Any
 * other broadcast is dropped while the app is in the foreground. A boot broadcast reschedules the
 * update alarm. Any other broadcast starts UpdaterService for a background update, but only if
 * auto-update is allowed.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;

public class UpdateTimeBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Both actions mark the notification read, and only FOLLOW_NOTIFICATION goes on to open
		// anything.
		if("com.renvorix.bolidproductcatalogue.FOLLOW_NOTIFICATION".equals(intent.getAction())|| "com.renvorix.bolidproductcatalogue.REMOVE_NOTIFICATION".equals(intent.getAction()))
		{
			final long id=intent.getExtras().getLong("ID");

			// onReceive runs on the main thread, so the network call runs on its own low-priority
			// thread. Any exception is dropped and leaves the notification unread.
			Thread thread=new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try{
						File file=new File(Catalogueapp.getInstance().getFilesDir(), "Notifications.xml");

						UpdateNotifications.markNotificationRead(id, Catalogueapp.getDeviceUid(), "mc.catalogue.example", 4433, file);
					}catch(Exception e){
						return;
					}
				}
			});

			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

			// A REMOVE action, or a FOLLOW action without a URI, ends here once the read-marking
			// thread is started.
			if(intent.getData()==null)
				return;

			if("com.renvorix.bolidproductcatalogue.FOLLOW_NOTIFICATION".equals(intent.getAction()))
			{
				// An activity started from the application context, not from an activity, needs
				// FLAG_ACTIVITY_NEW_TASK.
				context=Catalogueapp.getInstance();
				intent=new Intent(Intent.ACTION_VIEW, intent.getData());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
		else
		{
			// This return also comes before the boot check, so a boot broadcast received while the
			// app is in the foreground does not reschedule the alarm.
			if(Catalogueapp.isForeground())
				return;

			if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			{
				Catalogueapp.scheduleUpdateAlarm();
				return;
			}

			String strUpdateNetDefaultValue=context.getResources().getString(R.string.pref_summary_update_networks);
			String strUpdateNetKey="Auto_Network";
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
			prefs.getString(strUpdateNetKey, strUpdateNetDefaultValue);

			UpdateChecker.getNetworkType(context);

			if(UpdateChecker.isAutoUpdateAllowed(context)==false)
				return;

			Bundle bundle;
			Intent svcIntent=new Intent(context, UpdaterService.class);

			bundle=new Bundle();
			bundle.putBoolean("BackgroundUpdate", true);
			// CheckUpdate defaults to true. Update_NeedAsk is the inverse of AllowAutoUpdate, and
			// UpdaterService passes it to startUpdate as checkOnly, so with auto-update turned off
			// the user is asked before downloading.
			bundle.putBoolean("NeedUpdate", PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CheckUpdate", true));
			bundle.putBoolean("Update_NeedAsk", PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AllowAutoUpdate", true)==false);

			svcIntent.putExtras(bundle);

			// From Android O on, a background start must use startForegroundService, and
			// UpdaterService.onCreate then calls startForeground.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
				context.startForegroundService(svcIntent);
			else
				context.startService(svcIntent);
		}
	}
}
