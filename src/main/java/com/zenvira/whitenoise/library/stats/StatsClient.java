/*
 * Sends a JSON string by HTTP POST to a given URL resolved against a fixed HTTPS stats host, and
 * reports the result to an optional listener. Each post builds a new OkHttp client and Retrofit
 * interface, whose interceptors log the exchange and prefix the User-Agent with the app's name and
 * version. The call runs asynchronously: a 2xx reply reports success, any other status becomes a
 * StatsClientError read from the reply's JSON body, and a transport failure yields one with status
 * -1. An empty or null url or data returns at once without any callback.
 */
package com.zenvira.whitenoise.library.stats;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class StatsClient {

    public static final String TAG = "StatsClient";

    public static final String STATS_SCHEME = "https";

    //
    // Define the host of the stats server
    //

    public static final String STATS_HOST = "stats.example";
    public static final int STATS_PORT = 443;

    //
    // Stats listener
    //

    public interface StatsPostListener {
        /**
         * Called only for a 2xx reply, and always with true.
         */
        void onStatsPostSuccess(boolean success);
        void onStatsPostFailed(StatsClientError error);
    }

    //
    // Stats client error
    //

    public static class StatsClientError extends Throwable {
        /**
         * The transport-failure path in postStatsUrl passes the same -1 as a literal.
         */
        public static final int STATUS_CODE_UNKNOWN = -1;

        private final int mStatusCode;
        private String mType = "";
        private String mMessage = "";

        public StatsClientError(int statusCode, String type, String message) {
            mStatusCode = statusCode;
            mType = type;
            mMessage = message;
        }

        /**
         * With a null object, type and message stay empty strings; if either key is missing, both
         * fall back to a generic error, even when Type was already read.
         */
        public StatsClientError(int statusCode, JSONObject errorObject) {
            mStatusCode = statusCode;

            if (errorObject != null) {
                try {
                    mType = errorObject.getString("Type");
                    mMessage = errorObject.getString("Message");
                }
                catch (Exception je) {
                    Log.e(TAG, "Failed to create error object: " + je.getMessage());
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        public int statusCode() {
            return mStatusCode;
        }

        public String type() {
            return mType;
        }

        public String message() {
            return mMessage;
        }
    };

    private StatsClientError createStatsClientErrorFromBody(int code, ResponseBody errorBody) {
        if (errorBody != null) {
            try {
                // This reads the whole body; a body that is not a JSON object lands in the catch
                // and falls through to the generic error below, keeping the status code.
                String errorBodyStr = errorBody.string();
                JSONObject errorObj = new JSONObject(errorBodyStr);
                return new StatsClientError(code, errorObj);
            }
            catch (Exception je) {
                Log.e(TAG, "Error serializing JSON error: " + je.getMessage());
            }
        }

        return new StatsClientError(code, "Error", "An unknown error occurred.");
    }

    //
    // Http interceptor to add our user agent
    //

    private static Response interceptWithUserAgent(Interceptor.Chain chain) throws IOException {

        Request originalRequest = chain.request();

        String method = originalRequest.method();
        RequestBody body = originalRequest.body();

        Request.Builder requestBuilder = originalRequest.newBuilder();

        // Spaces are removed from the name, so a name "White Noise" at version "2.1" gives
        // "WhiteNoise/2.1"; any User-Agent already on the request is kept after a space.
        String appName = Utils.getAppName(CoreApp.getApp()).replace(" ", "");
        String appVersion = Utils.getAppVersion(CoreApp.getApp());
        String userAgent = String.format(Locale.US, "%s/%s", appName, appVersion);

        String existing = originalRequest.header("User-Agent");
        if (existing != null && existing.length() > 0) {
            userAgent += " " + existing;
        }

        // Set the user agent appropriately
        requestBuilder.header("User-Agent", userAgent);

        requestBuilder.method(method, body);

        Request requestWithUA = requestBuilder.build();
        return chain.proceed(requestWithUA);
    }

    //
    // Define the interface to communicate to the stats service
    //

    public interface StatsInterface {
        @POST
        Call<ResponseBody> postStatsUrl(@Url String url, @Body RequestBody stats);
    }

    //
    // Build the stats interface
    //

    public StatsInterface buildStatsInterface() {
        //
        // Set the endpoint and create the interface
        //
        // Define an http logger
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines; this interceptor is added before the
        // User-Agent one, so it sees the request before that header is set.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Build the client with the logger and the user agent interceptor
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(StatsClient::interceptWithUserAgent)
                .build();

        // Build the endpoint
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        // The base URL is built from the scheme, host and port constants above.
        urlBuilder.scheme(STATS_SCHEME);
        urlBuilder.host(STATS_HOST);
        urlBuilder.port(STATS_PORT);

        // Attempt to create the retrofit interface
        return new Retrofit.Builder()
            .baseUrl(urlBuilder.build())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(StatsInterface.class);
    }

    //
    // Post stats url and data to the server
    //

    public void postStatsUrl(String url, String data, final StatsPostListener listener) {

        // Check for invalid stats
        if (url == null || url.length() == 0 ||
                data == null || data.length() == 0) return;

        // The data to post
        RequestBody postData = RequestBody.create(data, MediaType.parse("application/json"));

        // Post the stats
        buildStatsInterface().postStatsUrl(url, postData).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // With no listener the request is still sent, and its outcome is dropped.
                if (listener != null) {
                    // isSuccessful covers status codes 200 to 299; any other code has its error
                    // body consumed to build the error.
                    if (response.isSuccessful()) {
                        listener.onStatsPostSuccess(true);
                    } else {
                        StatsClientError createErr = createStatsClientErrorFromBody(response.code(), response.errorBody());
                        listener.onStatsPostFailed(createErr);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                if (listener != null) {
                    // Reached when no HTTP reply arrived, for example a connection or timeout
                    // error; the message is the throwable's and may be null.
                    StatsClientError createErr = new StatsClientError(-1, "Error", t.getMessage());
                    listener.onStatsPostFailed(createErr);
                }
            }
        });

    }

}
