/*
 * Keeps the article cache of category 4. fetchArticle asks ArticleWebFetcher for up to five
 * articles of keyword 6; cacheArticles stores each image through ImageCache under category 4 and
 * writes the response as JSON with image URLs replaced by local paths. loadArticle reads that JSON
 * back, and clearArticles removes the images it lists. A failed fetch schedules a retry alarm for
 * category 4 inside the fetcher, and when retries run out the fetcher calls clearArticles here.
 */
package com.valneria.mobile_phone.lamembers.utils.articles;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.cache.ImageCache;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SingleCategoryArticleManager {
    /**
     * Same rule as the multi-category manager: the JSON is written only when every image was
     * cached, so one failed image keeps the previous JSON for category 4.
     */
    private void cacheArticles(ArticlesResponse articlesResponse) {
        Logger.logInfo("cacheArticlesInfo execution");
        ImageCache imageCache = new ImageCache();

        if (articlesResponse.getArticles() == null) {
            Logger.logError("articles[] is null");
            return;
        }
        int i = 0;
        while (i < articlesResponse.getArticles().length) {
            String filePath = imageCache.cacheUrlImage(4, articlesResponse.getArticles()[i].getImageUrl(), i);
            if (filePath == null) {
                Logger.logError("Failed to cache Image");
                break;
            }

            articlesResponse.getArticles()[i].setImageUrl(filePath);

            i++;
        }

        if (i == articlesResponse.getArticles().length) {
            Gson gson = new GsonBuilder().setLenient().create();

            try {
                imageCache.cacheJson(gson.toJson(articlesResponse), 4);
            } catch (Exception e) {
                Logger.logInfo("cacheArticlesInfo:" + e.getMessage());
            }
        }
    }

    private ArticlesResponse fetchArticle(String jwt) {
        Logger.logInfo("getArticleCollector execution");
        ArticleWebFetcher articleWeb = new ArticleWebFetcher();

        String baseUrl = AppConfig.getBaseUrl();

        int[] categoryId = {4};
        int[] keywordId = {6};

        ArticlesResponse[] articlesResponse = articleWeb.fetchArticlesFromWeb(baseUrl, jwt, categoryId, 0,
                5, keywordId);
        // fetchArticlesFromWeb returns one element per keyword, so index 0 always exists; its
        // articles are null when the fetch failed or was not retried.
        return articlesResponse[0];
    }

    /**
     * Only the images listed in the cached JSON are removed; the JSON file is left in place.
     */
    public void clearArticles() {
        Logger.logInfo("clearArticleInfo execution");
        ImageCache imageCache = new ImageCache();
        ArticlesResponse articlesResponse = loadArticle();
        if (articlesResponse.getArticles() != null) {
            for (int i = 0; i < articlesResponse.getArticles().length; ++i) {
                imageCache.clearImage(articlesResponse.getArticles()[i].getImageUrl());
            }
        }
    }

    public void fetchAndCacheArticle(String jwt) {
        Logger.logInfo("getArticleInfoAndCache execution");
        ArticlesResponse articlesResponse = fetchArticle(jwt);
        if (articlesResponse.getArticles() == null) {
            Logger.logError("There is no RSS Information");
        } else {
            // Unlike the multi-category manager, a first fetch here is only logged and no widget
            // layout is refreshed.
            if (loadArticle().getArticles() == null) {
                Logger.logInfo("first get articles information");
            }
            cacheArticles(articlesResponse);
        }
    }

    /**
     * Starts from an empty response, so a missing JSON file or a parse exception returns an
     * ArticlesResponse with null articles.
     */
    public ArticlesResponse loadArticle() {
        Logger.logInfo("loadArticleInfo execution");

        ArticlesResponse articlesResponse = new ArticlesResponse();
        String json;
        json = new ImageCache().getCachedJson(4);
        if (json == null) {
            Logger.logWarn("Failed to load JSON");
        } else {
            try {
                Gson gson = new GsonBuilder().setLenient().create();
                articlesResponse = gson.fromJson(json, ArticlesResponse.class);
                Logger.logInfo("Success to load JSON");
            } catch (Exception e) {
                Logger.logWarn("Failed to load JSON");
            }
        }
        return articlesResponse;
    }
}
