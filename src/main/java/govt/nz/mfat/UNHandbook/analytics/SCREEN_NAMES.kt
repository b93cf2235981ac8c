/*
 * String constants naming the app's screens for analytics; unlike the event names, these values
 * use spaces instead of underscores.
 */
package govt.nz.mfat.UNHandbook.analytics

object SCREEN_NAMES {
    const val BUDGET_AND_SCALES = "budget and scales"
    const val FOREWORD = "foreword"
    const val HOME = "home"
    const val MAPS = "maps"
    const val MAP_DETAIL = "map detail"
    const val PDF = "pdf"
    const val SEARCH_RESULTS = "search results"
}
