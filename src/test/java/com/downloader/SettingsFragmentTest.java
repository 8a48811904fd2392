/*
 * Checks that settings choices are stored and used. The search engine picked in a list dialog
 * drives the browser's searches, and the Wi-Fi-only switch drives DownloadManager; both survive
 * resetApp and a new MainActivity. The rate and contact rows start market and mail intents, and
 * the contact row shows a help dialog when no activity takes the mail intent.
 */
package com.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import downloader.smalltool.com.downloader.MainActivity;
import downloader.smalltool.com.downloader.R;

import static com.downloader.BrowserFragmentTest.enter;
import static com.downloader.BrowserFragmentTest.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppTestCase {

    /**
     * Settings are opened through showSettings on the activity from startMain rather than by a tab
     * click.
     */
    private static MainActivity startSettings() throws Exception {
        MainActivity activity = startMain();
        activity.showSettings();
        return activity;
    }

    @Test
    public void chosenEngineSearchesNextAndIsKept() throws Exception {
        MainActivity activity = startSettings();
        activity.findViewById(R.id.ll_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 2 of the engine list is marked and confirmed, and the title row then shows that
        // engine's name.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Bing", ((TextView) activity.findViewById(R.id.tv_search_title)).getText().toString());
        activity.findViewById(R.id.nav_browser).performClick();
        enter(activity, "cat");
        assertEquals("https://m.bing.com/search?q=cat", lastUrl(activity));
        // After resetApp and a new startMain, a search still uses the same engine, so the choice
        // was stored and not only held in memory.
        resetApp();
        activity = startMain();
        enter(activity, "dog");
        assertEquals("https://m.bing.com/search?q=dog", lastUrl(activity));
    }

    @Test
    public void wifiOnlySwitchIsKept() throws Exception {
        SwitchCompat wifi = (SwitchCompat) startSettings().findViewById(R.id.switchCompat_wifi);
        // The switch starts checked, and one click turns Wi-Fi-only off in DownloadManager at
        // once; it is still off after a reset.
        assertTrue(wifi.isChecked());
        wifi.performClick();
        assertFalse(DownloadManager.getInstance(null).isWifiOnly());
        resetApp();
        wifi = (SwitchCompat) startSettings().findViewById(R.id.switchCompat_wifi);
        assertFalse(wifi.isChecked());
        assertFalse(DownloadManager.getInstance(null).isWifiOnly());
    }

    @Test
    public void rateUsAndContactStartIntentsOrShowHelp() throws Exception {
        MainActivity activity = startSettings();
        activity.findViewById(R.id.ll_rate_us).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        activity.findViewById(R.id.ll_contact).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@app.example", mail.getDataString());
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents no
        // activity resolves, so the second contact click cannot start the mail intent and the help
        // dialog appears instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.ll_contact).performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.setting_help),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
    }
}
