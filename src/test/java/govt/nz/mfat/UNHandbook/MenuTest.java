/*
 * Drives MainActivity under Robolectric on packages downloaded from a local server, checking the
 * drawer's cover image and separators and what each kind of menu entry opens: a page screen, HTML
 * in a WebView, a list fragment, the map app or a PDF viewer. setUp resets StandIn, starts a
 * server on the folder named by the stubs.content system property, downloads the packages, then
 * builds the activity and waits for the drawer's header view, so each test starts from a built
 * menu. tearDown stops the server. The open helper clicks an entry by title and returns the
 * fragment in the content area, and rows and html read what such a fragment shows.
 */
package govt.nz.mfat.UNHandbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import govt.nz.mfat.UNHandbook.model.ListEntry;
import govt.nz.mfat.UNHandbook.model.Page;
import govt.nz.mfat.UNHandbook.ui.AspectRatioImageView;
import govt.nz.mfat.UNHandbook.ui.ForewordActivity;
import govt.nz.mfat.UNHandbook.ui.MainActivity;
import govt.nz.mfat.UNHandbook.ui.PageActivity;
import govt.nz.mfat.UNHandbook.ui.StaticPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

import stubs.StandInServer;

/** The foreword, the menu's cover and what the menu opens, on the stand-in's packages. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Held only so tearDown can stop it.
     */
    private StandInServer mServer;
    /**
     * Built after the packages are downloaded.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        mServer = StandIn.server(new File(System.getProperty("stubs.content")));
        // The download runs before the activity is built, so the menu is built with the downloaded
        // content already in place.
        StandIn.downloadPackages();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = mMain.findViewById(R.id.drawer_list);
        // The drawer's cover is added as a header view, so positions count it as 0; waiting for it
        // keeps a test from reading a half-built menu.
        StandIn.waitFor(() -> menu.getHeaderViewsCount() == 1);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Taps the menu's option with this title; gives what the content area then shows. */
    private Fragment open(String title) {
        ListView menu = mMain.findViewById(R.id.drawer_list);
        for (int i = 0; i < menu.getCount(); i++) {
            Object entry = menu.getItemAtPosition(i);
            // Rows that are not ListEntry objects are skipped, and the title must match exactly.
            if (entry instanceof ListEntry && ((ListEntry) entry).getValue().equals(title)) {
                // The position is passed as the id too; with no real view, the clicked view is
                // null.
                menu.performItemClick(null, i, i);
                // Idling the main looper runs the fragment transaction the click queued, so the
                // lookup below sees the new fragment rather than the old one.
                shadowOf(Looper.getMainLooper()).idle();
                return mMain.getSupportFragmentManager().findFragmentById(R.id.content);
            }
        }
        // Failing here names the missing title instead of failing later on a null.
        throw new AssertionError("no option " + title);
    }

    /**
     * Joins the adapter's rows, each followed by '|', so two rows give "A|B|" and an empty list
     * gives ""; a ListEntry gives its value and any other item its String.valueOf. Idling first
     * lets a pending adapter update land.
     */
    private static String rows(ListFragment fragment) {
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = fragment.getListAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.append(item instanceof ListEntry ? ((ListEntry) item).getValue() : String.valueOf(item)).append('|');
        }
        return rows.toString();
    }

    /**
     * Gives the markup last passed to loadDataWithBaseURL on the fragment's html_content WebView,
     * as the Robolectric shadow records it.
     */
    private static String html(Fragment fragment) {
        WebView view = fragment.getView().findViewById(R.id.html_content);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theMenuShowsTheCoverAboveItsSectionsAndItems() {
        ListView menu = mMain.findViewById(R.id.drawer_list);
        // The count includes the cover header at position 0.
        assertEquals(10, menu.getCount());
        AspectRatioImageView cover = (AspectRatioImageView) menu.getAdapter().getView(0, null, menu);
        // The adapter reports the cover as disabled, so it can't be tapped; the separator below is
        // disabled too.
        assertEquals(false, menu.getAdapter().isEnabled(0));
        assertEquals(64, cover.getDrawable().getIntrinsicWidth());
        assertEquals(96, cover.getDrawable().getIntrinsicHeight());
        // Worked example: the drawable is 64 by 96, so at an exact width of 280 with an
        // unspecified height the view keeps the ratio and measures 280 × 96 / 64 = 420 high.
        cover.measure(View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(420, cover.getMeasuredHeight());
        // Position 1 is the first section heading, a separator entry rather than an item.
        assertEquals(ListEntry.TYPE_SEPARATOR, ((ListEntry) menu.getItemAtPosition(1)).getType());
        assertEquals("Handbook", ((ListEntry) menu.getItemAtPosition(1)).getValue());
        assertEquals(false, menu.getAdapter().isEnabled(1));
    }

    @Test
    public void aPageItemOpensThePageWithThatIdentifier() {
        // A page entry starts PageActivity instead of replacing the content fragment, so the
        // fragment open returns is not used here.
        open("About the United Nations");
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
        // -1 is only a default that fails the check if the extra is missing.
        assertEquals(1, intent.getIntExtra(PageActivity.EXTRA_PAGE_ID, -1));
    }

    @Test
    public void anHtmlItemShowsThatFileAndASectionItemItsHtml() {
        Fragment foreword = open("Foreword");
        assertTrue(html(foreword).contains("<h1>Foreword</h1>"));
        // The base URL is the files folder with a trailing slash, so relative references in the
        // HTML resolve inside that folder.
        assertEquals(Uri.fromFile(mMain.getFilesDir()) + "/",
                shadowOf((WebView) foreword.getView().findViewById(R.id.html_content)).getLastLoadDataWithBaseURL().baseUrl);

        assertTrue(html(open("Using this handbook")).contains("<h1>Using this handbook</h1>"));
        // Each content change goes on the back stack, so two opens leave two entries.
        assertEquals(2, mMain.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theBudgetItemListsItsPagesAndEachOpensWithCurrentAndPreviousTabs() {
        ListFragment budget = (ListFragment) open("Budget and scales");
        assertEquals("Scale of assessments|Peacekeeping scales|", rows(budget));
        // Opening the list logs page_viewed with the entry's name in lower case.
        assertTrue(StandIn.logged("page_viewed", "budget and scales"));

        // This ListView has a header at position 0, so position 1 is the first row, Scale of
        // assessments, as the check below confirms.
        budget.getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(StaticPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Scale of assessments", ((Page) intent.getParcelableExtra("page")).getTitle());

        // The started intent is fed into a new StaticPageActivity to check the screen it opens.
        StaticPageActivity scales = Robolectric.buildActivity(StaticPageActivity.class, intent).setup().get();
        ListFragment list = (ListFragment) scales.getSupportFragmentManager().findFragmentById(R.id.content);
        ActionBar bar = scales.getSupportActionBar();
        // Two tabs, Current first; selecting the second swaps the rows of the same ListFragment in
        // place, so one fragment is read before and after.
        assertEquals(2, bar.getTabCount());
        assertEquals("Current", bar.getTabAt(0).getText());
        assertEquals("Members|0.309|0.679|", rows(list));
        bar.selectTab(bar.getTabAt(1));
        assertEquals("Members|0.291|0.754|", rows(list));

        // Back from another item, the list has its title again and a tap opens the row tapped.
        open("Acronyms");
        // popBackStackImmediate restores the budget list at once, so no looper idle is needed
        // before reading it.
        mMain.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("Scale of assessments", budget.getListView().getItemAtPosition(1));
        budget.getListView().performItemClick(null, 1, 1);
        assertEquals("Scale of assessments", ((Page) shadowOf(mMain).getNextStartedActivity().getParcelableExtra("page")).getTitle());
    }

    @Test
    public void theKeyValueItemSortsItsPairsUnderOneSeparatorALetter() {
        ListFragment list = (ListFragment) open("Acronyms");
        ListAdapter adapter = list.getListAdapter();
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            keys.append(((govt.nz.mfat.UNHandbook.model.KeyValuePair) adapter.getItem(i)).getKey()).append('|');
        }
        // Letter separators come through the adapter as pairs too, keyed by the letter and placed
        // before the first key that starts with it; the keys come sorted.
        assertEquals("F|FAO|U|UNDP|UNICEF|W|WHO|", keys.toString());
        android.widget.SectionIndexer index = (android.widget.SectionIndexer) adapter;
        assertEquals("[F, U, W]", java.util.Arrays.toString(index.getSections()));
        // Section 2 is W; counting F, FAO, U, UNDP and UNICEF from 0 puts W at position 5.
        assertEquals(5, index.getPositionForSection(2));
    }

    @Test
    public void theMapsItemSortsItsLocationsAndOneOpensTheMapApp() {
        ListFragment maps = (ListFragment) open("Maps");
        // Locations come sorted by name.
        assertEquals("Geneva|Nairobi|New York|", rows(maps));

        // This list has no header offset, so position 2 is the third row, New York.
        maps.getListView().performItemClick(null, 2, 2);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo URI carries the coordinates to six decimals, then repeats them in q with the
        // name in parentheses; the comma is encoded as %2C and the space as %20.
        assertEquals("geo:40.748900,-73.968000?q=40.748900%2C-73.968000(New%20York)", intent.getDataString());
        // Tapping a location logs page_viewed as map detail.
        assertTrue(StandIn.logged("page_viewed", "map detail"));
    }

    @Test
    public void thePdfItemOpensTheFileInTheViewerWithReadPermission() throws Exception {
        open("Charter of the United Nations");
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The file goes out through the app's FileProvider authority rather than as a file URI, so
        // the viewer can read it only with the read grant checked next.
        assertEquals("content://govt.nz.mfat.UNHandbook.fileprovider/files/charter.pdf", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows the URI reaches the real file: a PDF begins
        // with the bytes %PDF.
        try (InputStream in = mMain.getContentResolver().openInputStream(intent.getData())) {
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }

    @Test
    public void theForewordShowsItsFileAndLeavingItOpensTheMainScreen() {
        // ForewordActivity is built on its own, outside MainActivity.
        ForewordActivity foreword = Robolectric.buildActivity(ForewordActivity.class).setup().get();
        assertTrue(html(foreword.getSupportFragmentManager().findFragmentById(R.id.content)).contains("Foreword"));
        // Back does more than close the foreword: it starts MainActivity and finishes itself.
        foreword.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(foreword).getNextStartedActivity().getComponent().getClassName());
        assertTrue(foreword.isFinishing());
    }
}
