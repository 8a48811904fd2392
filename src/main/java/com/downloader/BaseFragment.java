package com.downloader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Fragments hosted by MainActivity. Each one takes part in the options menu.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's options menu callbacks are never called.
        setHasOptionsMenu(true);
    }

    /**
     * Returns true when the fragment handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * These hooks do nothing by default. MainActivity forwards drawer events only to the visible
     * fragment.
     */
    public void onDrawerOpened(View drawerView) {
    }

    public void onDrawerStateChanged(int newState) {
    }
}
