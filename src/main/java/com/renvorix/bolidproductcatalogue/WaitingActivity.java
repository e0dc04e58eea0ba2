package com.renvorix.bolidproductcatalogue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

/**
 * Launcher screen: loads the catalogue and opens MainActivity. Without a catalogue it shows the
 * first-run wizard; with update extras (NEED_UPDATE, or UPDATE_CACHED_INFO from the notification)
 * it runs the update through UpdaterService first.
 */
public class WaitingActivity extends FragmentActivity implements UpdaterService.UpdateCallback,
        UpdateDialogFragment.UpdateResultListener, FailedUpdateDialog.FailedUpdateListener {
    private UpdaterService service;
    private SelfUpdateInfo presetInfo;
    private boolean checkOnly, forced, bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((UpdaterService.LocalBinder) binder).getService();
            // The callback must be in place before the update thread starts.
            service.setCallback(WaitingActivity.this);
            service.startUpdate(true, presetInfo, null, checkOnly, forced);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting);
        // A recreated screen finds its dialogs restored by the fragment manager.
        if (savedInstanceState != null)
            return;

        Intent intent = getIntent();
        if (intent.hasExtra("NEED_UPDATE") || intent.hasExtra("UPDATE_CACHED_INFO"))
            startUpdate((SelfUpdateInfo) intent.getParcelableExtra("UPDATE_CACHED_INFO"),
                    intent.getBooleanExtra("NEED_ASK", false), intent.getBooleanExtra("NEED_CHECK", false));
        else
            openCatalogue(false);
    }

    @Override
    protected void onDestroy() {
        if (bound)
            unbindService(connection);
        super.onDestroy();
    }

    /**
     * Opens the catalogue on the device; without one the first-run wizard asks how to get it.
     */
    private void openCatalogue(boolean forceLoad) {
        try {
            CatalogueLoader.load(this, this, MainActivity.class, forceLoad || getIntent().getBooleanExtra("NEED_RESTART", false));
        } catch (ProductCatalog.CatalogueException e) {
            UpdateFragment2.newInstance().show(getSupportFragmentManager(), "UPDATE_WIZARD");
        }
    }

    private void startUpdate(SelfUpdateInfo info, boolean ask, boolean check) {
        presetInfo = info;
        checkOnly = ask;
        forced = check;
        bound = bindService(new Intent(this, UpdaterService.class), connection, BIND_AUTO_CREATE);
    }

    /**
     * Called by the first-run wizard: RESULT_OK starts the download of the info it obtained.
     */
    public void setUpdateResult(int resultCode, SelfUpdateInfo info) {
        if (resultCode == RESULT_OK)
            startUpdate(info, false, false);
        else
            finish();
    }

    /**
     * An update was found and waits: ask whether to get it now.
     */
    @Override
    public void onSuccess(SelfUpdateInfo info) {
        UpdateDialogFragment.newInstance(info, 0, this).show(getSupportFragmentManager(), "UPDATE_DIALOG");
    }

    @Override
    public void onResult(boolean updateNow) {
        if (service == null)
            return;
        if (updateNow)
            service.resume();
        else
            service.cancel();
    }

    /**
     * The run is over: downloaded (uptodate), nothing new or put off (no exception), or failed.
     */
    @Override
    public void onError(Throwable ex, boolean uptodate, SelfUpdateInfo info) {
        if (ex == null) {
            if (uptodate)
                Catalogueapp.setFirstRunDone();
            openCatalogue(uptodate);
        } else if (!isFinishing()) {
            String details = ex + (ex.getCause() != null ? "\n" + ex.getCause() : "");
            FailedUpdateDialog.newInstance("Ошибка обновления", "Не удалось обновить каталог.", details,
                    Catalogueapp.getErrorCode()).show(getSupportFragmentManager(), "FAILED_UPDATE");
        }
    }

    /**
     * 500: go on with the catalogue on the device, if any; 100: leave.
     */
    @Override
    public void onFailedUpdateAction(int action) {
        if (action == 500)
            openCatalogue(false);
        else
            finish();
    }
}
