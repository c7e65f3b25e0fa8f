/*
 * Application class that installs MultiDex, keeps a static reference to itself and runs the app
 * initializer on start. A single medication API client is built on its first request and then
 * shared. A VM policy built with no checks is set on start.
 */
package org.daldanex.ncd.choaddtreatment;

import app.network.ServerAddress;
import android.content.Context;
import android.os.StrictMode;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.network.ApiClient;
import app.network.MedicationApi;

import initializer.AppInitializer;

public class App extends MultiDexApplication {
    private static App instance;
    /**
     * Built lazily by getApiClient and shared for the rest of the process.
     */
    private static MedicationApi apiClient;


    public String getBaseUrl() {
        return ServerAddress.of("https://server.example");
    }

    /**
     * Builds the client on the first call and returns the same instance afterwards.
     */
    public static MedicationApi getApiClient() {
        if (apiClient == null)
            apiClient = new ApiClient(ServerAddress.of("https://server.example")).createApi();
        return apiClient;
    }


    /**
     * Returns null until onCreate has run.
     */
    public static synchronized App getInstance() {
        return instance;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes beyond the main dex file can be
        // loaded during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppInitializer.init(getApplicationContext());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
