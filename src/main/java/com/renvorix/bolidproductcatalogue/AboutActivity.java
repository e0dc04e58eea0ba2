/*
 * Shows the about screen inside the drawer layout, with the app name and, on the next line, the
 * app's version code.
 */
package com.renvorix.bolidproductcatalogue;

import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends DrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + "\nВерсия " + Catalogueapp.getVersionCode());
    }
}
