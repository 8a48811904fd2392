/*
 * Builds a CountryDomains for each element of a JSON array, reading its country id and its list of
 * domain strings. The result keeps the array order, and duplicate domains within one element
 * collapse in the HashSet. A null input or malformed JSON yields null.
 */
package com.downloader;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryDomainsParser extends JsonParser<CountryDomains> {
	public ArrayList<CountryDomains> parseCountryDomains(String json) {
		if (json != null) {
			try {
				JSONArray array = new JSONArray(json);
				ArrayList<CountryDomains> countryDomains = new ArrayList<>();
				// An empty array skips the loop and returns an empty list rather than null.
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) { // iterate
																// jsonArray to
																// retrieve item
						JSONObject item = array.getJSONObject(i);
						CountryDomains countryDomain = new CountryDomains();
						countryDomain.setCountryId(item
								.optString("country_id"));
						JSONArray itemArray = item.optJSONArray("domains");
						// An element without a "domains" array keeps a null domain set, which
						// callers must allow for.
						if (itemArray != null) {
							HashSet<String> domains = new HashSet<>();
							for (int j = 0; j < itemArray.length(); j++) {
								String domain =  itemArray.optString(j);
								if(domain != null){
									domains.add(domain);
								}
							}
							countryDomain.setDomains(domains);
						}
						countryDomains.add(countryDomain);
					}
				}
				return countryDomains;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null input or after a JSONException.
		return null;
	}
}
