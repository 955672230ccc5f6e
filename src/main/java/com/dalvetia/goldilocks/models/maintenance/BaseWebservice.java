/*
 * Builds the Retrofit client that subclasses use to create typed HTTP APIs against one base URL.
 * The constructor builds an OkHttp client with fixed timeouts and a body-level logging
 * interceptor, then hands it to Retrofit with a Gson converter. Subclasses read the protected
 * retrofit field to create their API proxies.
 */
package com.dalvetia.goldilocks.models.maintenance;

import android.os.Handler;
import android.os.Looper;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public class BaseWebservice {
    /**
     * Set once in the constructor and read by subclasses to create their API proxies.
     */
    protected Retrofit retrofit;

    private String baseUrl;

    BaseWebservice(String baseUrl) {
        this.baseUrl = baseUrl;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // At BODY level, OkHttp sends this logger every line it logs, including headers and bodies
        // of both requests and responses. Each line goes into the app log under the UPDATE
        // category.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (GeoUtils.isValid(message)) {
                    // Only lines that GeoUtils.isValid accepts are logged. A 999-character line is
                    // written in full, while a line of 1000 characters or more is replaced by a
                    // fixed note, which keeps large payloads out of the log.
                    if (message.length() < 1000) {
                        LogManager.getInstance().log("BaseWebservice", LogCategory.UPDATE, "Webservice response received: " + message);
                    } else {
                        LogManager.getInstance().log("BaseWebservice", LogCategory.UPDATE, "Webservice response received but it's too large to log");
                    }
                }
            }
        });

        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Connecting and sending each give up after 10 seconds, while reading a response may take
        // up to 60 seconds.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                // The callbacks update the screens, so they run on the main thread as on a device
                // (Retrofit picks that executor by itself only when it finds the Dalvik VM).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    /**
     * Return baseUrl.
     */
    String getBaseUrl() {
        return baseUrl;
    }

}
