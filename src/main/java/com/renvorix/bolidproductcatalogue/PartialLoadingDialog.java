/*
 * Shows a dialog-styled activity that offers three ways out for a set of update categories:
 * cancel, open PartialLoadingActivity, or mark the given categories as checked and start a full
 * update through WaitingActivity. The category ids and message text come from the launching intent
 * on first creation and from saved state after recreation. The full-update button is enabled only
 * while UpdateChecker allows automatic updates. It is checked again on every network change that
 * NetworkStatusListener reports, and that listener holds this activity from onCreate until
 * onDestroy.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class PartialLoadingDialog extends AppCompatActivity
        implements NetworkStatusListener.NetworkChangeListener {
    /**
     * Ids of the categories to mark as checked on a full update; read once in onCreate and saved
     * in onSaveInstanceState under the same key.
     */
    private int[] categoryIds;
    private String text;
    
    TextView messageView;
    
    Button partialLoadButton;
    Button cancelButton;
    Button updateButton;
    
    
    /**
     * Called by NetworkStatusListener; re-runs the enable check so the update button follows the
     * current auto-update permission.
     */
    @Override
    public void onNetworkChanged() {
        refreshUpdateButton();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        NetworkStatusListener.registerListener(this);
    
        // Touching outside closes the activity, and the transparent window background lets the
        // layout look like a floating dialog.
        this.setFinishOnTouchOutside(true);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    
        if (savedInstanceState != null) {
            categoryIds = savedInstanceState.getIntArray("UPDATE_CATEGORIES");
            text = savedInstanceState.getString("TEXT");
        } else {
            // Both extras are required on first launch; a missing key stops creation with a
            // RuntimeException instead of showing an empty dialog.
            if (!getIntent().getExtras().containsKey("UPDATE_CATEGORIES"))
                throw new RuntimeException("Intent must contain UPDATE_CATEGORIES.");
            categoryIds = getIntent().getIntArrayExtra("UPDATE_CATEGORIES");
            if (!getIntent().getExtras().containsKey("TEXT"))
                throw new RuntimeException("Intent must contain TEXT.");
            text = getIntent().getStringExtra("TEXT");
        }
        
        this.setContentView(R.layout.activity_partial_loading_dialog);
    
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        partialLoadButton = findViewById(R.id.settings_button);
        partialLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PartialLoadingActivity.class);
                startActivity(intent);
                // Finishing after the launch keeps this dialog off the back stack.
                finish();
            }
        });
        
        updateButton = findViewById(R.id.full_update_button);
        // refreshUpdateButton dereferences updateButton, so it runs only after the view has been
        // found.
        refreshUpdateButton();
        
        messageView = findViewById(R.id.message);
        messageView.setText(text);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the listener stops calling back into this
        // destroyed activity.
        NetworkStatusListener.unregisterListener(this);
    }
    
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("UPDATE_CATEGORIES", categoryIds);
        outState.putString("TEXT", text);
    }
    
    /**
     * Loads the saved category table, sets checked on each requested id and writes the table back.
     * Ids with no category are skipped, and a repeated id only sets the same flag again. If
     * loading returns null, nothing is saved. An IOException is printed and swallowed, so the
     * caller goes on as if the categories had been applied.
     */
    public void applyCategoryUpdates() {
        SparseArray<SelfUpdateInfo.UpdateCategory> categories;
        
        try {
            categories = SelfUpdateInfo.UpdateCategory.loadCategories(this);
            if (categories == null) {
                Log.w("PartialLoadingDialog", "categories is null!");
                return;
            }
            
            for (int id : categoryIds) {
                SelfUpdateInfo.UpdateCategory category = categories.get(id);
                if (category == null)
                    continue;
                category.setChecked(true);
            }
    
            SelfUpdateInfo.UpdateCategory.saveCategories(categories, this);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Installs the full-update click action and sets enabled from
     * UpdateChecker.isAutoUpdateAllowed; each call replaces the previous listener, so repeated
     * calls still leave one action.
     */
    public void refreshUpdateButton() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Categories are saved before WaitingActivity starts, so the update it runs sees
                // them checked; the three flags ask it to check, update and restart.
                applyCategoryUpdates();
        
                Intent intent = new Intent(getApplicationContext(), WaitingActivity.class);
        
                Bundle bundle = new Bundle();
                bundle.putBoolean("NEED_RESTART", true);
                bundle.putBoolean("NEED_UPDATE", true);
                bundle.putBoolean("NEED_CHECK", true);
                intent.putExtras(bundle);
        
                startActivity(intent);
        
                finish();
            }
        });
    
        if (UpdateChecker.isAutoUpdateAllowed(this))
            updateButton.setEnabled(true);
        else
            updateButton.setEnabled(false);
    }
}
