/*
 * Runs under Robolectric against a content server started from the directory in the stubs.content
 * property. Before each test the packages are downloaded and the database helper is taken, and it
 * is held until the test ends. The tests cover toggling a bookmark from a page title's check mark,
 * the home screen panel listing and opening bookmarks, and a bookmark whose page no longer exists.
 */
package govt.nz.mfat.UNHandbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import govt.nz.mfat.UNHandbook.model.Bookmark;
import govt.nz.mfat.UNHandbook.ui.MainActivity;
import govt.nz.mfat.UNHandbook.ui.PageActivity;
import govt.nz.mfat.UNHandbook.utils.BookmarkUtils;
import govt.nz.mfat.UNHandbook.utils.PageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.StandInServer;

/** Bookmarks, from a page's check mark to the home screen's panel. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    private StandInServer mServer;
    private UNHandbookOpenHelper mHelper;

    @Before
    public void setUp() throws Exception {
        // Resets StandIn before the server starts, so each test begins from the same state.
        StandIn.reset();
        mServer = StandIn.server(new File(System.getProperty("stubs.content")));
        StandIn.downloadPackages();
        mHelper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), UNHandbookOpenHelper.class);
    }

    @After
    public void tearDown() {
        // OpenHelperManager counts references, so each getHelper needs a matching release;
        // stopping the server ends it before the next test starts another.
        OpenHelperManager.releaseHelper();
        mServer.stop();
    }

    @Test
    public void theTitlesCheckMarkAddsAndRemovesTheBookmarkOnABookmarkablePage() {
        CheckedTextView check = PageTest.fragment(PageTest.page(1)).getView().findViewById(R.id.title);
        // Page 1 can be bookmarked, so its check is enabled, and it starts unchecked on an empty
        // bookmark table.
        assertTrue(check.isEnabled());
        assertFalse(check.isChecked());

        check.performClick();
        assertTrue(check.isChecked());
        assertTrue(BookmarkUtils.bookmarkExists(mHelper, 1));
        assertTrue(StandIn.logged("bookmark_added", "About the United Nations"));

        check.performClick();
        assertFalse(check.isChecked());
        assertFalse(BookmarkUtils.bookmarkExists(mHelper, 1));
        assertTrue(StandIn.logged("bookmark_removed", "About the United Nations"));

        // Page 2 can't be bookmarked, so its check is disabled.
        assertFalse(((CheckedTextView) PageTest.fragment(PageTest.page(2)).getView().findViewById(R.id.title)).isEnabled());
    }

    private static ListFragment togglePanel(MainActivity main) {
        main.findViewById(R.id.btn_bookmarks).performClick();
        // Runs the pending fragment transaction so the tag lookup sees the panel's current state;
        // the lookup returns null once the panel has been hidden.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_bookmarks");
    }

    @Test
    public void theBookmarksButtonTogglesThePanelWhoseBookmarksOpenTheirPages() {
        // Saved before the activity is built, so the panel lists it the first time it opens.
        BookmarkUtils.saveBookmark(mHelper, PageUtils.loadPage(mHelper, 1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListFragment panel = togglePanel(main);
        assertEquals(1, panel.getListAdapter().getCount());
        assertEquals("About the United Nations", panel.getListAdapter().getItem(0).toString());
        TextView button = main.findViewById(R.id.btn_bookmarks);
        // Index 2 of getCompoundDrawables is the right-hand drawable; the arrow points down while
        // the panel is open and up once it closes.
        assertEquals(R.drawable.blue_arrow_down, shadowOf(button.getCompoundDrawables()[2]).getCreatedFromResId());

        // Clicks row 0 with no view, which is enough to fire the list's item click handling.
        panel.getListView().performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(PageActivity.EXTRA_PAGE_ID, -1));
        assertTrue(StandIn.logged("bookmark_selected", "About the United Nations"));

        assertNull(togglePanel(main));
        assertEquals(R.drawable.blue_arrow_up, shadowOf(button.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void aBookmarkWhosePageIsGoneIsReportedAndDeleted() {
        // Id 99 has no page in the downloaded content, so opening this bookmark must fail.
        mHelper.getBookmarkDao().create(new Bookmark("Withdrawn page", 99));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListFragment panel = togglePanel(main);

        panel.getListView().performItemClick(null, 0, 0);
        assertEquals("Bookmark Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(BookmarkUtils.bookmarkExists(mHelper, 99));
        assertEquals(0, panel.getListAdapter().getCount());
    }
}
