/*
 * Keeps a process-wide reference to the application so screens can reach its connectivity check
 * and its ad-initialization flag. Ads are initialized at startup only when a network is connected.
 * The flag turns true only once that initialization reports completion, so a launch while offline
 * leaves ads unloaded for the whole process.
 */
package com.belvano.pencil.sketch;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.MobileAds;

public class PSApplication extends Application {

    private static PSApplication application;

    private boolean mobileAdsInitialized;

    public static PSApplication getInstance() {
        return application;
    }

    public boolean isMobileAdsInitialized() {
        return mobileAdsInitialized;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment runs.
        application = this;

        mobileAdsInitialized = false;
        if (isInternetAvailable()) {
            MobileAds.initialize(this, initializationStatus -> mobileAdsInitialized = true);
        }
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
