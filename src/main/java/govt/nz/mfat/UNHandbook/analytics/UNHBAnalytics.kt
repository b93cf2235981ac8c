/*
 * Sends a named event to Firebase Analytics, fetching the analytics instance from the application
 * context on every call.
 */
package govt.nz.mfat.UNHandbook.analytics

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import govt.nz.mfat.UNHandbook.UNHandbookApplication

import kotlin.jvm.JvmStatic

object UNHBAnalytics {
    @JvmStatic
    fun logEvent(action: String, param: String?) {
        // A null param means no Bundle is built, so the event carries no parameters; otherwise the
        // value goes under the key "name".
        var bundle: Bundle? = null
        if (param != null) {
            bundle = Bundle()
            bundle.putString("name", param)
        }
        FirebaseAnalytics.getInstance(UNHandbookApplication.getContext()).logEvent(
                action,
                bundle)
    }
}
