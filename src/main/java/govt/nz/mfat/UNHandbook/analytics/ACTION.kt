/*
 * String constants naming analytics events for bookmark changes, calendar additions, page views
 * and chosen search results, written lowercase with underscores.
 */
package govt.nz.mfat.UNHandbook.analytics

object ACTION {
    const val BOOKMARK_ADDED = "bookmark_added"
    const val BOOKMARK_REMOVED = "bookmark_removed"
    const val BOOKMARK_SELECTED = "bookmark_selected"
    const val CALENDAR_ADD_EVENT = "calendar_add_event"
    const val PAGE_VIEWED = "page_viewed"
    const val SEARCH_RESULT_SELECTED = "search_result_selected"
}
