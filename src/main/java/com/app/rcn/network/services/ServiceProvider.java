/*
 * Lazily builds and caches one Retrofit proxy of ServiceInterface per backend, each bound to a
 * base URL read from app string resources. The URLs are read when the class first loads, so
 * AppController's instance must already exist at that point. Each getter creates its OkHttp client
 * and Retrofit instance on the first call and returns the same proxy afterwards. All four proxies
 * share one Gson converter.
 */
package com.app.rcn.network.services;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ServiceProvider {

    public static final String COIN_ENDPOINT = AppController.getInstance().getString(R.string.coin_url);
    /**
     * Appending "accounts/" keeps the base ending in a slash as Retrofit requires. It also makes
     * relative paths such as "{key}/payments" resolve to accounts/{key}/payments.
     */
    public static final String HORIZON_ENDPOINT = AppController.getInstance().getString(R.string.horizon_url) + "accounts/";
    public static final String RAVN_ENDPOINT = AppController.getInstance().getString(R.string.api_url);

    public final static String XMPP_ENDPOINT = AppController.getInstance().getString(R.string.roster_url);

    private static ServiceInterface service;

    private static ServiceInterface horizonService;

    private static ServiceInterface xmppService;

    private static ServiceInterface coinService;

    /**
     * Lenient mode lets Gson accept slightly malformed JSON, such as unquoted names or single
     * quotes, instead of throwing.
     */
    private static Gson gson = new GsonBuilder().setLenient().create();

    /**
     * The first call builds a client with a 30 s connect timeout and a 120 s read timeout. Later
     * calls return the cached proxy without rebuilding it.
     */
    public static ServiceInterface getRavnService() {
        if (service == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(RAVN_ENDPOINT)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            // create returns a dynamic proxy that implements every ServiceInterface method against
            // this base URL.
            service = retrofit.create(ServiceInterface.class);
        }
        return service;
    }


    public static ServiceInterface getHorizonService() {
        if (horizonService == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(HORIZON_ENDPOINT)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            horizonService = retrofit.create(ServiceInterface.class);
        }
        return horizonService;
    }

    /**
     * Only the connect timeout is raised here, to 180 s. Reads keep OkHttp's default 10 s timeout,
     * unlike the Ravn and Horizon clients.
     */
    public static ServiceInterface getXmppApiService() {
        if (xmppService == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(XMPP_ENDPOINT)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            xmppService = retrofit.create(ServiceInterface.class);
        }
        return xmppService;
    }

    /**
     * Same construction as getXmppApiService, but aimed at the coin price host.
     */
    public static ServiceInterface getCoinApiService() {
        if (coinService == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(COIN_ENDPOINT)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            coinService = retrofit.create(ServiceInterface.class);
        }
        return coinService;
    }
}
