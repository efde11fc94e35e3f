/*
 * Keeps the article caches of categories 3 and 5. One fetch covers both (keyword 99 for category 3
 * and keyword 6 for category 5, four articles each); each article's image is stored through
 * ImageCache, and the response is saved as JSON per category with image URLs replaced by local
 * paths. loadArticles reads those files back, and clearArticles uses them to find the images to
 * remove. The category order {3, 5} is repeated in fetchArticles, fetchAndCacheArticles and
 * loadArticles, and results are matched across them by index, so all three must stay in the same
 * order. When a category is cached for the first time, the three widget layouts are refreshed.
 */
package com.valneria.mobile_phone.lamembers.utils.articles;

import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.cache.ImageCache;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.utils.update.WidgetUpdater;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class MultiCategoryArticleManager {
    /**
     * Images are cached one by one under their index, and each article's imageUrl is rewritten in
     * place to the returned path. The first failure stops the loop and no JSON is written, so the
     * category keeps its earlier JSON.
     */
    private void cacheArticles(int categoryId, ArticlesResponse articlesResponse) {
        Logger.logInfo("cacheArticlesInfo execution");
        ImageCache imageCache = new ImageCache();

        if (articlesResponse.getArticles() == null) {
            Logger.logError("articles[] is null");
            return;
        }
        int i = 0;
        while (i < articlesResponse.getArticles().length) {
            String filePath = imageCache.cacheUrlImage(categoryId, articlesResponse.getArticles()[i].getImageUrl(), i);
            if (filePath == null) {
                Logger.logError("Failed to cache Image");
                break;
            }

            articlesResponse.getArticles()[i].setImageUrl(filePath);

            i++;
        }

        // i reaches the length only when no image failed; an empty articles array also passes (0
        // == 0), so an empty list is written.
        if (i == articlesResponse.getArticles().length) {
            Gson gson = new GsonBuilder().setLenient().create();

            try {
                imageCache.cacheJson(gson.toJson(articlesResponse), categoryId);
            } catch (Exception e) {
                Logger.logInfo("cacheArticlesInfo:" + e.getMessage());
            }
        }
    }

    private ArticlesResponse[] fetchArticles(String jwt) {
        Logger.logInfo("getArticleCollector execution");
        ArticleWebFetcher articleWeb = new ArticleWebFetcher();

        String baseUrl = AppConfig.getBaseUrl();

        // Pairs by index: category 3 with keyword 99 and category 5 with keyword 6.
        int[] categoryId = {3, 5};
        int[] keywordId = {99, 6};

        return articleWeb.fetchArticlesFromWeb(baseUrl, jwt, categoryId, 0,
                4, keywordId);
    }

    /**
     * Removes only the images listed in the cached JSON; the JSON files themselves are not touched
     * here.
     */
    public void clearArticles() {
        Logger.logInfo("clearArticleInfo execution");
        ImageCache imageCache = new ImageCache();
        ArticlesResponse[] articlesResponses = loadArticles();
        for (int i = 0; i < articlesResponses.length; i++) {
            if (articlesResponses[i].getArticles() != null) {
                for (int j = 0; j < articlesResponses[i].getArticles().length; ++j) {
                    imageCache.clearImage(articlesResponses[i].getArticles()[j].getImageUrl());
                }
            }
        }
    }

    /**
     * first becomes true if any category with fresh articles had no cached articles before this
     * call. A category whose fetch returned null articles is skipped and keeps its old cache.
     */
    public void fetchAndCacheArticles(String jwt) {
        Logger.logInfo("getArticleInfoAndCache execution");
        ArticlesResponse[] articlesResponses = fetchArticles(jwt);
        int[] categoryId = {3, 5};
        boolean first = false;

        // 各カテゴリの記事を取得するループ
        for (int i = 0; i < articlesResponses.length; i++) {
            if (articlesResponses[i].getArticles() == null) {
                Logger.logError("There is no RSS Information");
            } else {
                // This must be checked before cacheArticles writes the new JSON, or the category
                // would always look already cached. Index i matches loadArticles' order {3, 5}.
                if (loadArticles()[i].getArticles() == null) {
                    Logger.logInfo("first get articles information");
                    first = true;
                }
                cacheArticles(categoryId[i], articlesResponses[i]);
            }
        }
        // 初回取得時、ウィジェットのレイアウトを更新
        if (first) {
            WidgetUpdater.updateWidgetLayout(0);
            WidgetUpdater.updateWidgetLayout(1);
            WidgetUpdater.updateWidgetLayout(2);
        }
    }

    /**
     * Always returns two non-null elements in the order {3, 5}. A missing, unreadable or
     * null-parsing file leaves that element as an empty response with null articles.
     */
    public ArticlesResponse[] loadArticles() {
        Logger.logInfo("loadArticleInfo execution");

        String json;

        int categoryId[] = {3, 5};
        ArticlesResponse[] articlesResponses = new ArticlesResponse[2];
        ImageCache imageCache = new ImageCache();

        // 各カテゴリの記事を取得するループ
        for (int i = 0; i < articlesResponses.length; i++) {
            articlesResponses[i] = new ArticlesResponse();
            json = imageCache.getCachedJson(categoryId[i]);
            if (json == null) {
                Logger.logWarn("Failed to load JSON");
            } else {
                try {
                    Gson gson = new GsonBuilder().setLenient().create();
                    ArticlesResponse loaded = gson.fromJson(json, ArticlesResponse.class);
                    if (loaded == null) {
                        Logger.logInfo("Failed to load JSON");
                    }
                    else {
                        articlesResponses[i] = loaded;
                        Logger.logInfo("Success to load JSON");
                    }
                } catch (Exception e) {
                    Logger.logWarn("Failed to load JSON");
                }
            }
        }

        return articlesResponses;
    }
}
