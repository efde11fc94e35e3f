/*
 * Builds Retrofit clients for the ApiService interface, each with a lenient Gson converter and a
 * base URL formed by appending "/" to the given host. createRetrofit sends a fixed bearer token on
 * every request, with set timeouts and redirects disabled, while createKyurakuRetrofit sends Basic
 * credentials and a form content type through BasicAuthInterceptor and keeps OkHttp's default
 * timeouts. Both return null when Retrofit rejects the base URL, so each caller must check the
 * result before use.
 */
package com.valneria.mobile_phone.lamembers.support;

import com.valneria.mobile_phone.lamembers.charging.ScheduleChargingRequestBody;
import com.valneria.mobile_phone.lamembers.charging.ScheduleChargingResponse;
import com.valneria.mobile_phone.lamembers.charging.ScheduleChargingRegisterResponse;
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

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RetrofitFactory {

    /**
     * The Basic header is computed once in the constructor; header() replaces any Authorization or
     * Content-Type already on the request instead of adding a second one.
     */
    public static class BasicAuthInterceptor implements Interceptor {

        private final String authHeader;

        public BasicAuthInterceptor(String user, String pass) {
            authHeader = Credentials.basic(user, pass);
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder headerBuilder = chain.request().newBuilder();
            headerBuilder.header("Authorization", authHeader);
            headerBuilder.header("Content-Type", "application/x-www-form-urlencoded");
            return chain.proceed(headerBuilder.build());
        }
    }

    /**
     * Paths carry no leading slash, so they resolve under the base URL's path. The older endpoints
     * pass credentials as query parameters, while the apis endpoints take a User-Agent header and
     * a JSON body serialized by the Gson converter.
     */
    public interface ApiService {

        @POST("common/authentication/rkxrkAuthenticate/encryptedToken/")
        Call<ApiResponse> authenticate(@Query("uid") String userId, @Query("pwd") String encryptedPassword,
                                      @Query("telno") String phoneNumber, @Query("modelno") String modelName,
                                      @Query("sid") String sessionId);

        @POST("common/push/fcmRegist/")
        Call<StatusWrapper> registerFcm(@Query("uid") String uid, @Query("pwd") String encryptedPassword,
                                       @Query("registrationid") String fcmToken, @Query("sid") String sessionId);

        @GET("apis/v1/stepsThreshold")
        Call<StepCountThresholdResponse> getStepsThreshold(
                @Header("User-Agent") String ua);

        @POST("apis/v1/fcmtoken")
        Call<JsonArray> postFcmToken(
                @Header("User-Agent") String ua,
                @Body TokenRequestBody token
        );

        @POST("apis/v1/steps")
        Call<JsonArray> postSteps(
                @Header("User-Agent") String ua,
                @Body StepsRequest stepCount

        );

        @POST("apis/v1/getUserInfo")
        Call<TokenRequest> getUserInfo(
                @Header("User-Agent") String ua,
                @Body TokenRequest token
        );

        @POST("apis/v3/article")
        Call<ArticlesResponse> postArticleByFilter(
                @Header("User-Agent") String ua,
                @Body ArticlesRequest requestBody
        );


        @GET("apis/v1/getScheduleCharging")
        Call<ScheduleChargingResponse> getScheduleCharging(
                @Header("User-Agent") String ua
        );

        /**
         * The fixed Content-type header is declared only here; other body-carrying calls rely on
         * the converter's media type.
         */
        @Headers("Content-type: application/json")
        @POST("apis/v1/setScheduleCharging")
        Call<ScheduleChargingRegisterResponse> setScheduleCharging(
                @Header("User-Agent") String ua,
                @Body ScheduleChargingRequestBody scheduleRequest
        );
        /**
         * Posts to the same path as postArticleByFilter and differs only in the request body type.
         */
        @POST("apis/v3/article")
        Call<ArticlesResponse> postArticle(
                @Header("User-Agent") String ua,
                @Body AuthenticatedArticlesRequest requestBody
        );

        @POST("apis/v1/todaysSteps")
        Call<JsonArray> postTodaysSteps(
                @Header("User-Agent") String ua,
                @Body TodaysStepsRequest stepCount
        );

    }

    /**
     * The token is captured when the client is built, so a new token needs a new service instance.
     * Returns null when buildRetrofit rejects the endpoint.
     */
    public static ApiService createRetrofit(final String endpoint, final String token) {
        Logger.logInfo("createRetrofitInstance execution");
        final HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(
                chain -> {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    // addHeader appends instead of replacing, so an Authorization header already
                    // present on the request would be sent alongside this one.
                    requestBuilder.addHeader("Authorization", "Bearer " + token);

                    return chain.proceed(requestBuilder.build());
                }
        );

        // Application interceptors run in the order added, so the logger sees the request after
        // the bearer header is attached; with its default level it logs nothing.
        builder.addInterceptor(httpLoggingInterceptor);
        // With both redirect options off, 3xx responses are returned to the caller as-is instead
        // of being followed.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.connectTimeout(1L, TimeUnit.MINUTES);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(15L, TimeUnit.SECONDS);

        final OkHttpClient client = builder.build();
        return RetrofitFactory.buildRetrofit(endpoint, client);
    }


    /**
     * The web host is used as the base URL with "/" appended. Returns null if building
     * fails, and callers must check for that.
     */
    public static ApiService createKyurakuRetrofit(String webHost) {

        Logger.logInfo("createRetrofitClientKyuraku execution");
        final HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Every request on this client carries these Basic credentials through
        // BasicAuthInterceptor.
        builder.addInterceptor(new BasicAuthInterceptor("YOUR_API_USER", "YOUR_API_PASSWORD"));
        builder.addInterceptor(httpLoggingInterceptor);

        final OkHttpClient client = builder.build();
        // setLenient lets Gson accept slightly malformed JSON instead of throwing on it.
        final Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit;

        try {
            // Retrofit requires the base URL to end in "/"; a null host becomes "null/", which
            // fails URL parsing with IllegalArgumentException and leads to the null return below.
            retrofit = new Retrofit.Builder()
                    .baseUrl(webHost + "/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build();

        } catch (IllegalArgumentException | NullPointerException | IllegalStateException e) {
            Logger.logInfo("createRetrofitClientKyuraku:" + e.getMessage());
            return null;
        }
        return retrofit.create(ApiService.class);
    }


    /**
     * Shared final step for createRetrofit: wraps the prepared client with the lenient Gson
     * converter and the endpoint plus "/" as base URL, returning null if Retrofit rejects that
     * URL.
     */
    private static ApiService buildRetrofit(String endpoint, OkHttpClient client) {
        Logger.logInfo("generationRetrofit execution");
        final Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit;

        try {
            retrofit = new Retrofit.Builder()
                    .baseUrl(endpoint + "/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build();

        } catch (IllegalArgumentException | NullPointerException | IllegalStateException e) {
            Logger.logInfo("generationRetrofit:" + e.getMessage());
            return null;
        }
        return retrofit.create(ApiService.class);
    }
}
