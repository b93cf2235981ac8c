/*
 * Hosts the search screen. For a search intent it adds a retained SearchFragment carrying the
 * query, and once results arrive it lists the result groups in action bar list navigation.
 * Selecting a group passes its index to the fragment's init, which swaps the matches shown.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.model.SearchResult;

public class SearchableActivity extends BaseActivity implements ActionBar.OnNavigationListener {

	public static final String EXTRA_NAVIGATION_ITEM = "extra_navigation_item";

	private static final String FRAGMENT_SEARCH = "fragment_search";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.activity_search);

		// Runs only on first creation; after a configuration change the retained fragment is
		// already in the manager under FRAGMENT_SEARCH, so adding it again would duplicate it.
		if (savedInstanceState == null) {
			if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
				String query = getIntent().getStringExtra(SearchManager.QUERY);
				SearchFragment fragment = SearchFragment.newInstance(query);
				fragment.setRetainInstance(true);

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.content, fragment, FRAGMENT_SEARCH);
				transaction.commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Called by SearchFragment once results exist; the starting group comes from
	 * EXTRA_NAVIGATION_ITEM and defaults to 0.
	 */
	public void init(SearchResult[] results) {
		ArrayAdapter<SearchResult> adapter = new ArrayAdapter<SearchResult>(this,
				R.layout.spinner_item_filter, results);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(adapter, this);
		int navigationItem = getIntent().getIntExtra(EXTRA_NAVIGATION_ITEM, 0);
		getSupportActionBar().setSelectedNavigationItem(navigationItem);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Finds the fragment by tag, so this relies on onCreate having added it.
		SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(
				FRAGMENT_SEARCH);
		fragment.init(itemPosition);
		return true;
	}
}
