/*
 * Holds a country id and a set of domain fragments. matchesUrl reports whether a URL's host
 * contains any of those fragments. VideoParser uses it to refuse pages on listed domains.
 */
package com.downloader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;

public class CountryDomains {
	private String countryId;
	private HashSet<String> domains;
	public String getCountryId() {
		return countryId;
	}

	public void setDomains(HashSet<String> domains) {
		this.domains = domains;
	}

	public boolean matchesUrl(String url) {
		try {
			URI uri = new URI(url);
			String host = uri.getHost();
			Iterator<String> iterator = domains.iterator();
			while (iterator.hasNext()) {
				// This is a substring test, not an exact host match. A fragment "example.com"
				// matches the host "m.example.com" and also "notexample.com".
				if (host.contains(iterator.next())) {
					return true;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Also reached when the URL cannot be parsed, so a malformed URL never matches.
		return false;
	}

	public HashSet<String> getDomains() {
		return domains;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}
}
