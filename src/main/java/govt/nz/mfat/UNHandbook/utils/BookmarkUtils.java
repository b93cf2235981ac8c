/*
 * Thin static wrappers that list, add, test and remove bookmark rows through the helper's bookmark
 * DAO, so callers never handle that DAO themselves.
 */
package govt.nz.mfat.UNHandbook.utils;

import govt.nz.mfat.UNHandbook.UNHandbookOpenHelper;
import govt.nz.mfat.UNHandbook.model.Bookmark;
import govt.nz.mfat.UNHandbook.model.Page;

import java.util.List;

public class BookmarkUtils {

	public static List<Bookmark> loadBookmarks(UNHandbookOpenHelper dbHelper) {		 
		return dbHelper.getBookmarkDao().queryForAll();
	}
	
	public static void saveBookmark(UNHandbookOpenHelper dbHelper, Page page) {
		// A bookmark copies only the page's title and id; no other page field is stored with it.
		Bookmark b = new Bookmark(page.getTitle(), page.getId());
		
		dbHelper.getBookmarkDao().create(b);
	}
	
	public static boolean bookmarkExists(UNHandbookOpenHelper dbHelper, int id) {
		// Looks the id up as the bookmark DAO's primary key, so it is true only for an id stored
		// as that key.
		return dbHelper.getBookmarkDao().idExists(id);
	}	
	
	public static void deleteBookmark(UNHandbookOpenHelper dbHelper, int id){
		dbHelper.getBookmarkDao().deleteById(id);		
	}
}
