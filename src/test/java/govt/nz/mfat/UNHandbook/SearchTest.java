package govt.nz.mfat.UNHandbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.ListFragment;

import govt.nz.mfat.UNHandbook.ui.MainActivity;
import govt.nz.mfat.UNHandbook.ui.PageActivity;
import govt.nz.mfat.UNHandbook.ui.SearchFragment;
import govt.nz.mfat.UNHandbook.ui.SearchableActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StandInServer;

/** The home screen's search box and facets, and the search results screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StandIn.server(new File(System.getProperty("stubs.content")));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static String[] rows(ListAdapter adapter) {
        String[] rows = new String[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = adapter.getItem(i).toString();
        }
        return rows;
    }

    private static Intent search(String query, int group) {
        return new Intent(RuntimeEnvironment.getApplication(), SearchableActivity.class)
                .setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, query)
                .putExtra(SearchableActivity.EXTRA_NAVIGATION_ITEM, group);
    }

    @Test
    public void textInTheSearchBoxShowsTheProgressBar() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText box = main.findViewById(R.id.search_box);
        View progress = main.findViewById(R.id.progress_bar);
        box.setText("nat");
        assertEquals(View.VISIBLE, progress.getVisibility());
        box.setText("");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aTapOnTheSearchBoxShowsTheGroupsAndAGroupOpensTheSearchScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText box = main.findViewById(R.id.search_box);
        box.setText("nations");
        box.performClick();

        ListFragment facets = StandIn.waitFor(() -> {
            ListFragment fragment = (ListFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_facets");
            return fragment != null && fragment.getListAdapter() != null ? fragment : null;
        });
        assertEquals("[General (1), Organs (1)]", java.util.Arrays.toString(rows(facets.getListAdapter())));
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());

        ListView list = facets.getListView();
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchableActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("nations", intent.getStringExtra(SearchManager.QUERY));
        assertEquals(1, intent.getIntExtra(SearchableActivity.EXTRA_NAVIGATION_ITEM, -1));
        assertTrue(StandIn.logged("search_result_selected", "Organs"));
    }

    @Test
    public void doneShowsTheErrorOnAnEmptyBoxAndOpensTheSearchScreenOnText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText box = main.findViewById(R.id.search_box);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(main.getString(R.string.error_empty_search), box.getError().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        box.setText("assembly");
        assertNull(box.getError());
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("assembly", intent.getStringExtra(SearchManager.QUERY));
    }

    private static ListFragment results(SearchableActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_search");
    }

    @Test
    public void theSearchScreenListsTheChosenGroupsMatchesAndOpensOne() {
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, search("nations", 1)).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        StandIn.waitFor(() -> results(activity).getListAdapter() != null && bar.getSelectedNavigationIndex() == 1
                && rows(results(activity).getListAdapter())[0].equals("General Assembly"));
        assertEquals(2, bar.getNavigationItemCount());
        assertEquals(1, results(activity).getListAdapter().getCount());

        results(activity).getListView().performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(PageActivity.EXTRA_PAGE_ID, -1));
        assertTrue(StandIn.logged("search_result_selected", "General Assembly"));
    }

    @Test
    public void aQueryThatMatchesNothingShowsNoResults() {
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, search("zzzz", 0)).setup().get();
        TextView empty = StandIn.waitFor(() -> {
            View view = results(activity).getListView().getEmptyView();
            return view != null && view.isShown() ? (TextView) view : null;
        });
        assertEquals(activity.getString(R.string.no_results), empty.getText().toString());

        // A reply without a results array shows the same.
        mServer.stop();
        SearchableActivity other = Robolectric.buildActivity(SearchableActivity.class, search("zzzz", 0)).setup().get();
        ((SearchFragment) results(other)).onResponse("{}");
        assertTrue(results(other).getListView().getEmptyView().isShown());
    }

    @Test
    public void aConnectionErrorShowsAToast() {
        mServer.stop();
        Robolectric.buildActivity(SearchableActivity.class, search("nations", 0)).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection),
                StandIn.waitFor(ShadowToast::getTextOfLatestToast));
    }
}
