/*
 * Builds and caches one Retrofit client for a JSON API that serves a start-up payload, paginated
 * addon searches and form-encoded inform posts. Service.instance assembles identifying headers:
 * device ID and consent flag when a Context is given, plus app and device fields always. An OkHttp
 * interceptor attaches these headers to every request. The client is rebuilt only when the header
 * map differs from the one used last, so all callers share one instance until the headers change.
 */
package com.belvarel.maps;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.appodeal.ads.Appodeal;
import com.belvarel.maps.Models.InitialRequest;
import com.belvarel.maps.Models.ListItem;
import com.belvarel.maps.Models.PaginatedResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface Api {
    @GET("initial-request")
    @Headers({"Accept: application/json"})
    Call<InitialRequest<ListItem.Addon>> getInitialRequest();

    /**
     * Retrofit leaves out a query parameter whose argument is null, so either page or query may be
     * passed as null.
     */
    @GET("addons")
    @Headers({"Accept: application/json"})
    Call<PaginatedResponse<ListItem.Addon>> getAddons(@Query("page") Integer page, @Query("query") String query);

    /**
     * Each element of params is sent as its own "params[]" form field, in list order.
     */
    @FormUrlEncoded
    @POST("inform")
    @Headers({"Accept: application/json"})
    Call<Void> postInform(@Field("message") String message, @Field("params[]") ArrayList<String> params);

    class Service {
        static String API_BASE_URL = BuildConfig.API_URL;
        public static Api instance = null;
        /**
         * Holds the header map the cached instance was built with; instance(HashMap) compares new
         * maps against it to decide whether to rebuild.
         */
        static HashMap<String, String> headers = null;

        /**
         * A null context sends neither X-UUID nor X-GDPR-CONSENT. The header map then differs from
         * a context-based call, which forces a rebuild.
         */
        public static Api instance (Context context) {
            if (context == null) {
                return Service.instance(new HashMap<String, String>());
            } else {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-UUID", Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                headers.put("X-GDPR-CONSENT", Boolean.toString(CatalogApplication.getResultGDPR(context)));
                return Service.instance(headers);
            }
        }
        /**
         * The caller's map is filled in place and kept as Service.headers, so it should not be
         * changed after the call.
         */
        public static Api instance (HashMap<String, String> headers) {
            if (headers == null) headers = new HashMap<>();
            headers.put("X-BUNDLE", BuildConfig.APPLICATION_ID);
            headers.put("X-VERSION", String.valueOf(BuildConfig.VERSION_CODE));
            headers.put("X-VERSION-NAME", BuildConfig.VERSION_NAME);
            headers.put("X-LOCALE", Locale.getDefault().getLanguage());
            headers.put("X-DEVICE", Build.DEVICE);
            headers.put("X-MODEL", Build.MODEL);
            headers.put("X-PRODUCT", Build.PRODUCT);
            headers.put("X-APPODEAL-SDK", Appodeal.getVersion());
            // HashMap.equals compares every key and value, so any changed value, such as the
            // locale, leads to a new client.
            if(Service.instance == null || !headers.equals(Service.headers)) {
                Service.headers = headers;
                final HashMap<String, String> finalHeaders = headers;
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request original = chain.request();

                        Request.Builder builder = original.newBuilder();

                        // addHeader appends rather than replaces, so a header already on the
                        // request is kept next to the added one.
                        Iterator<Map.Entry<String, String>> it = finalHeaders.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> pair = it.next();
                            builder.addHeader(pair.getKey(), pair.getValue());
                        }

                        // Keeps the original method and body so POST form data passes through
                        // unchanged.
                        Request request = builder
                                .method(original.method(), original.body())
                                .build();

                        return chain.proceed(request);
                    }
                });
                OkHttpClient client = httpClient.build();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(API_BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();
                Service.instance = retrofit.create(Api.class);
            }
            return Service.instance;
        }
    }
}
