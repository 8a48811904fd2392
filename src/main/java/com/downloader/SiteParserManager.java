/*
 * Builds three video parsers that share one callback and gives each the same base domain list.
 * Construction starts two independent network fetches, a domain blacklist and the device's
 * country, each with a limited number of retries. updateParsers runs when the blacklist arrives
 * and again if the country arrives after it. It resets every parser's rules and merges in the
 * blacklist entry for that country or "ALL". URLs are then tagged on every parser through
 * parseUrl, or offered in order through handleUrl until one accepts.
 */
package com.downloader;

import android.os.Handler;

import downloader.smalltool.com.downloader.App;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteParserManager {
    private ArrayList<VideoParser> parsers;
    private String countryCode;
    private ArrayList<CountryDomains> blacklist;
    /**
     * Checked after post-decrement, so a start of 3 allows four attempts: 3, 2, 1 and 0 pass, and
     * -1 stops.
     */
    private int ipRetries;
    private int blacklistRetries;

    public SiteParserManager(VideoParser.ParseCallback callback) {
        // Empty until the country lookup succeeds, so an earlier updateParsers matches only "ALL"
        // entries or entries whose id is empty.
        countryCode = "";
        ipRetries = 3;
        blacklistRetries = 3;
        parsers = new ArrayList<>();
        parsers.add(new YoutubeExtractor().setCallback(callback));
        parsers.add(new M3u8Extractor().setCallback(callback));
        parsers.add(new Mp4Extractor().setCallback(callback));

        String[] domains = new String[]{"youtube.com",
                "viewster.com",
                "liveleak.com",
                "vine.co",
                "9gag.com",
                "facebook.com",
                "instagram.com",
                "tumblr.com",};
        // Every parser gets the same domains before any blacklist rules apply.
        for (VideoParser parser : parsers) {
            for (String domain : domains) {
                parser.addDomain(domain);
            }
        }

        fetchBlacklist();
        fetchCountry();
    }

    private void fetchCountry() {
        // When retries run out, the parsers are still updated if the blacklist arrived, so the
        // "ALL" rules apply without a country.
        if (ipRetries-- < 0) {
            if (blacklist != null) {
                updateParsers();
            }
            return;
        }
        HttpClientManager.getInstance()
                .request(SettingsStore.getInstance().getServer("http://ip.taobao.com")
                        + "/service/getIpInfo.php?ip=myip",
                        new HttpClientManager.ResponseCallback() {
                            @Override
                            public void onFailure(String url, String html) {
                                // The Handler is bound to the calling thread's Looper.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchCountry();
                                    }
                                }, 2000);
                            }

                            @Override
                            public void onSuccess(String url, String html) {
                                // A reply counts only if it parses as JSON with data.country_id;
                                // anything else, including a JSON error, is retried like a failure
                                // after 2 seconds.
                                boolean needRetry = true;
                                if (html != null) {
                                    try {
                                        JSONObject dataObject = new JSONObject(html).optJSONObject("data");
                                        String country = null;
                                        if (dataObject != null) {
                                            country = dataObject.optString("country_id", null);
                                        }
                                        if (country != null) {
                                            needRetry = false;
                                            countryCode = country;
                                            if (blacklist != null) {
                                                updateParsers();
                                            }
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                                if (needRetry) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchCountry();
                                        }
                                    }, 2000);
                                }
                            }
                        }, false);
    }

    private void fetchBlacklist() {
        if (blacklistRetries-- < 0) {
            return;
        }
        String url = SettingsStore.getInstance().getServer("https://api.video-tools.example")
                + "/video/v1.0/domain_blacklist?app_id="
                + App.instance.getPackageName();
        HttpClientManager.getInstance().request(url, new HttpClientManager.ResponseCallback() {
            @Override
            public void onFailure(String url, String html) {
                // Blacklist failures are retried at once, with no delay.
                fetchBlacklist();
            }

            @Override
            public void onSuccess(String url, String html) {
                // A null parse result also counts as a failure and uses up a retry.
                blacklist = new CountryDomainsParser().parseCountryDomains(html);
                if (blacklist == null) {
                    fetchBlacklist();
                } else {
                    if (countryCode != null) {
                        updateParsers();
                    }
                }
            }
        }, true);
    }

    // Applies the first blacklist entry matching the current country (or "ALL") to every parser
    private void updateParsers() {
        // Rules are cleared first, so the second call, after the country arrives, replaces the
        // first call's rules instead of adding to them.
        for (VideoParser parser : parsers) {
            parser.clearDomainRules();
        }
        int size = blacklist.size();
        for (int i = 0; i < size; i++) {
            CountryDomains domain = blacklist.get(i);
            String code = domain.getCountryId();
            // Entries are checked in list order and only the first match is merged, so an "ALL"
            // entry listed before the country's own entry wins.
            if (countryCode.equals(code) || "ALL".equals(code)) {
                for (VideoParser parser : parsers) {
                    parser.mergeDomainRules(domain);
                }
                break;
            }
        }
    }

    public void resetParsers() {
        for (VideoParser parser : parsers) {
            parser.clearLastUrl();
        }
    }

    public void parseUrl(String url) {
        // A null URL is ignored; otherwise every parser gets it as its tag.
        if (url != null) {
            for (VideoParser parser : parsers) {
                parser.setTag(url);
            }
        }
    }

    public void handleUrl(String url) {
        for (VideoParser parser : parsers) {
            // Parsers are tried in the order they were added, YoutubeExtractor first, and the
            // first to return true stops the rest.
            if (parser.submitUrl(url)) {
                break;
            }
        }
    }
}
