package com.renvorix.bolidproductcatalogue;

import android.os.Bundle;

public class SettingsActivity extends DrawerActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        // Set here too: Back finishes the activity, which fixes the result, before onPause runs.
        setResult(RESULT_OK);
    }
    
    @Override
    protected void onPause() {
        Catalogueapp.clearInForeground();
        super.onPause();
        // RESULT_OK is set on every pause, so the caller always receives it.
        setResult(RESULT_OK);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Catalogueapp.setInForeground();
    }
}
