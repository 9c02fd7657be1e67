package com.mivorio.dev455392.app963495;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. The theme's action bar is the toolbar; Up returns to the home screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    // Sets the screen's layout; onCreate calls it before the subclass looks up its views.
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    // The screens the home screen lists, as class names.
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    // Up is offered to the screens that the home screen lists; the theme name changes nothing here.
    static class ParentChecker {
        boolean isReachable(Activity activity, String theme) {
            return Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray())
                    .contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's primary colour; -1 leaves the icon colour to the toolbar theme.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    // Called once the toolbar colours are known; -1 means no colour.
    protected void onToolbarSwatchReady(int toolbarColor, int navBarColor) {
    }

    // Called when an ad is loaded late; subclasses fill their ad layout again.
    public void onDelayedAdLoad() {
    }

    // The flag is the subclass's and changes nothing here.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
