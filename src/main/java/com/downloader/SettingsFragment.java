/*
 * Settings screen for choosing the search engine, turning wifi-only downloads on or off, opening
 * the app store page and contacting the developer. onCreateView finds the views, loads current
 * values from SearchEngineManager and DownloadManager into them, and only then attaches listeners.
 * Because the switch is set before its listener exists, the starting value is neither written back
 * nor tracked. Each later change is stored in the matching manager and recorded with Analytics.
 */
package com.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import downloader.smalltool.com.downloader.R;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout rootView;
    private DownloadManager downloadManager;
    private TextView searchTitle;
    /**
     * Index picked in the engine dialog. It starts at the manager's current index and takes effect
     * only when OK is pressed.
     */
    private int selectedEngine;
    private SearchEngineManager searchEngines;
    private SwitchCompat wifiSwitch;
    /**
     * Built on the first tap and reused afterwards, so the dialog is created only once per view.
     */
    private AlertDialog engineDialog;

    private void initViews(View view) {
        rootView = (LinearLayout) view;
        searchTitle = (TextView) view.findViewById(R.id.tv_search_title);
        wifiSwitch = (SwitchCompat) view.findViewById(R.id.switchCompat_wifi);
    }

    /**
     * Must run after initViews, because it writes into searchTitle and wifiSwitch. Loading the ad
     * here needs rootView from initViews as well.
     */
    private void setupData() {
        searchEngines = SearchEngineManager.getInstance();
        searchTitle.setText(searchEngines.getCurrentEngine().name);
        this.selectedEngine = searchEngines.getEngineIndex();
        downloadManager = DownloadManager.getInstance(getActivity());
        wifiSwitch.setChecked(downloadManager.isWifiOnly());
        loadAd();
    }

    private void setupListeners(View view) {
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stores the flag that DownloadsFragment checks before resuming all tasks.
                downloadManager.setWifiOnly(isChecked);
                Analytics.getInstance().trackEvent("设置", "点击仅WiFi下载开关", isChecked + "", 1L);
            }
        });
        view.findViewById(R.id.ll_search).setOnClickListener(this);
        view.findViewById(R.id.ll_rate_us).setOnClickListener(this);
        view.findViewById(R.id.ll_contact).setOnClickListener(this);
    }

    /**
     * Shows this screen's banner; it passes -1 as the last argument where the other screens pass
     * 0.
     */
    private void loadAd() {
        AdManager adManager = AdManager.getInstance(getActivity());
        String placementID = "YOUR_SETTINGS_PLACEMENT_ID";
        adManager.showBanner(rootView, placementID, -1);
    }

    /**
     * The search row opens the engine dialog; OK applies selectedEngine, shows the new engine's
     * name and records it. The rate and contact rows hide ads through AdManager before leaving the
     * app. Contact sends a mailto intent; if starting it throws, for example when no app handles
     * it, a help message is shown instead. The contact analytics event is sent either way.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.ll_search == id) {
            if (this.engineDialog == null) {
                this.engineDialog = new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(searchEngines.getEngineNames(), this.selectedEngine, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                selectedEngine = i;
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                searchEngines.setEngine(selectedEngine);
                                String engineTitle = searchEngines.getCurrentEngine().name;
                                searchTitle.setText(engineTitle);
                                Analytics.getInstance().trackEvent("设置", "切换搜索引擎", engineTitle, 1L);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            }
            this.engineDialog.show();
        } else if (R.id.ll_rate_us == id) {
            AdManager.getInstance(getActivity()).setVisible(false);
            CommonUtils.openMarket(getActivity());
            Analytics.getInstance().trackEvent("设置", "点击5星好评", "", 1L);
        } else if (R.id.ll_contact == id) {
            AdManager.getInstance(getActivity()).setVisible(false);
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:contact@app.example"));
                startActivity(intent);
            } catch (Exception e) {
                new AlertDialog.Builder(getContext()).setMessage(R.string.setting_help)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            Analytics.getInstance().trackEvent("设置", "点击联系开发者", "", 1L);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initViews(view);
        setupData();
        setupListeners(view);
        return view;
    }

    /**
     * Logs an event for this screen's placement string before the base class destroys the
     * fragment.
     */
    @Override
    public void onDestroy() {
        AdManager adManager = AdManager.getInstance(getActivity());
        String placementID = "YOUR_SETTINGS_PLACEMENT_ID";
        adManager.logEvent(placementID);
        super.onDestroy();
    }
}
