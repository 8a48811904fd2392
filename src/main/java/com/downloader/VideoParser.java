/*
 * Base for page parsers that turn a supported URL into a MediaInfo. submitUrl drops unsupported or
 * repeated URLs and refuses blocked domains, then posts msgCheck to a worker thread. There
 * buildTask runs and its result is checked against known downloads. The outcome goes to the main
 * thread and then to the callback, with message giving any reason.
 */
package com.downloader;

import downloader.smalltool.com.downloader.App;
import downloader.smalltool.com.downloader.R;

import java.util.HashSet;

public abstract class VideoParser implements EventBus.EventListener {
	public interface ParseCallback {
		void onResult(boolean choosable, String message, MediaInfo entity);
	}

	final int msgCheck = 1;
	final int msgSuccess = 2;
	final int msgFailure = 3;

	private MediaInfo pendingTask;
	String message, tag = "";
	String currentUrl;
	private String lastUrl;
	private ParseCallback callback;
	private CountryDomains domainRules;

	public VideoParser() {
	}

	public VideoParser setCallback(ParseCallback callback) {
		this.callback = callback;
		return this;
	}

	public void clearDomainRules() {
		domainRules = null;
	}

	@Override
	public void onResult(int what, int arg1, int arg2, Object obj) {
		if (msgCheck == what) {
			pendingTask = buildTask();
			if (pendingTask == null) {
				EventBus.postMain(this, msgFailure);
			} else {
				// Returns null if the manager was never created, and the duplicate check is then
				// skipped.
				DownloadManager downloadManager = DownloadManager.getInstance(null);
				if (downloadManager != null && downloadManager.isKnown(pendingTask)) {
					message = App.instance.getResources().getString(
							R.string.file_already_exists);
					EventBus.postMain(this, msgFailure);
				} else {
					EventBus.postMain(this, msgSuccess);
				}
			}
		} else if (msgSuccess == what) {
			notifySuccess();
		} else if (msgFailure == what) {
			notifyFailure();
		}
	}

	public abstract MediaInfo buildTask();

	/**
	 * Later rules are merged into the first object's domain set, and its countryId is kept.
	 */
	public void mergeDomainRules(CountryDomains domainRules) {
		if (this.domainRules == null) {
			this.domainRules = domainRules;
		}else{
			HashSet<String> oldDomains = this.domainRules.getDomains();
			if(oldDomains == null){
				HashSet<String> domains = domainRules.getDomains();
				this.domainRules.setDomains(domains);
			}else if(domainRules.getDomains() != null){
				oldDomains.addAll(domainRules.getDomains());
			}
		}
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * lastUrl is recorded before the domain check, so submitting the same blocked URL again
	 * returns false without a new message.
	 */
	public boolean submitUrl(String url) {
		if (!isSupportedUrl(url) || url.equals(lastUrl)) {
			return false;
		}
		this.lastUrl = url;
		this.currentUrl = url;
		pendingTask = null;
		message = null;
		if (domainRules != null && domainRules.matchesUrl(url)) {
			message = App.instance.getResources().getString(
					R.string.about_download_laws);
			EventBus.postMain(this, msgFailure);
			return false;
		} else {
			EventBus.postWorker(this, msgCheck);
			Analytics.getInstance().trackEvent("浏览器", "打开视频网页",
					CommonUtils.getHost(url, ""), 1l);
		}
		return true;
	}

	/**
	 * Allows the same URL to be submitted again.
	 */
	public void clearLastUrl() {
		lastUrl = null;
	}

	abstract boolean isSupportedUrl(String url);

	void notifySuccess() {
		if (callback != null) {
			callback.onResult(true, message, pendingTask);
		}
	}

	/**
	 * Creates the rules object and its set when needed.
	 */
	public void addDomain(String domain) {
		if (domainRules == null) {
			domainRules = new CountryDomains();
		}
		HashSet<String> domains = domainRules.getDomains();
		if (domains == null) {
			domains = new HashSet<>();
			domainRules.setDomains(domains);
		}
		domains.add(domain);
	}

	void notifyFailure() {
		if (callback != null) {
			callback.onResult(false, message, pendingTask);
		}
	}
}
