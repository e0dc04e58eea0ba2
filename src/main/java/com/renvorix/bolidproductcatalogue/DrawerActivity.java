/*
 * Base activity that wires an optional navigation drawer to the action bar and routes drawer and
 * menu choices to the app's other screens. onPostCreate creates the drawer toggle only when the
 * layout has a drawer_layout view, which sets drawerEnabled; onResume then registers this as the
 * navigation listener and as the app's current activity, and onPause or onDestroy clear that
 * registration if it still points here. Drawer items are passed to onOptionsItemSelected, so the
 * drawer and the action bar share one switch.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

public abstract class DrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until onPostCreate finds a drawer layout; protected so subclasses can reach it.
     */
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * True only when onPostCreate found a drawer layout; guards the toggle-based home handling and
     * the indicator setup in onResume.
     */
    private boolean drawerEnabled = false;

    /**
     * Clears the app-wide activity only if it is still this one, so an older activity pausing or
     * being destroyed does not unset a newer one that has already registered.
     */
    private void clearCurrentActivity() {
        FragmentActivity activity = Catalogueapp.getActivity();

        if (activity != null &&
                activity.equals(this))
            Catalogueapp.setActivity(null);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * Shows the drawer indicator; without force it acts only in the task's root activity, so
     * screens opened on top keep their up arrow.
     */
    public void syncDrawerToggle(boolean force) {
        if (!isTaskRoot() && !force)
            return;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        clearCurrentActivity();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);    //null, если нет ящика

        // Handle item selection
        switch (item.getItemId()) {
            // Without a drawer, home gets default handling; in the root activity the toggle opens
            // or closes the drawer, and in any other activity home acts as back.
            case android.R.id.home:
                if (!drawerEnabled)
                    return super.onOptionsItemSelected(item);
                else {
                    if (isTaskRoot())
                    {
                        if (this.drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
                            return true;

                        return super.onOptionsItemSelected(item);
                    }
                    else
                    {
                        onBackPressed();
                        return true;
                    }
                }
            // Each drawer entry starts its screen with REORDER_TO_FRONT, which brings an existing
            // instance forward instead of creating another, then closes the drawer without
            // animation.
            case R.id.drawer_catalogue: {    //из Каталога
                Intent intent = new Intent();
                intent.setClass(getApplication(), MainActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (drawerLayout != null)
                    drawerLayout.closeDrawer(Gravity.START, false);

                return true;
            }

            case R.id.drawer_documents: {
                Intent intent = new Intent();
                intent.setClass(getApplication(), BooksActivity.class);

                // Documents and normatives both open BooksActivity, told apart by the XML file
                // name and by a title passed as an int string resource id.
                intent.putExtra("PARAM_XML_NAME", "booklets.xml");
                intent.putExtra("PARAM_NAME", R.string.menu_title_booklets);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (drawerLayout != null)
                    drawerLayout.closeDrawer(Gravity.START, false);

                return true;
            }

            case R.id.drawer_normatives: {
                Intent intent = new Intent();
                intent.setClass(getApplication(), BooksActivity.class);

                intent.putExtra("PARAM_XML_NAME", "normatives.xml");
                intent.putExtra("PARAM_NAME", R.string.menu_title_normatives);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (drawerLayout != null)
                    drawerLayout.closeDrawer(Gravity.START, false);

                return true;
            }

            case R.id.drawer_history: {
                Intent intent = new Intent();
                intent.setClass(getApplication(), HistoryActivity.class);

                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("HISTORY_LIMIT", 5);    //возможность уменьшить показываемое количество
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (drawerLayout != null)
                    drawerLayout.closeDrawer(Gravity.START, false);

                return true;
            }

            case R.id.drawer_videos: {
                Intent intent = new Intent();
                intent.setClass(getApplication(), VideosActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (drawerLayout != null)
                    drawerLayout.closeDrawer(Gravity.START, false);

                return true;
            }

            case R.id.drawer_update: {
                Intent intent = new Intent();
                intent.setClass(getApplication(), UpdateActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (drawerLayout != null)
                    drawerLayout.closeDrawer(Gravity.START, false);

                return true;
            }

            case R.id.drawer_settings: {
                Intent intent = new Intent();
                intent.setClass(getApplication(), SettingsActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (drawerLayout != null)
                    drawerLayout.closeDrawer(Gravity.START, false);

                return true;
            }

            case R.id.drawer_about: {
                Intent intent = new Intent();
                intent.setClass(getApplication(), AboutActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (drawerLayout != null)
                    drawerLayout.closeDrawer(Gravity.START, false);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        Catalogueapp.clearInForeground();
        clearCurrentActivity();

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toggle is created once per instance; a later onPostCreate call keeps the first one.
        if (drawerToggle == null) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);    //null, если нет ящика
            if (drawerLayout != null)
            {
                // Создаем класс ActionBarDrawerToggle, который позволит нам
                //ящик открывать-закрывать + сам рисует кнопку в панели действий.
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                    @Override
                    public void onDrawerStateChanged(int i) {
                        super.onDrawerStateChanged(i);
                    }
                };
                drawerEnabled = true;

                // Устанавливаем описанный прослушиватель.
                drawerLayout.addDrawerListener(drawerToggle);
            }
            else
                drawerEnabled = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Catalogueapp.setInForeground();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        NavigationView navigationView = findViewById(R.id.navigation);
        if (navigationView != null)
            navigationView.setNavigationItemSelectedListener(this);

        // The root activity shows the drawer indicator; any other activity turns it off so the up
        // arrow shows.
        if (drawerEnabled) {
            if (isTaskRoot())
            {
                updateDrawerIndicator();
                drawerToggle.syncState();
            }
            else
                refreshDrawerIndicator();
        }

        // After registering, the current activity's options menu is invalidated so it is rebuilt.
        Catalogueapp.setActivity(this);
        FragmentActivity activity = Catalogueapp.getActivity();

        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    /**
     * Turns the drawer indicator off so the action bar shows the up arrow; home-as-up is switched
     * off and on around the change, then syncState redraws the toggle.
     */
    public void refreshDrawerIndicator() {
        ActionBar actionBar = getSupportActionBar();

        if (drawerToggle != null && actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            drawerToggle.syncState();
        }
    }

    /**
     * Same as syncDrawerToggle(false): acts only in the task's root activity.
     */
    public void updateDrawerIndicator() {
        syncDrawerToggle(false);
    }
}
