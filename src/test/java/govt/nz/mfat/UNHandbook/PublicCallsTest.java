/*
 * Calls the data layer directly, with no screens: page loading and saving through PageUtils and
 * the OrmLite helper, bookmarks, zip extraction, the etags and foreword flag kept by DataManager,
 * and how LinkableItem parses the [[text|mode|type|target]] link markup. setUp resets StandIn and
 * takes the shared helper, and tearDown releases it, so each test holds one reference for its
 * whole run. Only the first test downloads packages; the others build their own data.
 */
package govt.nz.mfat.UNHandbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import govt.nz.mfat.UNHandbook.data.DataManager;
import govt.nz.mfat.UNHandbook.model.LinkableItem;
import govt.nz.mfat.UNHandbook.model.Page;
import govt.nz.mfat.UNHandbook.model.PageRow;
import govt.nz.mfat.UNHandbook.utils.BookmarkUtils;
import govt.nz.mfat.UNHandbook.utils.FileUtils;
import govt.nz.mfat.UNHandbook.utils.PageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StandInServer;

/** The public calls, and the link markup that every text screen parses. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /**
     * Shared database helper for one test; released in tearDown.
     */
    private UNHandbookOpenHelper mHelper;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        mHelper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), UNHandbookOpenHelper.class);
    }

    @After
    public void tearDown() {
        OpenHelperManager.releaseHelper();
    }

    private static String[] titles(Page[] pages) {
        // Titles in array order, for comparing the order of children.
        return Arrays.stream(pages).map(Page::getTitle).toArray(String[]::new);
    }

    @Test
    public void downloadedPagesLoadByIdAndIdentifierWithTheirChildrenInWeightOrder() throws Exception {
        // This test alone needs the downloaded packages, so the server is started here and stopped
        // in finally even if the download throws.
        StandInServer server = StandIn.server(new File(System.getProperty("stubs.content")));
        try {
            StandIn.downloadPackages();
        } finally {
            server.stop();
        }
        assertArrayEquals(new String[] {"General Assembly", "Member States"}, titles(PageUtils.loadPage(mHelper, 1).getChildren()));
        // Row 2 is General Assembly, listed first; a weight of 5 moves it after Member States, so
        // children sort by ascending weight.
        PageRow first = mHelper.getPageDao().queryForId(2);
        first.setWeight(5);
        mHelper.getPageDao().update(first);
        assertArrayEquals(new String[] {"Member States", "General Assembly"},
                titles(PageUtils.loadPage(mHelper, "about-the-un").getChildren()));
        assertEquals(3, PageUtils.loadPage(mHelper, "member-states").getId());

        // A missing id ends in NullPointerException and a missing identifier in
        // IndexOutOfBoundsException; no null comes back.
        assertThrows(NullPointerException.class, () -> PageUtils.loadPage(mHelper, 404));
        assertThrows(IndexOutOfBoundsException.class, () -> PageUtils.loadPage(mHelper, "no-such-page"));
    }

    private static Page page(int id, String title, Page... children) {
        // Only the id, title and children are set; content and identifier stay null.
        Page page = new Page();
        page.setId(id);
        page.setTitle(title);
        page.setChildren(children);
        return page;
    }

    @Test
    public void savePageStoresATreeAndUpdatesAPageSavedAgain() {
        // Children are passed out of id order, 12 before 11.
        Page tree = page(10, "Parent", page(12, "Child"), page(11, "Other child"));
        tree.setUniqueIdentifier("parent");
        PageUtils.savePage(mHelper, tree);
        Page parent = PageUtils.loadPage(mHelper, "parent");
        assertEquals("Parent", parent.getTitle());
        // Content was never set and is still null after the round trip.
        assertNull(parent.getContent());
        // Children come back in the order given, not sorted by id.
        assertArrayEquals(new String[] {"Child", "Other child"}, titles(parent.getChildren()));
        // Saving the parent gives each child the parent's id.
        assertEquals(10, PageUtils.loadPage(mHelper, 11).getParentId());

        PageUtils.savePage(mHelper, page(11, "Renamed child"));
        // Still three rows: saving id 11 again updates that row rather than adding one.
        assertEquals(3, mHelper.getPageDao().countOf());
        assertEquals("Renamed child", PageUtils.loadPage(mHelper, 11).getTitle());
    }

    @Test
    public void bookmarksAreSavedFoundListedAndDeletedByPageId() {
        BookmarkUtils.saveBookmark(mHelper, page(7, "Seventh"));
        // Lookup is by page id only.
        assertTrue(BookmarkUtils.bookmarkExists(mHelper, 7));
        assertFalse(BookmarkUtils.bookmarkExists(mHelper, 8));
        assertEquals("Seventh", BookmarkUtils.loadBookmarks(mHelper).get(0).getTitle());
        BookmarkUtils.deleteBookmark(mHelper, 7);
        assertTrue(BookmarkUtils.loadBookmarks(mHelper).isEmpty());
    }

    private static File zip(String... entries) throws IOException {
        // A temporary zip whose entries are written in order; a name ending in / is a folder with
        // no data, and any other entry holds "text of " followed by its name.
        File zip = File.createTempFile("test", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(("text of " + entry).getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void unzipWritesTheArchivesFilesAndRefusesAnEntryOutsideTheFolder() throws Exception {
        File root = Files.createTempDirectory("unzip").toFile();
        File target = new File(root, "target");
        target.mkdirs();
        // " b.txt " has spaces around its name.
        FileUtils.unzip(zip("docs/", "docs/a.txt", " b.txt "), target);
        assertEquals("text of docs/a.txt", Files.readString(new File(target, "docs/a.txt").toPath()));
        // The name is trimmed to b.txt when written, while the content keeps the untrimmed name.
        assertEquals("text of  b.txt ", Files.readString(new File(target, "b.txt").toPath()));

        // "../evil.txt" leaves the target folder and is refused with IOException.
        assertThrows(IOException.class, () -> FileUtils.unzip(zip("../evil.txt"), target));
        // "../target2" is a sibling folder whose name begins with "target"; it is refused too.
        assertThrows(IOException.class, () -> FileUtils.unzip(zip("../target2/evil.txt"), target));
        // Neither refused entry left a file behind.
        assertFalse(new File(root, "evil.txt").exists());
        assertFalse(new File(root, "target2/evil.txt").exists());
    }

    @Test
    public void etagsAreKeptAndTheForewordCountsAsSeenForItsYearOnly() {
        // Nothing has been saved since StandIn.reset, so null.
        assertNull(DataManager.INSTANCE.getFirstPackageEtag());
        DataManager.INSTANCE.saveFirstPackageEtag("\"one\"");
        DataManager.INSTANCE.saveSecondPackageEtag("\"two\"");
        // The two etags are stored apart and come back with their quotes.
        assertEquals("\"one\"", DataManager.INSTANCE.getFirstPackageEtag());
        assertEquals("\"two\"", DataManager.INSTANCE.getSecondPackageEtag());

        assertFalse(DataManager.INSTANCE.hasSeenForeword("2026"));
        DataManager.INSTANCE.setForewordFlag("2026");
        assertTrue(DataManager.INSTANCE.hasSeenForeword("2026"));
        // The flag is kept per year string, so another year still reads as unseen.
        assertFalse(DataManager.INSTANCE.hasSeenForeword("2027"));
    }

    @Test
    public void linkMarkupGivesTheTextModeKindAndTarget() {
        // The markup splits on | into display text, mode letter, type and target; start and end
        // are stored as passed, here 40 though the markup is 38 characters long.
        LinkableItem url = new LinkableItem("[[the site|n|url|https://x.example/a]]", 4, 40);
        assertEquals("the site", url.getDisplayText());
        assertEquals(LinkableItem.MODE_NORMAL, url.getMode());
        assertEquals(LinkableItem.TYPE_URL, url.getDataType());
        assertEquals("https://x.example/a", url.getLinkURL());
        assertEquals(4, url.getStart());
        assertEquals(40, url.getEnd());

        LinkableItem page = new LinkableItem("[[See|S|page|12]]", 0, 17);
        // Capital S gives superscript, and n gives normal.
        assertEquals(LinkableItem.MODE_SUPERSCRIPT, page.getMode());
        assertEquals(LinkableItem.TYPE_PAGE, page.getDataType());
        // A page target is parsed as an int id.
        assertEquals(12, page.getLinkID());

        LinkableItem note = new LinkableItem("[[1|s|note|A note]]", 0, 19);
        assertEquals(LinkableItem.TYPE_NOTE, note.getDataType());
        // A note's target is its text.
        assertEquals("A note", note.getLinkText());

        // With three parts there is no type: the item is a superscript note whose text is the last
        // part.
        LinkableItem bare = new LinkableItem("[[2|x|Only text]]", 0, 17);
        assertEquals(LinkableItem.MODE_SUPERSCRIPT, bare.getMode());
        assertEquals(LinkableItem.TYPE_NOTE, bare.getDataType());
        assertEquals("Only text", bare.getLinkText());

        // A page target that isn't a number throws NumberFormatException, and markup with no pipe
        // throws StringIndexOutOfBoundsException.
        assertThrows(NumberFormatException.class, () -> new LinkableItem("[[x|n|page|twelve]]", 0, 19));
        assertThrows(StringIndexOutOfBoundsException.class, () -> new LinkableItem("[[no pipes]]", 0, 12));
    }
}
