/*
 * Extends BaseResult with two image URLs, url and url_small, stored as given with no check that
 * either is set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class ImageResult extends BaseResult {
	private String url_small;
	private String url;

	public String getUrl_small() {
		return url_small;
	}

	public void setUrl_small(String url_small) {
		this.url_small = url_small;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	

}
