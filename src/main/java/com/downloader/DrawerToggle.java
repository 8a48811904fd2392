package com.downloader;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import downloader.smalltool.com.downloader.R;

/**
 * In home mode the navigation button shows a back arrow instead of the drawer indicator; a click
 * on it leaves home mode and asks the listener to show the page again.
 */
public class DrawerToggle extends ActionBarDrawerToggle {
    private ReloadListener reloadListener;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // With progress 1 the drawable is drawn as the finished back arrow, not the three bars.
        DrawerArrowDrawable arrow = new DrawerArrowDrawable(toolbar.getContext());
        arrow.setProgress(1f);
        setHomeAsUpIndicator(arrow);
        // ActionBarDrawerToggle calls this only while the drawer indicator is disabled, which is
        // home mode.
        setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home mode is left before the reload, so a listener that enters it again keeps
                // it.
                exitHomeMode();
                if (reloadListener != null) {
                    reloadListener.onReload();
                }
            }
        });
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void enterHomeMode() {
        setDrawerIndicatorEnabled(false);
    }

    public void exitHomeMode() {
        setDrawerIndicatorEnabled(true);
    }

    public interface ReloadListener {
        void onReload();
    }
}
