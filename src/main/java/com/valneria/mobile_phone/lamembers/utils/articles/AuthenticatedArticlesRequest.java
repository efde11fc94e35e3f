package com.valneria.mobile_phone.lamembers.utils.articles;

import com.google.gson.annotations.SerializedName;

/**
 * Body of apis/v3/article for a signed-in user: ArticlesRequest plus the JWT as "token".
 */
public class AuthenticatedArticlesRequest extends ArticlesRequest {
    @SerializedName("token")
    final String token;

    public AuthenticatedArticlesRequest(String model, String jwt, int isNew, int limit, int keywordId) {
        super(model, isNew, limit, keywordId);
        this.token = jwt;
    }
}
