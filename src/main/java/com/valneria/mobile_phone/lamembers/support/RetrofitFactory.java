package com.valneria.mobile_phone.lamembers.support;

import com.valneria.mobile_phone.lamembers.charging.ScheduleChargingRequest;
import com.valneria.mobile_phone.lamembers.charging.ScheduleChargingResponse;
import com.valneria.mobile_phone.lamembers.charging.SetScheduleChargingResponse;
import com.valneria.mobile_phone.lamembers.directmarketing.TokenRequest;
import com.valneria.mobile_phone.lamembers.fcm.TokenRequestBody;
import com.valneria.mobile_phone.lamembers.stepcounter.StepCountThresholdResponse;
import com.valneria.mobile_phone.lamembers.stepcounter.StepsRequest;
import com.valneria.mobile_phone.lamembers.stepcounter.TodaysStepsRequest;
import com.valneria.mobile_phone.lamembers.support.fcm.StatusWrapper;
import com.valneria.mobile_phone.lamembers.signin.ApiResponse;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticlesRequest;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticlesResponse;
import com.valneria.mobile_phone.lamembers.utils.articles.AuthenticatedArticlesRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import h.a0.f_2;
import h.a0.i;
import h.a0.k;
import h.a0.o;
import h.d_2;

import java.util.concurrent.TimeUnit;

public class RetrofitFactory {

    public static class BasicAuthInterceptor implements f.z {

        private final String authHeader;

        /**
         * The header value is computed once and sent unchanged on every request.
         */
        public BasicAuthInterceptor(String user, String pass) {
            authHeader = f.q.a(user, pass);
        }

        @Override
        public f.g0 a(f.z.a chain) {
            f.e0.a headerBuilder = chain.c().h();
            headerBuilder.c("Authorization", authHeader);
            headerBuilder.c("Content-Type", "application/x-www-form-urlencoded");
            return chain.a(headerBuilder.b());
        }
    }

    public interface ApiService {

        /**
         * Paths have no leading slash, so they are resolved under the base URL, which
         * buildRetrofit and createKyurakuRetrofit end with "/".
         */
        @o("common/authentication/rkxrkAuthenticate/encryptedToken/")
        d_2<ApiResponse> authenticate(@h.a0.t("uid") String userId, @h.a0.t("pwd") String encryptedToken,
                                      @h.a0.t("telno") String phoneNumber, @h.a0.t("modelno") String modelName,
                                      @h.a0.t("sid") String sessionId);

        @o("common/push/fcmRegist/")
        d_2<StatusWrapper> registerFcm(@h.a0.t("uid") String uid, @h.a0.t("pwd") String encryptedToken,
                                       @h.a0.t("registrationid") String phoneNumber, @h.a0.t("sid") String sessionId);

        @f_2("apis/v1/stepsThreshold")
        d_2<StepCountThresholdResponse> getStepsThreshold(
                @i("User-Agent") String ua);

        @o("apis/v1/fcmtoken")
        d_2<JsonArray> postFcmToken(
                @i("User-Agent") String ua,
                @h.a0.a TokenRequestBody token
        );

        @o("apis/v1/steps")
        d_2<JsonArray> postSteps(
                @i("User-Agent") String ua,
                @h.a0.a StepsRequest stepCount

        );

        @o("apis/v1/getUserInfo")
        d_2<TokenRequest> getUserInfo(
                @i("User-Agent") String ua,
                @h.a0.a TokenRequest token
        );

        /**
         * postArticle shares this path but sends AuthenticatedArticlesRequest instead of
         * ArticlesRequest.
         */
        @o("apis/v3/article")
        d_2<ArticlesResponse> postArticleByFilter(
                @i("User-Agent") String ua,
                @h.a0.a ArticlesRequest requestBody
        );


        @f_2("apis/v1/getScheduleCharging")
        d_2<ScheduleChargingResponse> getScheduleCharging(
                @i("User-Agent") String ua
        );

        /**
         * This header is added on top of the converter's own content type for this call only.
         */
        @k("Content-type: application/json")
        @o("apis/v1/setScheduleCharging")
        d_2<SetScheduleChargingResponse> setScheduleCharging(
                @i("User-Agent") String ua,
                @h.a0.a ScheduleChargingRequest scheduleRequest
        );
        @o("apis/v3/article")
        d_2<ArticlesResponse> postArticle(
                @i("User-Agent") String ua,
                @h.a0.a AuthenticatedArticlesRequest res
        );

        @o("apis/v1/todaysSteps")
        d_2<JsonArray> postTodaysSteps(
                @i("User-Agent") String ua,
                @h.a0.a TodaysStepsRequest stepCount
        );

    }

    /**
     * The token is captured when the service is built. After a token change, a new service must be
     * created for requests to carry the new token. Returns null when buildRetrofit fails.
     */
    public static ApiService createRetrofit(final String endpoint, final String token) {
        Logger.logInfo("createRetrofitInstance execution");
        final f.l0.a httpLoggingInterceptor = new f.l0.a();
        final f.c0.a builder = new f.c0.a();

        builder.a(
                chain -> {
                    f.e0.a requestBuilder = chain.c().h();
                    // Adds the header rather than replacing it, so an Authorization header already
                    // on the request is kept alongside this one.
                    requestBuilder.a("Authorization", "Bearer " + token);

                    return chain.a(requestBuilder.b());
                }
        );

        // Registered after the token interceptor, so the logged request already includes the
        // Authorization header.
        builder.a(httpLoggingInterceptor);
        builder.d(false);
        builder.e(false);
        builder.c(1L, TimeUnit.MINUTES);
        builder.J(30L, TimeUnit.SECONDS);
        builder.K(15L, TimeUnit.SECONDS);

        final f.c0 client = builder.b();
        return RetrofitFactory.buildRetrofit(endpoint, client);
    }


    /**
     * The username value is used as the base URL with "/" appended. Returns null if building
     * fails, and callers must check for that.
     */
    public static ApiService createKyurakuRetrofit(String username) {

        Logger.logInfo("createRetrofitClientKyuraku execution");
        final f.l0.a httpLoggingInterceptor = new f.l0.a();
        final f.c0.a builder = new f.c0.a();
        builder.a(new BasicAuthInterceptor("YOUR_API_USER", "YOUR_API_PASSWORD"));
        builder.a(httpLoggingInterceptor);

        final f.c0 client = builder.b();
        // Lenient parsing accepts JSON that strict Gson rejects, such as unquoted names or
        // single-quoted strings.
        final Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        h.u retrofit;

        try {
            retrofit = new h.u.b_2()
                    .b(username + "/")
                    .a(h.z.a.a.f(gson))
                    .f(client)
                    .d();

        } catch (IllegalArgumentException | NullPointerException | IllegalStateException e) {
            Logger.logInfo("createRetrofitClientKyuraku:" + e.getMessage());
            return null;
        }
        return retrofit.b(ApiService.class);
    }


    /**
     * Returns null instead of throwing when the endpoint cannot form a base URL, for example when
     * it is null or malformed.
     */
    private static ApiService buildRetrofit(String endpoint, f.c0 client) {
        Logger.logInfo("generationRetrofit execution");
        final Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        h.u retrofit;

        try {
            retrofit = new h.u.b_2()
                    .b(endpoint + "/")
                    .a(h.z.a.a.f(gson))
                    .f(client)
                    .d();

        } catch (IllegalArgumentException | NullPointerException | IllegalStateException e) {
            Logger.logInfo("generationRetrofit:" + e.getMessage());
            return null;
        }
        return retrofit.b(ApiService.class);
    }
}
