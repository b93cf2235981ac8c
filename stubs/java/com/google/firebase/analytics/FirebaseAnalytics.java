/*
 * Stand-in for Firebase Analytics, which no package registry here serves: the app's
 * UNHBAnalytics hands every event to it, and it writes each one to Logcat under the tag
 * "FirebaseAnalytics" instead of sending it to an analytics service.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "logEvent " + name + (params == null ? "" : " name=" + params.getString("name")));
    }
}
