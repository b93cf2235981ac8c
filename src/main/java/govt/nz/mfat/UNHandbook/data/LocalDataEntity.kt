/*
 * Keeps small pieces of app state in the default SharedPreferences: the ETag strings of the first
 * and second content packages, and a per-year flag for whether the foreword has been seen. One
 * shared instance comes from getInstance, and every write uses apply, so saving returns before the
 * value reaches disk.
 */
package govt.nz.mfat.UNHandbook.data

import android.content.SharedPreferences
import android.preference.PreferenceManager

import govt.nz.mfat.UNHandbook.UNHandbookApplication

import kotlin.jvm.JvmStatic

class LocalDataEntity {
    private val mPrefs: SharedPreferences
    /**
     * The init block reads this, so the application context must already exist when getInstance is
     * first called.
     */
    private val mContext by lazy { UNHandbookApplication.getContext() }

    init {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
    }

    companion object {
        private var mInstance: LocalDataEntity? = null

        @JvmStatic
        fun getInstance(): LocalDataEntity {
            if (mInstance == null) {
                mInstance = LocalDataEntity()
            }
            return mInstance!!
        }
    }

    /**
     * Returns null until an ETag has been saved for this package.
     */
    fun getFirstPackageEtag(): String? = mPrefs.getString(FIRST_PACKAGE_ETAG_PREFS_KEY, null)

    fun getSecondPackageEtag(): String? = mPrefs.getString(SECOND_PACKAGE_ETAG_PREFS_KEY, null)

    fun saveFirstPackageEtag(etag: String) {
        val editor = mPrefs.edit()
        editor.putString(FIRST_PACKAGE_ETAG_PREFS_KEY, etag)
        editor.apply()
    }

    fun saveSecondPackageEtag(etag: String) {
        val editor = mPrefs.edit()
        editor.putString(SECOND_PACKAGE_ETAG_PREFS_KEY, etag)
        editor.apply()
    }

    fun hasSeenForeword(year: String): Boolean {
        // The year is substituted into the key template, so each year gets its own flag; a year
        // never set reads as false.
        val prefsKey = String.format(YEAR_FOREWORD_PREFS_KEY, year)
        return mPrefs.getBoolean(prefsKey, false)
    }

    fun setForewordFlag(year: String) {
        val editor = mPrefs.edit()
        val prefsKey = String.format(YEAR_FOREWORD_PREFS_KEY, year)
        editor.putBoolean(prefsKey, true)
        editor.apply()
    }
}
