/*
 * Stores a tree of pages as flat rows and reads one page back with its direct children. savePage
 * walks the tree depth first, giving each child its parent's id and its sibling index as weight,
 * and writes each page's fields plus a childless JSON copy. Both loadPage methods rebuild the page
 * from that JSON, then query rows by parentId, sort them by weight and attach them as bare child
 * pages.
 */
package govt.nz.mfat.UNHandbook.utils;

import com.google.gson.Gson;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import govt.nz.mfat.UNHandbook.UNHandbookOpenHelper;
import govt.nz.mfat.UNHandbook.model.Page;
import govt.nz.mfat.UNHandbook.model.PageRow;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageUtils {
	
	public static void savePage(UNHandbookOpenHelper dbHelper, Page page) {
		savePage(dbHelper, page, 0);
	}

	/**
	 * As the download does, a page's weight is its position among its siblings, which orders the
	 * children when they are loaded.
	 */
	private static void savePage(UNHandbookOpenHelper dbHelper, Page page, int weight) {
		Gson gson = null;		
		PageRow pageRow = null;
		RuntimeExceptionDao<PageRow, Integer> pageDao;

		// Children are written before their parent, each with weight 0, 1, 2… in list order.
		if (page.getChildren() != null) {
			int childWeight = 0;
			for (Page p : page.getChildren()) {
				p.setParentId(page.getId());
				savePage(dbHelper, p, childWeight++);
			}
		}
		
		pageRow = new PageRow();
		
		pageRow.setPageId(page.getId());
		pageRow.setParentId(page.getParentId());
		pageRow.setPageTitle(page.getTitle());
		pageRow.setElementTitle(page.getElementTitle());
		pageRow.setUniqueIdentifier(page.getUniqueIdentifier());
		pageRow.setWeight(weight);
		
		gson = new Gson();
		
		// don't store children within json
		page.setChildren(null);
				
		// Because setChildren(null) acts on the caller's object, every page in the tree passed to
		// savePage comes back with null children.
		pageRow.setSerialized(gson.toJson(page));
				
		pageDao = dbHelper.getPageDao();
		
		// Upsert by page id, so saving the same tree again replaces rows instead of adding
		// duplicates.
		if (pageDao.idExists(pageRow.getPageId())) {			
			pageDao.update(pageRow);
		} else {
			pageDao.create(pageRow);
		}		
	}
	
	public static Page loadPage(UNHandbookOpenHelper dbHelper, String uniqueIdentifier) {
		
		RuntimeExceptionDao<PageRow, Integer> pageDao = dbHelper.getPageDao();
		// Only the first matching row is used; if none matches, get(0) throws
		// IndexOutOfBoundsException.
		List<PageRow> pages = pageDao.queryForEq("uniqueIdentifier", uniqueIdentifier);
    	
		Gson gson = new Gson();    	
    	Page page = gson.fromJson(pages.get(0).getSerialized(), Page.class);
    	
    	// load child pages
    	pages = pageDao.queryForEq("parentId", pages.get(0).getPageId());
    	
    	// sort child pages
    	Collections.sort(pages, new Comparator<PageRow>() {
			public int compare(PageRow p1, PageRow p2) {
				// Ascending weight restores sibling order, e.g. weights 2, 0, 1 sort to 0, 1, 2.
				return p1.getWeight() - p2.getWeight();
			}});
    	
    	Page[] children = new Page[pages.size()];

    	int i=0;
    	
    	for (PageRow pageRow : pages) {
    		// Children are built from row columns only, not their JSON, so they carry just id,
    		// title and element title.
    		children[i] = new Page();
    		
    		children[i].setId(pageRow.getPageId());
    		children[i].setTitle(pageRow.getPageTitle());
    		children[i].setElementTitle(pageRow.getElementTitle());
    		
    		i++;
    	}    	
    	
    	page.setChildren(children);
    	
    	return page;
	}
	
	public static Page loadPage(UNHandbookOpenHelper dbHelper, int pageId) {
		
		RuntimeExceptionDao<PageRow, Integer> pageDao = dbHelper.getPageDao();
    	PageRow pageRow = pageDao.queryForId(pageId);
    		    	
    	Gson gson = new Gson();    	
    	Page page = gson.fromJson(pageRow.getSerialized(), Page.class);
    	
    	// load child pages
    	List<PageRow> childRows = pageDao.queryForEq("parentId", pageRow.getPageId());
    	
    	// sort child pages
    	Collections.sort(childRows, new Comparator<PageRow>() {
			public int compare(PageRow p1, PageRow p2) {
				return p1.getWeight() - p2.getWeight();
			}});
    	
    	Page[] children = new Page[childRows.size()];

    	int i=0;
    	
    	for (PageRow childRow : childRows) {
    		children[i] = new Page();
    		
    		// Unlike the lookup by unique identifier, children here get only id and title; element
    		// title stays unset.
    		children[i].setId(childRow.getPageId());
    		children[i].setTitle(childRow.getPageTitle());
    		
    		i++;
    	}    	
    	
    	page.setChildren(children);
    	
    	return page;
	}
}
