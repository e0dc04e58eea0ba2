/*
 * Asks the user for proxy credentials. The message names the proxy host taken from HttpRequester,
 * and the enter button stores the login and password there and finishes with RESULT_OK. Leaving by
 * Back returns the default canceled result. Pause and resume keep the app-wide foreground flag in
 * step with this screen.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpRequester;

public class ProxyAuth extends FragmentActivity {
    private EditText loginField = null;
    private EditText passwordField = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_auth);
    
        TextView message = findViewById(R.id.proxy_auth_message);
        message.setText(String.format(getResources().getString(R.string.proxy_auth_msg), HttpRequester.getProxyHost()));
        
        loginField = findViewById(R.id.login);
        passwordField = findViewById(R.id.password);
        
        Button enterButton = findViewById(R.id.enter_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Credentials go into HttpRequester, where requests made through it can use them;
                // empty fields are stored as empty strings.
                HttpRequester.setProxyCredentials(loginField.getText().toString(), passwordField.getText().toString());
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
    
    @Override
    protected void onPause() {
        Catalogueapp.clearInForeground();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Catalogueapp.setInForeground();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
