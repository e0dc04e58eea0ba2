/*
 * Shows the new-update layout as a floating window: the transparent background and
 * finish-on-touch-outside make it behave like a dialog, while pause and resume keep the app-wide
 * foreground flag current.
 */
package com.renvorix.bolidproductcatalogue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class UpdateActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_update);
        
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFinishOnTouchOutside(true);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Catalogueapp.clearInForeground();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Catalogueapp.setInForeground();
    }
}
