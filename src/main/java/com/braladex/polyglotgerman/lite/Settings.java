/*
 * Preference screen built from the settings XML resource, hosted in a plain PreferenceActivity but
 * given AppCompat styling through a lazily created AppCompatDelegate. Lifecycle callbacks, title,
 * menu inflation and content-view calls are forwarded to that delegate, so views and the action
 * bar come from AppCompat. The activity listens to the default shared preferences from onCreate
 * until onDestroy. A change to the theme key starts Main with CLEAR_TOP, so any activities above
 * an existing Main in the task are finished.
 */
package com.braladex.polyglotgerman.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.talvenix.polyglotgerman.Main;

import util.ThemeUtils;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before the delegate and super.onCreate run, so every view inflated
        // afterwards uses it.
        ThemeUtils.applyTheme(this);
        // The view factory is installed before super.onCreate because AppCompat can only intercept
        // inflation if no other factory is set yet.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The activity itself is the listener, and onDestroy removes it, so callbacks only arrive
        // while this screen exists.
        preferences.registerOnSharedPreferenceChangeListener(this);

    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    @Override
    protected void onDestroy() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistering comes before super.onDestroy; the delegate is torn down last, after the
        // framework has finished its own teardown.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Passing true makes the style override attributes already present in the theme.
        theme.applyStyle(resid, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * Support library version of {@link PreferenceActivity#invalidateOptionsMenu}.
     * <p>
     * Invalidate the activity's options menu.
     * This will cause relevant presentations of the menu to fully update.
     */
    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This id is the one the action bar sends for its up arrow.
        if (item.getItemId() == android.R.id.home) {
            // the action bar's up button goes back
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the theme key restarts screens; any other key is just stored by the preference
        // framework.
        if (key.equals("pref_key_theme"))
        {
            Intent i = new Intent(this, Main.class);
            // CLEAR_TOP finishes the activities that sit above Main in the task, including this
            // one, so the user returns to Main.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Setting the title on the delegate as well lets the AppCompat action bar show it.
        getDelegate().setTitle(title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload goes through the delegate so the content is placed inside
        // AppCompat's decor view.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * Created on first use, which is the installViewFactory call in onCreate; every later
     * forwarding method reuses that same instance.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
    private AppCompatDelegate delegate;
}
