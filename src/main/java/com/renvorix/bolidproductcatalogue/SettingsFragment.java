/*
 * Builds the settings screen from XML and wires up its preferences: a shortcut to partial loading,
 * a storage directory list, an auto-network choice and the night-mode theme. Choosing another
 * directory shows a modal progress dialog and moves the files on a worker thread. The result comes
 * back as a Message to MoveResultHandler, which closes the dialog, shows a toast and updates the
 * files directory in Catalogueapp. The progress dialog lives in a static field shared by every
 * fragment instance and is touched inside blocks synchronized on a fragment, so a recreated
 * fragment can reopen it from saved state.
 */
package com.renvorix.bolidproductcatalogue;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.lang.ref.WeakReference;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Static so it outlives a single fragment instance; the handler sets it back to null after
     * dismissing it.
     */
    private static volatile ProgressDialog progressDialog;
    
    /**
     * Receives move results. The weak reference lets the fragment be collected while a move runs;
     * if it has been, the whole message is dropped, dialog dismissal and directory update
     * included.
     */
    private static class MoveResultHandler extends Handler {
        final WeakReference<SettingsFragment> fragmentRef;
        
        public MoveResultHandler(SettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;
            
            synchronized (fragment) {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } finally {
                    progressDialog = null;
                }
            }
            
            // Bit 0 of what carries the move result, and bit 1 forces the directory switch even on
            // failure. A resumed pending move sends 2 or 3, so a failed one (2) still switches to
            // the new directory. A move chosen from the list sends 0 or 1, so a failure (0) keeps
            // the old directory.
            boolean success = (msg.what & 1) > 0;
            boolean updateDirectory = (msg.what & 2) > 0;
            String dir = (String)msg.obj;
        
            if (success) {
                Toast.makeText(Catalogueapp.getInstance(), "Файлы перенесены", Toast.LENGTH_SHORT).show();
                Catalogueapp.setFilesDirectory(dir);
            } else {
                Toast.makeText(Catalogueapp.getInstance(), "Не удалось перенести файлы", Toast.LENGTH_LONG).show();
                if (updateDirectory)
                    Catalogueapp.setFilesDirectory(dir);
            }
        }
    }
    
    private final Handler moveHandler = new MoveResultHandler(this);
    /**
     * Set from storageInfo.notCurrent in onCreatePreferences; consumed by the first onResume
     * runnable that finds it set.
     */
    private boolean pendingMove = false;
    private String pendingDirectory = null;
    
    /**
     * Does nothing once the fragment is detached, since getActivity would then give no window to
     * show the dialog on. The dialog is not cancelable, so the user waits for the handler to
     * dismiss it.
     */
    private void showMoveProgress() {
        synchronized (this) {
            if (!isAdded())
                return;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Подождите");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Идёт перенос файлов...");
            progressDialog.setOwnerActivity(getActivity());
            progressDialog.show();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        View v = getView();
        if (v == null)
            return;
        
        // Posting to the view defers the move until the view's message queue reaches it, after
        // this resume has returned.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (pendingMove) {
                    // One move: the next resume finds the directory switched.
                    pendingMove = false;
                    showMoveProgress();
                    new Thread() {
                        @Override
                        public void run() {
                            // The current files directory is the source and the pending one the
                            // target; the result goes back with bit 1 set.
                            boolean moved = UpdateChecker.moveStorage(null, new File(Catalogueapp.getFilesDirectory()), new File(pendingDirectory));
                            
                            Message msg = moveHandler.obtainMessage((moved ? 1 : 0) | 2, pendingDirectory);
                            moveHandler.sendMessage(msg);
                        }
                    }.start();
                }
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the fact that a dialog is open is saved; onCreatePreferences shows a fresh one
        // after recreation, and the static field then refers to that new dialog.
        synchronized (this) {
            if (progressDialog != null)
                outState.putBoolean("MOVE_FILE_PROGRESS", true);
        }
        super.onSaveInstanceState(outState);
    }
    
    @SuppressLint({"NewApi", "SimpleDateFormat"})
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    
        if (savedInstanceState != null && savedInstanceState.getBoolean("MOVE_FILE_PROGRESS"))
            showMoveProgress();
        
        Preference openPartialLoadingActivity = findPreference("OpenPartialLoadingActivity");
        openPartialLoadingActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A detached fragment has no activity to start from, so the click is left
                // unhandled.
                if (!isAdded())
                    return false;
                
                Intent intent = new Intent(getActivity(), PartialLoadingActivity.class);
                SelfUpdateInfo info = null;
                // Prefers an update info passed to the settings activity under
                // SETTINGS_ACTIVITY_CACHED_INFO and falls back to building one from the activity
                // when it is absent or null.
                if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().hasExtra("SETTINGS_ACTIVITY_CACHED_INFO")) {
                    info = getActivity().getIntent().getExtras().getParcelable("SETTINGS_ACTIVITY_CACHED_INFO");
                }
                if (info == null)
                    info = new SelfUpdateInfo(getActivity());
                Bundle bundle = new Bundle();
                bundle.putParcelable("UPDATE_INFO", info);
                intent.putExtras(bundle);
                startActivity(intent);
                
                // The settings activity is finished so it is not left under partial loading on the
                // back stack.
                getActivity().finish();
                
                return true;
            }
        });
    
        ListPreference directoryPreference = findPreference("Files_Directory");
        // Entries are the storage names and entry values their paths, paired by index. With no
        // selected path the first path is taken and shown raw as the summary; otherwise the
        // summary is the name paired with the selected path.
        Catalogueapp.StorageInfo storageInfo = Catalogueapp.getStorageInfo(getActivity());
        directoryPreference.setEntries(storageInfo.names);
        directoryPreference.setEntryValues(storageInfo.paths);
        if (storageInfo.selectedPath == null) {
            storageInfo.selectedPath = storageInfo.paths[0];
            directoryPreference.setValue(storageInfo.selectedPath);
            directoryPreference.setDefaultValue(storageInfo.selectedPath);
            directoryPreference.setSummary(storageInfo.paths[0]);
        } else {
            directoryPreference.setValue(storageInfo.selectedPath);
            directoryPreference.setDefaultValue(storageInfo.selectedPath);
            directoryPreference.setSummary(directoryPreference.getEntries()[directoryPreference.findIndexOfValue(storageInfo.selectedPath)]);
        }
        directoryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String path = (String)newValue;
    
                // The summary changes at once, before the move ends; returning true lets
                // ListPreference store the new path even if the move later fails.
                showMoveProgress();
                
                ListPreference lp = (ListPreference)preference;
                lp.setSummary(lp.getEntries()[lp.findIndexOfValue(path)]);
    
                new Thread() {
                    @Override
                    public void run() {
                        boolean moved = UpdateChecker.moveStorage(null, new File(Catalogueapp.getFilesDirectory()), new File(path));
    
                        // Bit 1 is left clear here, so the handler switches the directory only
                        // when moved is true.
                        Message msg = moveHandler.obtainMessage((moved ? 1 : 0), path);
                        moveHandler.sendMessage(msg);
                    }
                }.start();
                
                return true;
            }
        });
        
        ListPreference autoNetwork = findPreference("Auto_Network");
        // The summary shows the label of the stored value. The listener looks the new value up
        // itself because the stored value has not changed yet when it runs.
        autoNetwork.setSummary(autoNetwork.getEntry());
        autoNetwork.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lp = (ListPreference)preference;
                preference.setSummary(lp.getEntries()[lp.findIndexOfValue((String)newValue)]);
                return true;
            }
        });
        
        // The runnable posted by onResume reads both fields after this method has set them.
        pendingMove = storageInfo.notCurrent;
        pendingDirectory = storageInfo.selectedPath;
        
        ListPreference theme = findPreference("Theme");
        if (theme != null) {
            // The theme choice is hidden below Lollipop. Value "0" follows the system, "1" forces
            // light, and any other value forces dark.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                theme.setVisible(false);
            else {
                theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final int mode;
                        String v = (String)newValue;
                        if ("0".equals(v))
                            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                        else if ("1".equals(v))
                            mode = AppCompatDelegate.MODE_NIGHT_NO;
                        else
                            mode = AppCompatDelegate.MODE_NIGHT_YES;
    
                        AppCompatDelegate.setDefaultNightMode(mode);
                        return true;
                    }
                });
            }
        }
    }
}
