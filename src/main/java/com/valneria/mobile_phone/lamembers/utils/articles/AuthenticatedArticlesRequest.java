package com.valneria.mobile_phone.lamembers.utils.articles;

import com.google.gson.annotations.SerializedName;

/**
 * Body of apis/v3/article for a signed-in user: ArticlesRequest plus the JWT as "token".
 */
public class AuthenticatedArticlesRequest {
    @SerializedName("model")
    final String model;

    @SerializedName("token")
    final String token;

    @SerializedName("is_new")
    final int isNew;

    @SerializedName("limit")
    final int limit;

    @SerializedName("keyword_id")
    final int keywordId;

    public AuthenticatedArticlesRequest(String model, String jwt, int isNew, int limit, int keywordId) {
        this.model = model;
        this.token = jwt;
        this.isNew = isNew;
        this.limit = limit;
        this.keywordId = keywordId;
    }
}
