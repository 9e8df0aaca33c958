/*
 * Base activity that subclasses configure through abstract hooks. onCreate calls the subclass's
 * setContentView, then either hides the support action bar or enables its Up arrow according to
 * isParentReachable. After creation, onPostCreate reads the primary color and a toolbar text color
 * from the theme and hands both to onToolbarSwatchReady. Pressing Home while a parent is reachable
 * opens a list dialog built from getParentClassNamesArray and starts the chosen activity by its
 * class name.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With no support action bar, neither the Up arrow nor hiding is applied and creation goes
        // on.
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
        // -1 is passed as the secondary color when the theme has no toolbar_theme attribute, that
        // is, when resolveThemeResource returns 0.
        int secondaryColor = -1;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), secondaryColor);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the chooser only when a parent is reachable; otherwise the item falls through
        // to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            showNavigation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void showNavigation() {
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Keeps the simple class name, e.g. a.b.MainActivity gives MainActivity, looked up as
            // string MainActivity_activity_title; a name with no dot is used whole, since
            // lastIndexOf gives -1 and the substring starts at 0. With no such resource the bare
            // name becomes the title.
            String name = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
            titles[i] = titleId != 0 ? getString(titleId) : name;
        }
        new AlertDialog.Builder(this)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes titles, built in the same order as classNames, so the
                        // entry at that index is the activity the user picked.
                        startActivity(new Intent().setClassName(AndromoActivity.this, classNames[which]));
                    }
                })
                .show();
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int primaryColor, int secondaryColor);

    protected abstract void setContentView();

    public static class ParentChecker {

        /**
         * A parent counts as reachable when at least one listed class differs from the activity's
         * own class; an empty list, or one holding only its own name, gives false.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
