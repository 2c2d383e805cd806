/*
 * Gives the rest of the app three process-wide lookups: the REST base URL, a Retrofit client built
 * once per application and then reused, and the signed-in user read back from preferences. The
 * client's interceptor stamps each request with the id from DeviceUtils. AvatarUrlFactory builds
 * its URLs on the same base.
 */
package com.dalvivel.android;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.dalvivel.android.model.User;
import com.dalvivel.android.util.DeviceUtils;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the REST client of the chat server.
 */
public class DalvivelApplication extends Application {

    /**
     * Null until the first getRetrofit call. It is then built once and kept for the life of the
     * application.
     */
    private Retrofit retrofit;

    /**
     * The REST base URL; the system property "dalvivel.api.url" points it at another server.
     */
    public static String getApiUrl() {
        // Read on each call. A property set after the client was built does not change that
        // client's base, only URLs built later, such as avatar URLs.
        return System.getProperty("dalvivel.api.url", "https://api-p1.dalvivel.com/");
    }

    /**
     * Every call carries the device id as a bearer token, as the websocket handshake does.
     */
    public static Retrofit getRetrofit(Context context) {
        // The cast needs this class to be the manifest's application class, or it throws
        // ClassCastException.
        DalvivelApplication application = (DalvivelApplication) context.getApplicationContext();
        if (application.retrofit == null) {
            // header replaces any Authorization the request already carries. The device id is
            // looked up per request, and made on the first one.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + DeviceUtils.getDeviceId(application))
                            .build()))
                    .build();
            application.retrofit = new Retrofit.Builder()
                    .baseUrl(getApiUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return application.retrofit;
    }

    /**
     * The signed-in user, kept by sign-in under "user" in the default preferences; null when
     * nobody is signed in.
     */
    public static User getCurrentUser(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString("user", null);
        // A new Gson on each call. A stored string that is not valid User JSON throws instead of
        // returning null.
        return json == null ? null : new Gson().fromJson(json, User.class);
    }
}
