/*
 * Holds four values fixed at construction. Gson writes them under the snake_case keys the
 * annotations name. AuthenticatedArticlesRequest adds "token" to this same body.
 */
package com.valneria.mobile_phone.lamembers.utils.articles;

import com.google.gson.annotations.SerializedName;

/**
 * Body of apis/v3/article when no JWT is held.
 */
public class ArticlesRequest {
    @SerializedName("model")
    final String model;

    @SerializedName("is_new")
    final int isNew;

    @SerializedName("limit")
    final int limit;

    @SerializedName("keyword_id")
    final int keywordId;

    public ArticlesRequest(String model, int isNew, int limit, int keywordId) {
        this.model = model;
        this.isNew = isNew;
        this.limit = limit;
        this.keywordId = keywordId;
    }
}
