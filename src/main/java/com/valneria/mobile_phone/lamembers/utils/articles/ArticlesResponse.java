/*
 * Gson model of the articles reply. The article managers also write it to and read it from their
 * cached JSON, so these serialized names are the cache's keys too.
 */
package com.valneria.mobile_phone.lamembers.utils.articles;

import com.google.gson.annotations.SerializedName;

public class ArticlesResponse {
	/**
	 * Stays null when the key is absent or nothing was fetched; callers treat null, not an empty
	 * array, as "no articles".
	 */
	@SerializedName("articles")
	private Article[] articles = null;

	public Article[] getArticles() {
		return articles;
	}

	public void setArticles(Article[] articles) {
		this.articles = articles;
	}

	/**
	 * Gson fills every field, including those without getters, and writes them all back when the
	 * managers cache the response. After caching, imageUrl holds a local file path instead of the
	 * remote URL, and linkUrl holds the app home path set by the fetcher.
	 */
	public static class Article {
		@SerializedName("id")
		private int id;
	    @SerializedName("start_date")
	    private String startDate;
	    @SerializedName("permalink")
        private String permalink;
	    @SerializedName("title")
	    private String title;
	    @SerializedName("body")
	    private String body;
	    @SerializedName("media_name")
	    private String mediaName;
	    @SerializedName("link_url")
	    private String linkUrl;
	    @SerializedName("image_url")
	    private String imageUrl;
	    @SerializedName("is_new")
	    private int isNew;

        public int getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getMediaName() { return mediaName; }

        public String getPermalink() { return permalink; }

        public String getTitle() { return title; }

        public void setImageUrl(String Url) {
            this.imageUrl = Url;
        }

        public void setLinkUrl(String Url) {
            this.linkUrl = Url;
        }
    }
}
