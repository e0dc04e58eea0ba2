/*
 * Shows the installed catalogue date, checks a server for a different update version on a
 * background thread, and reports the outcome in a status line and a history button.
 * FetchUpdateTask holds the fragment's lock for the whole request and passes the result to
 * updateViews on the UI thread. Once a different version is found, newUpdateInfo stays non-null,
 * which stops further checks and carries over through saved state. Checks start in onCreateView
 * and again on network changes while resumed, and a proxy authentication failure opens ProxyAuth,
 * whose result triggers another check.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.http.HttpRequester;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class UpdateFragment extends Fragment implements NetworkStatusListener.NetworkChangeListener {
    /**
     * Runs one check. It returns at once when the fragment is detached or an update is already
     * known, and clears fetchThread after a check has run.
     */
    private class FetchUpdateTask implements Runnable {
        @Override
        public void run() {
            // error starts true and is cleared only after a request succeeds, so a proxy failure
            // or any other exception shows the failed-check text.
            boolean error = true;
            synchronized (UpdateFragment.this) {
                if (!isAdded())
                    return;
                
                if (newUpdateInfo != null)
                    return;
                
                try {
                    newUpdateInfo = new SelfUpdateInfo("mc.renvorix.ru", 4433);
                    // Any version different from the installed one counts: installed 57 with
                    // server 57 leaves newUpdateInfo null, while server 58 keeps it.
                    if (newUpdateInfo.getVersion() == currentUpdateInfo.getVersion())
                        newUpdateInfo = null;
                    
                    error = false;
                } catch (HttpRequester.ProxyAuthException ex) {
                    Intent intent = new Intent(getActivity(), ProxyAuth.class);
                    // Request code 1001 is matched in onActivityResult, which starts a new check
                    // whatever the result.
                    startActivityForResult(intent, 1001);
                } catch (Exception ex) {
                    // any other failure is reported as a failed check
                }
                
                // The fragment may have been detached during the request, in which case the views
                // are left alone.
                if (isAdded()) {
                    final boolean error1 = error;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews(error1);
                        }
                    });
                }
                
                fetchThread = null;
            }
        }
    }
    
    private TextView statusText = null;
    private Button historyButton = null;
    private TextView statusDetailText = null;
    private ProgressBar progressBar = null;
    private SelfUpdateInfo newUpdateInfo = null;
    private SelfUpdateInfo currentUpdateInfo = null;
    private Thread fetchThread;
    
    /**
     * Runs on the UI thread under the fragment lock, so it waits while a fetch holds that lock.
     * The status line reports failed unpacking when Catalogueapp says the last update was
     * unsuccessful; otherwise the up-to-date text is visible only while isUpdateUnfinished returns
     * true.
     */
    private void updateViews(boolean error) {
        synchronized (this) {
            if (!isAdded())
                return;
            
            if (Catalogueapp.isUpdateUnsuccessful(getActivity())) {
                statusText.setText(R.string.unpacking_failed);
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setText(R.string.up_to_date);
                statusText.setVisibility(Catalogueapp.isUpdateUnfinished(null) ? View.VISIBLE : View.GONE);
            }
            
            if (newUpdateInfo != null) {
                // Non-breaking spaces keep the long-format date on one line inside the button
                // text.
                String date = SimpleDateFormat.getDateInstance(DateFormat.LONG).format(newUpdateInfo.getDate()).replace(' ', '\u00A0');
                historyButton.setText(getActivity().getResources().getString(R.string.history, date));
                historyButton.setVisibility(View.VISIBLE);
                historyButton.setEnabled(true);
                statusDetailText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                historyButton.setVisibility(View.GONE);
                statusDetailText.setVisibility(View.VISIBLE);
                // error false covers a check that found the same version and, from
                // onNetworkChanged, a check skipped because auto updates are off; both show the
                // checking text.
                if (error)
                    statusDetailText.setText(R.string.failed_to_check_for_updates);
                else
                    statusDetailText.setText(R.string.checking_for_updates);
                historyButton.setEnabled(false);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onPause() {
        NetworkStatusListener.unregisterListener(this);
        super.onPause();
        // Interrupting only requests a stop; the listener is removed first so a network change
        // cannot start a new check while the fragment is paused.
        Thread thread = fetchThread;
        if (thread != null)
            thread.interrupt();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        NetworkStatusListener.registerListener(this);
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // newUpdateInfo may be null; a restored non-null value makes the fetch started in
        // onCreateView return without a request.
        outState.putParcelable("NEW_INFO", newUpdateInfo);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onNetworkChanged() {
        if (!isAdded())
            return;
        
        if (newUpdateInfo != null)
            return;
        
        // Blocks the caller until the running fetch ends, then checks again because that fetch may
        // have found an update. A local copy, because the fetch nulls the field as it ends.
        Thread running = fetchThread;
        if (running != null && running.isAlive()) {
            try {
                running.join();
            } catch (InterruptedException ex) {
                
            }
        }
        
        if (newUpdateInfo != null)
            return;
        
        // With auto updates off, no request is made and the views show the state without an error.
        if (UpdateChecker.isAutoUpdateAllowed(getActivity())) {
            fetchThread = new Thread(new FetchUpdateTask());
            // One step below normal priority, so the fetch yields to the UI thread.
            fetchThread.setPriority(Thread.NORM_PRIORITY - 1);
            fetchThread.setName("Fetch Update Network Thread");
            fetchThread.start();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews(false);
                }
            });
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mainView = (ViewGroup)inflater.inflate(R.layout.update_main, container, false);
        
        TextView dateText = mainView.findViewById(R.id.DateView);
        // currentUpdateInfo must be set before the fetch below starts, because FetchUpdateTask
        // compares its version against this one.
        currentUpdateInfo = new SelfUpdateInfo(getActivity());
        String date = SimpleDateFormat.getDateInstance(DateFormat.LONG).format(currentUpdateInfo.getDate()).replace(' ', '\u00A0');
        dateText.setText(getResources().getString(R.string.put_into_service, date));
        
        statusText = mainView.findViewById(R.id.status_warning);
        
        if (savedInstanceState != null && savedInstanceState.containsKey("NEW_INFO"))
            newUpdateInfo = savedInstanceState.getParcelable("NEW_INFO");
        
        historyButton = mainView.findViewById(R.id.history_button);
        progressBar = mainView.findViewById(R.id.progressBar1);
        statusDetailText = mainView.findViewById(R.id.statusView);
        Button updateButton = mainView.findViewById(R.id.update_button);
        
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                Bundle bundle = new Bundle();
                // Number of history entries to show is the version gap, but at least 2: installed
                // 57 and new 60 give 3, while a gap of 1 or less gives 2.
                bundle.putInt("HISTORY_LIMIT", Math.max(2, newUpdateInfo.getVersion() - currentUpdateInfo.getVersion()));
                bundle.putInt("HISTORY_TYPES", UpdateListAdapter.UPDTYPE_HISTORY);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WaitingActivity.class);
                
                Bundle bundle = new Bundle();
                bundle.putBoolean("NEED_RESTART", true);
                bundle.putBoolean("NEED_UPDATE", true);
                bundle.putBoolean("NEED_CHECK", true);
                intent.putExtras(bundle);
                
                startActivity(intent);
                
                // Finishing the host activity after starting WaitingActivity with the check,
                // update and restart flags keeps this screen off the back stack.
                getActivity().finish();
            }
        });
        
        fetchThread = new Thread(new FetchUpdateTask());
        fetchThread.setPriority(Thread.NORM_PRIORITY - 1);
        fetchThread.setName("Fetch New Update Thread");
        fetchThread.start();
        
        return mainView;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Any result from ProxyAuth, cancel included, repeats the check, off the main thread:
            // it waits for a fetch that may still run.
            case 1001:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onNetworkChanged();
                    }
                }).start();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
