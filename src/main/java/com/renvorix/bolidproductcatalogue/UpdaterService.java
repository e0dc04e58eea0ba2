/*
 * Runs the catalogue self-update as a foreground service. onStartCommand for background runs, and
 * bound clients through LocalBinder, call startUpdate. startUpdate spawns a launcher thread that
 * starts one static UpdateThread and a notification-sync thread. UpdateThread checks for a newer
 * version and can show an ask notification, then wait on the service monitor until resume() or
 * cancel(). It then downloads, and progress comes back through the ProgressListener methods into a
 * progress notification. Outcomes reach the UpdateCallback held weakly in callbackRef, and are
 * posted to the main looper when that callback is a Context or a Fragment.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.http.HttpRequester;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpdaterService extends Service implements UpdateChecker.ProgressListener
{
	public UpdaterService()
	{
		super();
		bindCount=0;
		backgroundUpdate=false;
		needUpdate=false;
		totalBytes=0;
		downloadedBytes=0;
		statusText=null;
		cancelled=false;
		wakeLock=null;
		// Starts as an empty weak reference, so callbackRef.get() yields null instead of throwing
		// before any callback is set.
		callbackRef=new WeakReference<>(null);
		callback=null;
	}

	/**
	 * A partial wake lock keeps the CPU running during the update. The 600000 ms timeout (ten
	 * minutes) lets the lock expire even if releaseWakeLock is never reached. If acquiring fails,
	 * wakeLock stays null and releaseWakeLock does nothing.
	 */
	private void acquireWakeLock()
	{
		try{
			PowerManager pm=(PowerManager)Catalogueapp.getInstance().getSystemService(POWER_SERVICE);
			wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Catalogueapp.getInstance().getPackageName());
			wakeLock.acquire(600000);
		} catch (Throwable ignored) {
			wakeLock=null;
		}
	}

	private void releaseWakeLock()
	{
		// The timed lock may already have expired, hence the isHeld check. A failing release is
		// ignored, and the field is cleared in every case.
		if(wakeLock!=null&&wakeLock.isHeld())
		{
			try{
				wakeLock.release();
			}catch(RuntimeException e) {
			}
		}
		wakeLock=null;
	}

	private void showNotification()
	{
		Resources res=Catalogueapp.getInstance().getResources();

		String title=res.getString(R.string.update_bar_title);
		UpdateNotifications.showProgressNotification(this, title, statusText, WaitingActivity.class, null, totalBytes, downloadedBytes, false, null);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bind extras override the run flags, and NeedUpdate defaults to true here but to false in
		// onStartCommand.
		if(intent.getExtras()!=null)
		{
			backgroundUpdate=intent.getExtras().getBoolean("BackgroundUpdate", false);
			needUpdate=intent.getExtras().getBoolean("NeedUpdate", true);
		}

		// bindCount is guarded by the service monitor, which onStartCommand and onUnbind use too.
		// The static binder is reused until the last unbind clears it.
		synchronized (this)
		{
			++bindCount;

			if(binder==null)
				binder=new LocalBinder();

			return binder;
		}
	}

	@Override
	public void onCreate()
	{
		Notification note=null;

		super.onCreate();
		note=UpdateNotifications.buildUpdateNotification(this);

		// A missing notification is logged and reported, and the service then runs without
		// foreground status.
		if(note==null)
		{
			String txt="При создании сервиса не удалось создать уведомление.";
			Log.d("UpdaterService", txt);
			UpdateChecker.sendErrorReport("mc.catalogue.example", 4433, txt, true);
		}

		// This must follow startForegroundService promptly, or the system stops the service. A
		// null notification would throw.
		if(note!=null)
			startForeground(6, note);
	}

	@Override
	public void onDestroy()
	{
		releaseWakeLock();
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		Bundle extras=null;
		if(intent!=null)
			extras=intent.getExtras();

		if(extras!=null)
			backgroundUpdate=extras.getBoolean("BackgroundUpdate", false);

		// While the app is in the foreground, no background update starts from this command.
		if(Catalogueapp.isForeground())
			backgroundUpdate=false;

		if(intent!=null)
		{
			// The dismiss PendingIntent built in UpdateThread sends this action. It stores the
			// dismissed update's md5, and stops the service only when no client is bound. It
			// returns before any update starts.
			if(Intent.ACTION_DELETE.equals(intent.getAction()))
			{
				if(extras!=null)
				{
					String dismissLastMd5Sum=intent.getStringExtra("DISMISS_LAST_MD5");

					if(dismissLastMd5Sum!=null)
					{
						Catalogueapp.setCurrentUpdateXmlMd5(dismissLastMd5Sum);
						synchronized(this)
						{
							if(bindCount<=0)
							{
								stopForeground(true);
								stopSelf();
							}
						}
						return START_NOT_STICKY;
					}
				}
			}
		}

		// Update_NeedCheckFiles becomes startUpdate's forced flag and Update_NeedAsk its checkOnly
		// flag.
		boolean needCheckFiles=(extras!=null?extras.getBoolean("Update_NeedCheckFiles", false):false);
		boolean needAsk=false;

		if(extras!=null)
		{
			needAsk=extras.getBoolean("Update_NeedAsk", false);
			needUpdate=extras.getBoolean("NeedUpdate", false);
		}

		if(backgroundUpdate)
		{
			synchronized (LOCK)
			{
				// A live update thread makes a repeated start command do nothing but return
				// START_STICKY.
				if(updateThread!=null&&updateThread.isAlive())
					return START_STICKY;
			}

			// callbackRef is only weak, so the strong callback field keeps this anonymous callback
			// reachable for the whole run. Success is reported through onError with uptodate true,
			// which reloads the catalogue, and every onError stops the service.
			callback=new UpdateCallback()
			{
				@Override
				public void onError(Throwable ex, boolean uptodate, SelfUpdateInfo info)
				{
					if(info!=null&&uptodate)
						CatalogueLoader.load(UpdaterService.this, Catalogueapp.getActivity(), null, true);

					UpdaterService.this.stopSelf();
				}

				@Override
				public void onSuccess(SelfUpdateInfo info)
				{
					// onSuccess comes only after the ask notification is shown. cancel() then
					// aborts the waiting thread, which reports through onError and ends the
					// service, so a background run never downloads past the ask step by itself.
					cancel();
				}
			};

			setCallback(callback);
			startUpdate(needUpdate, null, null, needAsk, needCheckFiles);
		}

		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		stopForeground(true);
		// Clearing callbackRef stops calls to a client that has left, and the last unbind drops
		// the shared binder.
		synchronized (this)
		{
			--bindCount;

			callbackRef=new WeakReference<>(null);

			if(bindCount==0)
				binder=null;

			return super.onUnbind(intent);
		}
	}

	/**
	 * Guards updateThread for the launcher, startUpdate, cancel, resume and notifyError.
	 */
	private static final Object LOCK=new Object();

	/**
	 * Static, so one update thread is tracked per process across service instances. A dead thread
	 * counts as free.
	 */
	private static volatile UpdateThread updateThread=null;
	private static LocalBinder binder=null;
	int bindCount;

	private boolean backgroundUpdate;
	private boolean needUpdate;
	/**
	 * Written by the update thread through the progress callbacks, and read by clients through
	 * getProgress and getStatusText.
	 */
	private volatile long totalBytes;
	private volatile long downloadedBytes;
	private volatile String statusText;
	private volatile boolean cancelled;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Delivers one outcome on the given looper. Message what 0 is an error, with arg1 as the
	 * uptodate flag and obj as the Throwable, and what 1 is a success. The weak reference lets a
	 * queued message skip a callback that has been collected.
	 */
	private static class CallbackHandler extends Handler
	{
		private WeakReference<UpdateCallback> callbackRef;
		private SelfUpdateInfo info;

		private CallbackHandler(Looper looper)
		{
			super(looper);
		}

		public static CallbackHandler create(Looper looper, SelfUpdateInfo info, UpdateCallback callback)
		{
			CallbackHandler h=new CallbackHandler(looper);
			h.info=info;
			h.callbackRef=new WeakReference<>(callback);
			return h;
		}

		private void dispatchError(Message msg)
		{
			UpdateCallback callback=callbackRef.get();

			if(callback==null)
				return;

			callback.onError((Throwable)msg.obj, msg.arg1!=0, info);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch(msg.what)
			{
			case 0:
				dispatchError(msg);
				break;

			case 1:
				dispatchSuccess(msg);
				break;
			}
		}

		private void dispatchSuccess(Message msg)
		{
			UpdateCallback callback=callbackRef.get();

			if(callback==null)
				return;

			callback.onSuccess(info);
		}
	}

	/**
	 * running and aborted form a handshake with resume() and cancel(). Clearing running releases
	 * the wait, and aborted picks abort over download.
	 */
	private static class UpdateThread extends Thread
	{
		private final SelfUpdateInfo presetInfo;
		private final SelfUpdateInfo currentInfo;
		public volatile boolean running;
		public volatile boolean aborted;
		private final UpdaterService owner;
		private final boolean checkOnly;
		private final boolean forced;

		public UpdateThread(SelfUpdateInfo presetInfo, SelfUpdateInfo curInfo, boolean checkOnly, boolean forced, final UpdaterService owner)
		{
			this.checkOnly=checkOnly;
			this.presetInfo=presetInfo;
			this.currentInfo=curInfo;
			this.owner=owner;
			// The unfinished flag set after an UpdateAbortedException forces the next run, so an
			// interrupted update is resumed.
			this.forced=(forced||Catalogueapp.isUpdateUnfinished(owner));
			running=true;
			aborted=false;
		}

		@Override
		public void run()
		{
			UpdateChecker.getNetworkType(owner);
			SelfUpdateInfo curInfo=currentInfo;
			Throwable ex=null;
			SelfUpdateInfo updateInfo=null;

			if(curInfo==null)
				curInfo=new SelfUpdateInfo(owner);

			// When auto-update is not allowed, an UpdateException is reported, although a forced
			// run still deletes obsolete files first.
			if(UpdateChecker.isAutoUpdateAllowed(owner)==false)
			{
				owner.acquireWakeLock();
				ex=new UpdateException();

				if(forced)
				{
					try{
						UpdateChecker.deleteObsoleteFiles(null, curInfo, SelfUpdateInfo.UpdateCategory.loadCategories(owner));
					}catch(Exception excpt)
					{
						excpt.printStackTrace();
						ex=excpt;
					}
				}

				UpdateNotifications.cancelUpdateNotification(owner);
				owner.releaseWakeLock();
				UpdateCallback c=owner.callbackRef.get();

				if(c!=null)
					notifyError(c, ex, false, null);

				return;
			}

			owner.acquireWakeLock();

			if(Catalogueapp.getErrorCode()!=0)
				UpdateChecker.sendStatistics("mc.catalogue.example", 4433, UpdateChecker.UpdateStage.error, Catalogueapp.getSessionId(), Catalogueapp.getErrorVersion(), 0);

			try{
				// A preset info skips the network check. A RequestException ends the run at once.
				// Any other exception is kept in ex: a forced run continues anyway, and an
				// unforced one reports ex in the final else branch.
				updateInfo=(presetInfo!=null?presetInfo:UpdateChecker.checkForUpdate(null, curInfo, owner, "mc.catalogue.example", 4433).updateInfo);
			}catch(HttpRequester.RequestException excpt)
			{
				excpt.printStackTrace();
				ex=excpt;
				UpdateCallback c=owner.callbackRef.get();

				owner.releaseWakeLock();

				if(c!=null)
					notifyError(c, ex, false, null);

				return;
			}catch(Exception exc)
			{
				ex=exc;
			}


			// && binds tighter than ||, so this reads (newer version found) || forced. A forced
			// run proceeds even if the check failed and updateInfo is null.
			if(updateInfo!=null&&curInfo.getVersion()<updateInfo.getVersion()||forced)
			{
				// In ask mode the thread shows a notification with dismiss and view actions and
				// hands the found info to the callback. It then blocks until resume() or cancel(),
				// unless the run is forced.
				if(checkOnly&&forced==false)
				{
					Intent dismissIntent=new Intent(Catalogueapp.getInstance(), UpdaterService.class);
					dismissIntent.setAction(Intent.ACTION_DELETE);
					dismissIntent.putExtra("DISMISS_LAST_MD5", updateInfo.getMd5());
					PendingIntent dismissIntentPi=PendingIntent.getService(Catalogueapp.getInstance(), 6467, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Intent showActivityIntent=new Intent(Catalogueapp.getInstance(), WaitingActivity.class);
					showActivityIntent.setAction(Intent.ACTION_VIEW);
					showActivityIntent.putExtra("UPDATE_CACHED_INFO", updateInfo);
					showActivityIntent.putExtra("NEED_RESTART", true);
					showActivityIntent.putExtra("NEED_ASK", true);
					PendingIntent showActivityIntentPi=PendingIntent.getActivity(Catalogueapp.getInstance(), 5367, showActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					UpdateNotifications.showSelfUpdateNotification(owner, false, updateInfo, dismissIntentPi, showActivityIntentPi);
					UpdateCallback c=owner.callbackRef.get();

					// With no callback nothing could resume the thread, so it ends here without
					// waiting.
					if(c==null)
					{
						owner.releaseWakeLock();
						return;
					}

					notifySuccess(c, updateInfo);

					// wait until resume() or cancel() is called
					do{
						try{
							synchronized(owner)
							{
								// resume() or cancel() may have run before this wait: their notify
								// is then gone, and running already tells.
								if(running)
									owner.wait();
							}
						}catch(InterruptedException exc) {}
					}while(running);

					// Only cancel() sets aborted. resume() leaves it false, and the thread falls
					// through to the download.
					if(aborted)
					{
						UpdateNotifications.cancelUpdateNotification(owner);
						owner.releaseWakeLock();
						notifyError(c, null, false, updateInfo);
						return;
					}
				}

				Resources res=Catalogueapp.getInstance().getResources();

				String title=res.getString(R.string.update_bar_title);
				owner.statusText="Скачивание файлов...";
				UpdateNotifications.showProgressNotification(owner, title, owner.statusText, WaitingActivity.class, null, 0, 0, false, null);

				try{
					// The service is the ProgressListener, so onProgress and onMessage update the
					// notification during the download. A finished update is reported as
					// notifyError with ex null and uptodate true.
					SelfUpdateInfo newInfo=UpdateChecker.performUpdate(owner, "mc.catalogue.example", 4433, forced, owner, updateInfo, curInfo);
					UpdateCallback c=owner.callbackRef.get();

					if(newInfo!=null)
						UpdateNotifications.showSelfUpdateNotification(owner, true, newInfo, null, null);

					if(c!=null)
						notifyError(c, null, true, newInfo);
				}catch(HttpRequester.RequestException excpt)
				{
					excpt.printStackTrace();
					ex=excpt;
					UpdateCallback c=owner.callbackRef.get();
					if(c!=null)
						notifyError(c, ex, false, null);
				}catch(UpdateException.UpdateAbortedException excpt)
				{
					// An aborted download marks the update unfinished, so the next UpdateThread is
					// forced.
					Catalogueapp.setUpdateUnfinished(owner, true);
					UpdateChecker.sendStatistics("mc.catalogue.example", 4433, UpdateChecker.UpdateStage.error, Catalogueapp.getSessionId(), Catalogueapp.getErrorVersion(), 0);
					UpdateCallback c=owner.callbackRef.get();

					if(c!=null)
						notifyError(c, excpt, false, null);
				}catch(Throwable th)
				{
					th.printStackTrace();
					Catalogueapp.setUpdateUnsuccessful(owner, true);
					UpdateChecker.sendStatistics("mc.catalogue.example", 4433, UpdateChecker.UpdateStage.error, Catalogueapp.getSessionId(), Catalogueapp.getErrorVersion(), 0);
					UpdateCallback c=owner.callbackRef.get();
					if(c!=null)
						notifyError(c, th, false, null);
				}

				owner.releaseWakeLock();
				UpdateNotifications.cancelUpdateNotification(owner);
			}else{
				// No newer version, and not forced: ex is null if the check succeeded, and
				// uptodate is passed as false.
				UpdateCallback c=owner.callbackRef.get();
				if(c!=null)
					notifyError(c, ex, false, null);

				UpdateNotifications.cancelUpdateNotification(owner);
				owner.releaseWakeLock();
			}
		}
	}

	/**
	 * Returns the downloaded fraction, for example 250 of 1000 bytes gives 0.25. A zero total
	 * returns 0 instead of dividing by zero.
	 */
	public float getProgress()
	{
		if(totalBytes==0)
			return 0;

		return (float)downloadedBytes/totalBytes;
	}

	/**
	 * With no thread, the current callback gets an InterruptedException directly. The notify wakes
	 * a thread waiting in the ask step, and the interrupt is caught by its wait loop, which then
	 * sees running false.
	 */
	public void cancel()
	{
		synchronized (LOCK)
		{
			if(updateThread!=null)
			{
				updateThread.aborted=true;
				updateThread.running=false;

				if(updateThread.isAlive())
					updateThread.interrupt();
			}else{
				UpdateCallback c=callbackRef.get();

				if(c!=null)
					notifyError(c, new InterruptedException(), false, null);
			}
		}

		synchronized(this)
		{
			notify();
		}
	}

	/**
	 * Clears running with aborted false, so the waiting thread leaves its loop and downloads.
	 */
	public void resume()
	{
		synchronized (LOCK)
		{
			if(updateThread!=null)
			{
				updateThread.aborted=false;
				updateThread.running=false;
			}
		}

		synchronized(this)
		{
			notify();
		}
	}

	public interface UpdateCallback
	{
		void onSuccess(SelfUpdateInfo info);

		void onError(Throwable ex, boolean uptodate, SelfUpdateInfo info);
	}

	/**
	 * Clears updateThread under LOCK, so each reported outcome frees the slot for the next
	 * startUpdate. A Fragment without an activity, or a callback of any other kind, is called on
	 * the current thread.
	 */
	private static void notifyError(UpdateCallback callback, Throwable ex, boolean uptodate, SelfUpdateInfo info)
	{
		synchronized (LOCK)
		{
			updateThread=null;
			Context ctx=null;

			if(callback instanceof Context)
				ctx=(Context)callback;
			else
				if(callback instanceof Fragment)
					ctx=((Fragment)callback).getActivity();

			if(ctx!=null)
			{
				CallbackHandler handler=CallbackHandler.create(ctx.getMainLooper(), info, callback);
				Message msg=Message.obtain(handler, 0, (uptodate?1:0), 0, ex);
				handler.sendMessage(msg);
			}else
				callback.onError(ex, uptodate, info);
		}
	}

	public void setProgress(long totalBytes, long downloadedBytes)
	{
		// Throttles redraws: a redraw happens when the download finishes, the total changes, or
		// the count moves by at least 1% of the total. With a total of 1000, a 10-byte step
		// redraws and a 9-byte step does not. Below 100 bytes the threshold is 0, so every call
		// redraws.
		if(totalBytes==downloadedBytes||this.totalBytes!=totalBytes||Math.abs(this.downloadedBytes-downloadedBytes)>=totalBytes/100)
		{
			this.totalBytes=totalBytes;
			this.downloadedBytes=downloadedBytes;
			showNotification();
		}
	}

	private UpdateCallback callback;

	public void setCallback(UpdateCallback callback)
	{
		// The weak reference is replaced when it is empty or when the new callback differs from
		// the strongly held one.
		if(this.callbackRef.get()==null||callback.equals(this.callback)==false)
			this.callbackRef=new WeakReference<>(callback);
	}

	@Override
	public void onProgress(long totalBytes, long downloadedBytes)
	{
		setProgress(totalBytes, downloadedBytes);
	}

	private volatile WeakReference<UpdateCallback> callbackRef;

	/**
	 * Unlike notifyError, this neither takes LOCK nor clears updateThread, because the thread
	 * keeps waiting after a success.
	 */
	private static void notifySuccess(UpdateCallback callback, SelfUpdateInfo info)
	{
		Context ctx=null;

		if(callback instanceof Context)
			ctx=(Context)callback;
		else
			if(callback instanceof Fragment)
				ctx=((Fragment)callback).getActivity();

		if(ctx!=null)
		{
			CallbackHandler handler=CallbackHandler.create(ctx.getMainLooper(), info, callback);
			Message msg=Message.obtain(handler, 1);
			handler.sendMessage(msg);
		} else
			callback.onSuccess(info);
	}

	public void setStatusText(String statusText)
	{
		// The check compares references, so an equal but distinct string still triggers a redraw.
		if(cancelled||statusText==this.statusText)
			return;

		this.statusText=statusText;
		showNotification();
	}

	@Override
	public void onMessage(String message)
	{
		setStatusText(message);
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void startUpdate(final boolean startFileUpdate, final SelfUpdateInfo presetInfo, final SelfUpdateInfo currentInfo, final boolean checkOnly, final boolean forced)
	{
		synchronized (LOCK)
		{
			// The launcher thread starts only if no live update thread exists. It starts
			// UpdateThread when startFileUpdate is set, always starts the notification sync, then
			// joins both.
			if(updateThread==null||updateThread.isAlive()==false)
			{
				Thread t=new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if(startFileUpdate)
						{
							// This exception ends the launcher thread before either worker starts.
							if(callbackRef.get()==null)
								throw new RuntimeException("Не зарегестрирован observer");

							// startUpdate checked before this thread ran: an update that another
							// launcher started since goes on alone, as startUpdate would keep it.
							synchronized (LOCK)
							{
								if(updateThread==null||updateThread.isAlive()==false)
								{
									updateThread=new UpdateThread(presetInfo, currentInfo, checkOnly, forced, UpdaterService.this);
									updateThread.setPriority(Thread.MIN_PRIORITY+2);
									updateThread.setName("FileUpdateThread");
									updateThread.start();
								}
							}
						}

						Thread notificationThread=new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try {
									File file = new File(Catalogueapp.getInstance().getFilesDir(), "Notifications.xml");
									UpdateNotifications.syncNotifications(UpdaterService.this, "mc.catalogue.example", 4433, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						notificationThread.setPriority(Thread.MAX_PRIORITY);
						notificationThread.start();

						try{

							// The joins keep the launcher alive until the update and the sync
							// finish. An interrupt restores the flag and stops the service.
							if(updateThread!=null&&updateThread.isAlive()==true)
								updateThread.join();

							if(notificationThread.isAlive())
								notificationThread.join();

						}catch(InterruptedException exc)
						{
							Thread.currentThread().interrupt();
							this.notifyAll();
							stopSelf();
						}
					}
				});

				t.setName("UpdaterServiceBackgroundThread");
				t.start();
			}
		}
	}

	/**
	 * Gives bound clients the service instance, so they can call setCallback, startUpdate, resume
	 * and cancel.
	 */
	public class LocalBinder extends Binder
	{
		UpdaterService getService()
		{
			return UpdaterService.this;
		}
	}
}
