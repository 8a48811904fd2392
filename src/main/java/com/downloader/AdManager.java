/*
 * Keeps one process-wide ad controller tied to the Activity of the first getInstance call.
 * loadCachedAd parses the ad response last saved to a cache file and keeps its first banner for
 * showDialogAd. It then always starts a fresh request, and a successful response overwrites that
 * file, so a newly fetched ad is picked up only on a later loadCachedAd call. Each request carries
 * a query of device, network, screen and package fields plus a signature derived from that query.
 */
package com.downloader;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;

import downloader.smalltool.com.downloader.App;

import java.util.ArrayList;

public class AdManager {
    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully built
     * object.
     */
    private static volatile AdManager instance;
    private boolean enabled;
    private Activity activity;
    private BannerInfo ad;
    private String adCacheKey = "myadcache";


    private AdManager(Activity activity) {
        enabled = true;
        this.activity = activity;
    }

    /**
     * Only the first call's activity is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static AdManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager(activity);
                }
            }
        }
        return instance;
    }

    public void onResume() {
    }

    public void showBanner(ViewGroup parent, String countryCode, int defaultResId) {
    }

    /**
     * The signature is the uppercased MD5 of the query followed by the package name; for a query
     * "a=1" and package "p" it hashes "a=1p".
     */
    private String sign(String params) {
        return CommonUtils.md5(params + activity.getPackageName()).toUpperCase();
    }

    private void requestDialogAd() {
        // The same query string goes into both the URL and sign, so the signature covers exactly
        // what is sent.
        final String data = buildRequestParams();
        String url = SettingsStore.getInstance().getServer("https://api.ads-service.example")
                + "/ad/v1.0/android/dialog_ads?" + data
                + "&sign=" + sign(data);
        HttpClientManager.getInstance().request(url,
                new HttpClientManager.ResponseCallback() {
                    @Override
                    public void onSuccess(String url, String response) {
                        // Only a successful response is written to the cache that loadCachedAd
                        // reads.
                        CommonUtils.saveToFile(response, adCacheKey);
                    }

                    @Override
                    public void onFailure(String url, String response) {
                    }
                }, true);

    }

    private String buildRequestParams() {
        String packageName = activity.getPackageName();
        int netWorkType = CommonUtils.getNetworkType(activity);
        String network;
        // Network type 1 maps to WIFI, 2 maps to WAP, and any other value maps to NET.
        if (netWorkType == 1) {
            network = "WIFI";
        } else if (netWorkType == 2) {
            network = "WAP";
        } else {
            network = "NET";
        }

        PackageManager pm = activity.getPackageManager();
        StringBuilder paramsAppend = new StringBuilder();
        // Resolution is the height and then the width, joined by an underscore, e.g. 1920_1080.
        paramsAppend.append("brand=").append(Build.BRAND).
                append("&is_gp_chn=" + "True").
                append("&model=").append(Build.MODEL).
                append("&network=").append(network).
                append("&os_version=").append(Build.VERSION.SDK_INT).
                append("&package_name=").append(packageName).
                append("&resolution=").append(App.instance.getScreenHeight()).
                append("_").append(App.instance.getScreenWidth()).
                append("&uid=").append(App.instance.getPseudoUniqueId());

        // If the package lookup fails, the query is returned without version_code instead of
        // failing.
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
            paramsAppend.append("&version_code=").append(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        return paramsAppend.toString();
    }

    public void onPause() {
    }


    public void loadCachedAd() {
        String data = CommonUtils.readFile(adCacheKey);

        // A null or empty cache, or one that parses to no banners, leaves ad as it was, so on a
        // first run it stays null and showDialogAd returns false.
        if (data != null && data.length() > 0) {
            ArrayList<BannerInfo> ads = new BannerParser().parseBanners(data);
            if (ads != null && ads.size() > 0) {
                ad = ads.get(0);
            }
        }

        requestDialogAd();
    }

    public boolean showDialogAd() {

        if (ad == null) {
            return false;
        }
        new AdDialog(activity).setAdInfo(ad).show();
        return true;
    }

    public void logEvent(String event) {

    }

    public void setVisible(boolean visible) {
    }


}
