/*
 * Holds the subscription settings in one Bundle that is filled once in a lazily built singleton.
 * Every caller that uses getInstance shares that same Bundle.
 */
package com.mimenix.unzip.util;

import android.os.Bundle;

/**
 * The settings that the remote config service would send, held in the app; no remote service is
 * reached. "enabled_sub" turns the subscription offer on; "buy" (monthly), "free" (yearly with a
 * free trial) and "paid" are subscription ids.
 */
public class RemoteConfig {
    private static RemoteConfig instance;

    private final Bundle config = new Bundle();

    private RemoteConfig() {
        config.putBoolean("enabled_sub", true);
        config.putString("buy", "unzip_sub_monthly");
        config.putString("free", "unzip_sub_yearly_trial");
        // The VIP screen reads the monthly plan under this name.
        config.putString("paid", config.getString("buy"));
    }

    /**
     * synchronized lets the first callers on different threads still get just one instance.
     */
    public static synchronized RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    /**
     * Hands out the Bundle itself, so a put by any caller changes what every later reader sees;
     * WelcomeScreenActivityTest relies on this and resets enabled_sub afterwards. "paid" was
     * copied when the Bundle was built, so a later change to "buy" leaves it as it was.
     */
    public Bundle getConfig() {
        return config;
    }
}
