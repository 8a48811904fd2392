/*
 * Holds one banner's title, description, link, image references, rating and price as strings, plus
 * a flag for whether the user may close it. BannerParser fills it from JSON; several fields can be
 * set but have no getter.
 */
package com.downloader;

public class BannerInfo {
	private String title, desc, url, icon, banner, rating, price;
	/**
	 * Defaults to true, so a banner that never calls setCloseable can be closed.
	 */
	private boolean closeable = true;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCloseable(boolean closeable) {
		this.closeable = closeable;
	}

	public String getDesc() {
		return desc;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public String getUrl() {
		return url;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isCloseable() {
		return closeable;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
