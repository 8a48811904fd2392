/*
 * Turns a JSON array of banner objects into a list of BannerInfo, one per element and in the same
 * order. Each missing text field becomes an empty string through optString rather than null. Any
 * malformed input yields null instead of a partial list.
 */
package com.downloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser extends JsonParser<BannerInfo> {
	public ArrayList<BannerInfo> parseBanners(String json) {
		ArrayList<BannerInfo> banners = null;
		try {
			JSONArray array = new JSONArray(json);
			banners = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				BannerInfo banner = new BannerInfo();
				banner.setBanner(item.optString("banner"));
				banner.setDesc(item.optString("desc"));
				banner.setIcon(item.optString("icon"));
				banner.setPrice(item.optString("price"));
				banner.setRating(item.optString("rating"));
				banner.setTitle(item.optString("title"));
				banner.setUrl(item.optString("url"));
				// Only the value 1 makes a banner closeable, and a missing key defaults to 1. For
				// example, "closeable":0 gives false, and an absent key gives true.
				banner.setCloseable(item.optInt("closeable", 1) == 1);
				banners.add(banner);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Drops any banners already parsed, so callers get either the full list or null.
			banners = null;
		}
		return banners;
	}
}
