/*
 * Application subclass that keeps app-wide static state and helpers. onCreate stores the instance
 * in a static field, and most helpers read preferences, resources or system services through it,
 * so they must not run before onCreate. The file manages several things: the chosen files
 * directory (cached statically and persisted under "Files_Directory"), a lazily picked cache
 * directory, update session and error bookkeeping in the default shared preferences, and a
 * persistent device id. It also holds a foreground flag and a weak activity reference, applies the
 * night mode at start, and schedules a daily alarm to a broadcast receiver.
 */
package com.renvorix.bolidproductcatalogue;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class Catalogueapp extends Application {

	/**
	 * Changed only by setInForeground and clearInForeground; nothing here ties it to activity
	 * lifecycle callbacks.
	 */
	private static boolean inForeground = false;
	
	/**
	 * Weak so a stored activity can still be collected; getActivity then yields null, as it does
	 * when setActivity was never called.
	 */
	private static WeakReference<androidx.fragment.app.FragmentActivity> activityRef;
			
	/**
	 * Used as the default for getFilesDirectory; prefers the app's external files directory and
	 * falls back to internal when external is null, always appending a slash so it compares equal
	 * to stored paths.
	 */
	private static String getFilesDirPath() {
		if (instance.getExternalFilesDir(null) != null) {
			return instance.getExternalFilesDir(null).getAbsolutePath()+"/";
		} else {
			return instance.getFilesDir().getAbsolutePath()+"/";
		}
	}

	/**
	 * Builds parallel arrays of display labels and paths for storage choices, with index 0 always
	 * the internal files directory. A null context falls back to the application instance. On
	 * KitKat and later, each qualifying external files directory is appended; earlier versions get
	 * at most one external entry.
	 */
	public static StorageInfo getStorageInfo(Context context) {
		Context context_func;
		if (context == null) {
			 context_func=instance;
		} else { 
			context_func=context;
		}
		// The constructor runs with a null selection, so notCurrent starts true (equals(null) is
		// false); it is cleared only when a listed path matches the current directory.
		StorageInfo result=new StorageInfo(null, null, null);
		String currentfilesdir=PreferenceManager.getDefaultSharedPreferences(context_func).getString("Files_Directory", "/");		
		ArrayList<String> names=new ArrayList<String>();
		ArrayList<String> paths=new ArrayList<String>();
		String[] default_names=context_func.getResources().getStringArray(R.array.IntOptions_Names);
		String default_path=context_func.getFilesDir()+"/";
		String defaultcapacity;
		// Computes total capacity (blocks × block size), not free space; e.g. 1,000,000 blocks of
		// 4096 bytes formats to about 4 GB. Spaces become non-breaking so number and unit stay
		// together. If StatFs rejects the path, the label just has no suffix.
		try {
			StatFs statFs = new StatFs(default_path);
			// The long getters need API 18; the older branch casts to long before multiplying so
			// the int product cannot overflow.
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				defaultcapacity= Formatter.formatFileSize(context_func,statFs.getBlockCountLong()*statFs.getBlockSizeLong()).replace(' ','\u00a0');			
			} else {
				defaultcapacity=Formatter.formatFileSize(context_func, (long) statFs.getBlockCount()*statFs.getBlockSize()).replace(' ','\u00a0');
			} 
		defaultcapacity=" ("+defaultcapacity+")";
		} catch (IllegalArgumentException e) {
			defaultcapacity="";
			e.printStackTrace();
		}			
		String current=null;
		names.add(default_names[0]+defaultcapacity);
		paths.add(default_path);
		if (currentfilesdir.equals(default_path)) {
			current=default_path;
			result.notCurrent=false;
		}
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT) {
			File[]externalfilesDirs=context_func.getExternalFilesDirs(null);
			int emulatedCounter=1;
			int removeableCounter=1;
			// Index runs from 1 to length and reads i-1; array entries can be null when a volume
			// is unavailable, hence the null checks.
			for (int i=1;i<externalfilesDirs.length+1;i++){
 
   				// On Lollipop and later, emulated volumes are excluded; earlier versions have no
   				// per-file emulation check, so only readability and writability decide.
   				if ((externalfilesDirs[i-1]!=null) && (externalfilesDirs[i-1].getAbsolutePath()!=null)  &&
   					((android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP) || (!Environment.isExternalStorageEmulated(externalfilesDirs[i-1]))) && 
   					(externalfilesDirs[i-1].canRead()) && (externalfilesDirs[i-1].canWrite())){
   						String filesdir=externalfilesDirs[i-1].getAbsolutePath()+"/";
   			  		      
   						// If StatFs throws here, the entry is skipped before either list grows, so
   						// names and paths stay index-aligned.
   						try {
   							StatFs statFs = new StatFs(filesdir);
   						// No version check is needed for the long getters because this branch only
   						// runs on KitKat or later.
   						String capacity=Formatter.formatFileSize(context_func,statFs.getBlockCountLong()*statFs.getBlockSizeLong()).replace(' ','\u00a0');
   			  		      
   							paths.add(filesdir);
   							// Compares against the cached getFilesDirectory value rather than the
   							// preference string read at the top.
   							if (getFilesDirectory().equals(filesdir)) {
   								current=filesdir;
   								result.notCurrent=false;
 
   							}
   						// Chooses the label by path substring; counters number repeats only, so
   						// the first emulated volume is unnumbered and the second gets " 2".
   						if (filesdir.contains("emulated")) {
   							if (emulatedCounter==1){
   								names.add("Встроенная SD карта ("+capacity+")");
   							} else {
   								names.add("Встроенная SD карта "+Integer.toString(emulatedCounter)+" ("+capacity+")");
   							}
   							emulatedCounter++;
   						} else 
   							if (filesdir.contains("extSdCard")) {
   								if (removeableCounter==1) {
   									names.add("Извлекаемая SD карта  ("+capacity+")");
   								} else {
   									names.add("Извлекаемая SD карта "+Integer.toString(removeableCounter)+" ("+capacity+")");  
   								}
   								removeableCounter++;
   							} else {
   								names.add("Внешняя память  ("+capacity+")");
   							}
 
   						} catch (IllegalArgumentException e) {
   							e.printStackTrace();
   						}
   				}
 
			}		 
		} else {
			// Before KitKat, a non-null external cache directory is taken as the sign that
			// external storage is present; this entry carries no capacity.
			if (context_func.getExternalCacheDir() != null) {
				String filesdir=context_func.getExternalFilesDir(null).getAbsolutePath()+"/";
				names.add("Внешняя память");
				paths.add(filesdir);
				if (currentfilesdir.equals(filesdir)) {
					current=filesdir;
				}
			} 
		}
	 		
		String[]names_array=new String[names.size()];
		String[]paths_array=new String[paths.size()];
		names.toArray(names_array);
		paths.toArray(paths_array);
		result.names=names_array;
		result.paths=paths_array;
		// When nothing matched, the internal entry is preselected while notCurrent stays true, so
		// callers can tell the stored directory is not among the options.
		if (current==null)
			result.selectedPath=paths_array[0];
		else
			result.selectedPath=current;
		return result;
		
	}
	
	/**
	 * Result holder where names[i] labels paths[i]; constructing it calls getFilesDirectory, so it
	 * needs the application instance to exist.
	 */
	public static class StorageInfo {
		public String[] names;
		public String[] paths;
		public String selectedPath;
		public boolean notCurrent;
		public StorageInfo(String[] _names, String[] _paths, String selected) {
			names=_names;
			paths=_paths;
			selectedPath=selected;
			notCurrent=!Catalogueapp.getFilesDirectory().equals(selected);
		}
	}
	
	/**
	 * Free bytes available to the app at the path; the older branch widens both factors to long
	 * before multiplying.
	 */
	public static long getAvailableBytes(String path) {
		StatFs stat = new StatFs(path);
		long bytesAvailable;
		if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			bytesAvailable=stat.getBlockSizeLong()*stat.getAvailableBlocksLong();
		else
			bytesAvailable=(long) stat.getBlockSize()*(long) stat.getAvailableBlocks();
		return bytesAvailable;
	}
	
	/**
	 * Loaded once, then served from the static cache with a trailing slash guaranteed; only
	 * setFilesDirectory updates the cache afterwards.
	 */
	public static String getFilesDirectory() {
		if (filesDirectory==null) {
			filesDirectory=PreferenceManager.getDefaultSharedPreferences(instance).getString("Files_Directory", getFilesDirPath());
			if (!filesDirectory.endsWith("/")) {
				filesDirectory=filesDirectory+"/";
			}

		}
		return filesDirectory;
	}
	
	public static void setInForeground() {
		inForeground=true;
	}
	/**
	 * The cache is updated before the asynchronous apply, so getFilesDirectory returns the new
	 * path immediately.
	 */
	public static void setFilesDirectory(String path) {
		String fulldir=path;
		if (!fulldir.endsWith("/")){
			fulldir=fulldir+"/";
		}
		filesDirectory=fulldir;
		Editor editor=PreferenceManager.getDefaultSharedPreferences(instance).edit();
		editor.putString("Files_Directory",fulldir);
		editor.apply();
	}
	/**
	 * commit writes synchronously, so the flag is on disk when the method returns.
	 */
	@SuppressLint("ApplySharedPref") public static void setUpdateUnfinished(Context context, boolean value) {
		Editor editor;
		if (context==null) 
			editor=PreferenceManager.getDefaultSharedPreferences(instance).edit();
		else 
			editor=PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("UpdateSettings_unfinished_flag", value);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so a flag never written reads as unfinished; isUpdateUnsuccessful uses the
	 * same default.
	 */
	public static boolean isUpdateUnfinished(Context context) {
		if (context==null)
			return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("UpdateSettings_unfinished_flag", true);
		else 
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("UpdateSettings_unfinished_flag", true);
	}
	
	@SuppressLint("ApplySharedPref") public static void setUpdateUnsuccessful(Context context, boolean value) {
		Editor editor;
		if (context==null) 
			editor=PreferenceManager.getDefaultSharedPreferences(instance).edit();
		else 
			editor=PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("UpdateSettings_unsuccessful_flag", value);
		editor.commit();
	}
	
	public static boolean isUpdateUnsuccessful(Context context) {
		if (context==null)
			return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("UpdateSettings_unsuccessful_flag", true);
		else 
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("UpdateSettings_unsuccessful_flag", true);
		
		
	}
	/**
	 * Stays true until setFirstRunDone writes false.
	 */
	public static boolean isFirstRun() {
		return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("Settings_First_Run", true);
	} 
	
	public static void setFirstRunDone() {
		Editor editor=PreferenceManager.getDefaultSharedPreferences(instance).edit();
		editor.putBoolean("Settings_First_Run", false);
		editor.apply();
	}
	
	/**
	 * A separate named preferences file, distinct from the default preferences used by the other
	 * helpers.
	 */
	public static SharedPreferences getPreferences() {
		return instance.getSharedPreferences("Preferences", MODE_PRIVATE);
	}
	
	/**
	 * Seeds Random with the current millisecond time and redraws until the value is positive, so a
	 * stored id is never 0, which getSessionId returns when none exists. The error version is
	 * stored with it.
	 */
	public static int newSession(int errorVersion) {
		int sessionID=0;
		Random random;
		Date date=new Date();
		random = new Random(date.getTime());
		while (sessionID<=0) {
			sessionID=random.nextInt();
		}
		Editor editor=PreferenceManager.getDefaultSharedPreferences(instance).edit();
		
		editor.putInt("UpdateSettings_SessionID", sessionID);
		editor.putInt("UpdateSettings_ErrorVersion", errorVersion);
		editor.apply();
		return sessionID;
	}
	/**
	 * Code and subcode are always overwritten; a null message keeps any previously stored message.
	 */
	public static void setError(int errorCode, int errorSubCode, String errorMessage) {
		Editor editor=PreferenceManager.getDefaultSharedPreferences(instance).edit();
		editor.putInt("UpdateSettings_ErrorCode", errorCode);
		editor.putInt("UpdateSettings_ErrorSubCode", errorSubCode);
		if (errorMessage!=null)
			editor.putString("UpdateSettings_ErrorMessage", errorMessage);
		editor.apply();
	}
	/**
	 * Error getters return 0, or null for the message, when nothing was stored.
	 */
	public static int getErrorVersion() {		
		return PreferenceManager.getDefaultSharedPreferences(instance).getInt("UpdateSettings_ErrorVersion", 0);
	}	
	public static int getErrorCode() {		
		return PreferenceManager.getDefaultSharedPreferences(instance).getInt("UpdateSettings_ErrorCode", 0);
	}
	public static String getErrorMessage() {		
		return PreferenceManager.getDefaultSharedPreferences(instance).getString("UpdateSettings_ErrorMessage", null);
	}
	public static int getErrorSubCode() {		
		return PreferenceManager.getDefaultSharedPreferences(instance).getInt("UpdateSettings_ErrorSubCode", 0);
	}
	
	public static int getSessionId() {		
		return PreferenceManager.getDefaultSharedPreferences(instance).getInt("UpdateSettings_SessionID", 0);
	}
	

	
	/**
	 * Null until setCurrentUpdateXmlMd5 has stored a value.
	 */
	public static String getCurrentUpdateXmlMd5() {
		return PreferenceManager.getDefaultSharedPreferences(instance).getString("Current_UpdateXML_md5", null);
	}
	
	@SuppressLint("CommitPrefEdits") public static void setCurrentUpdateXmlMd5(String md5) {
		Editor editor=PreferenceManager.getDefaultSharedPreferences(instance).edit();
		editor.putString("Current_UpdateXML_md5", md5);		
		editor.apply();
	}

	/**
	 * Cached statically, then read from preferences. If absent, it is generated by hashing device
	 * name, model and a random long with MD5 into 32 lowercase hex characters (16 bytes × "%02x")
	 * and persisted, so later runs reuse it.
	 */
	public static String getDeviceUid() {
		if (deviceId==null) {
			try {
				deviceId=PreferenceManager.getDefaultSharedPreferences(instance).getString("UpdateSettings_DeviceID", null);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (deviceId==null) {
				Date date= new Date();
				Random random = new Random(date.getTime()); 
				String clearId=android.os.Build.DEVICE +" "+android.os.Build.MODEL+" "+Long.toString(random.nextLong());
				try {
					MessageDigest digest=MessageDigest.getInstance("MD5");
					byte [] digestBytes=digest.digest(clearId.getBytes());	
					StringBuilder hexString = new StringBuilder();
					for (byte digestByte:digestBytes) {
				        hexString.append(String.format("%02x", digestByte));
				    }
					deviceId=hexString.toString();					
				} catch (Throwable e ) {
					e.printStackTrace();
				}
				Editor editor=PreferenceManager.getDefaultSharedPreferences(instance).edit();
				editor.putString("UpdateSettings_DeviceID", deviceId);
				editor.apply();
			}
		}
		return deviceId;
	}

	private static String deviceId;
	
	// Picks the readable and writable cache directory with more free space
	@SuppressLint("SdCardPath") public static File getCacheDirectory(Context context) {
		// The choice is cached on the instance after the first call; the context argument matters
		// only then.
		if (instance.cacheDirectory==null) {
			
			Context ctx;
			if (context==null)
				ctx=instance;
			else 
				ctx=context;
				
			File externalcachedirectory=ctx.getExternalCacheDir();
			if (externalcachedirectory==null) {
				// The application context is tried when the given context yields no external cache
				// directory.
				externalcachedirectory=ctx.getApplicationContext().getExternalCacheDir();
			}
			// With no external cache directory, internal cache is used without further checks.
			if (externalcachedirectory==null) {				
				instance.cacheDirectory=ctx.getCacheDir();	
				return instance.cacheDirectory;
			} else {
				if ((externalcachedirectory.canWrite()) && (externalcachedirectory.canRead())) {
					File internalcachedirectory=ctx.getCacheDir();
					if (internalcachedirectory==null) {
						internalcachedirectory=ctx.getApplicationContext().getCacheDir();
						if (internalcachedirectory==null) {

							// As a last resort, uses a fixed path under the app's data directory,
							// kept only if it exists after mkdir.
							internalcachedirectory=new File("/data/data/"+ctx.getPackageName()+"/cache/");
							internalcachedirectory.mkdir();
						}
						if (!internalcachedirectory.exists())
							internalcachedirectory=null;									
					}
					// An unusable internal directory makes external the choice; if external is
					// also unusable, an error report is sent and a RuntimeException thrown.
					if ((internalcachedirectory==null) ||  (!internalcachedirectory.canRead()) || (!internalcachedirectory.canWrite())) {

						if ((externalcachedirectory.canRead()) && (externalcachedirectory.canWrite())) {
							instance.cacheDirectory=externalcachedirectory;
							return instance.cacheDirectory;
						} else {
							String comment="Нет подходящих директорий для кеширования";
							UpdateChecker.sendErrorReport("reports.example", 4433, comment, true);
							throw new RuntimeException("Android did not provide any cache directory!", new IOException());
						}
					}  
					long externalFreeSpace;
					long internalFreeSpace;
					if (internalcachedirectory!=null)
						internalFreeSpace=getAvailableBytes(internalcachedirectory.getAbsolutePath());
					else
						internalFreeSpace=0;
					if (externalcachedirectory!=null)
						externalFreeSpace=getAvailableBytes(externalcachedirectory.getAbsolutePath());
					else 
						externalFreeSpace=0;												
					// Ties go to internal; e.g. 0 bytes free on both selects internal.
					if (internalFreeSpace<externalFreeSpace) {
						instance.cacheDirectory=externalcachedirectory;
					} else {
						instance.cacheDirectory=ctx.getCacheDir();
					}
					return instance.cacheDirectory;
				} else {
					instance.cacheDirectory=ctx.getCacheDir();
					return instance.cacheDirectory;
				}
			}			
		} else {
			return instance.cacheDirectory;
		}
	}
		
	private static Catalogueapp instance;
    private static String filesDirectory;
    private File cacheDirectory=null;
	
	public static androidx.fragment.app.FragmentActivity getActivity() { 
		if (activityRef==null) {
			return null;
		} else {
			return activityRef.get();
		}
	}
	
	/**
	 * Null until onCreate has run.
	 */
	public static Catalogueapp getInstance() {
		return instance;
	}
	
	
	public static void clearInForeground() {
		inForeground=false;
		
	}
	
	public static boolean isForeground() {
		return inForeground;
	}
	
	public static void setActivity(androidx.fragment.app.FragmentActivity activity) {
		activityRef=new WeakReference<androidx.fragment.app.FragmentActivity>(activity);
	}
	
	/**
	 * Sets the instance before anything else, because the static helpers depend on it. Theme "0"
	 * follows the system, "1" forces light, and any other value forces dark. Before Lollipop,
	 * light mode is forced.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance=this;

        String theme = PreferenceManager.getDefaultSharedPreferences(instance).getString("Theme", "0");
        if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP) {
            theme = "1";
        }
        switch (theme) {
            case "0":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "1":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

        }
	}

	/**
	 * ELAPSED_REALTIME does not wake the device, and the first delivery comes about a day after
	 * the call. A fixed request code with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so
	 * calling again replaces the alarm instead of adding one.
	 */
	public static void scheduleUpdateAlarm() {
		AlarmManager alarmManager = (AlarmManager) instance.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(instance, UpdateTimeBroadcastReceiver.class);
		final int _id = 100;
		PendingIntent pi = PendingIntent.getBroadcast(instance, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pi);

	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getVersionCode() {
        int v;
	    try {
	    	v = Catalogueapp.getInstance().getPackageManager().getPackageInfo(Catalogueapp.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	v = 0;
	    }
		return v;
	}

}
