/*
 * Keys for stored preferences; the foreword key takes one %s argument through String.format.
 */
package govt.nz.mfat.UNHandbook.data

const val FIRST_PACKAGE_ETAG_PREFS_KEY = "_FIRST_PACKAGE_ETAG"

const val SECOND_PACKAGE_ETAG_PREFS_KEY = "_SECOND_PACKAGE_ETAG"

const val YEAR_FOREWORD_PREFS_KEY = "_YEAR_FOREWORD_PREFS_KEY_%s"
