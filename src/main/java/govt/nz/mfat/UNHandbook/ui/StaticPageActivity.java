package govt.nz.mfat.UNHandbook.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.model.Page;

/**
 * Shows a page handed over whole in the intent, such as one of the budget and scales pages, as a
 * list of its groups.
 */
public class StaticPageActivity extends BaseActivity {

	public static final String EXTRA_PAGE = "page";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_page);

		if (savedInstanceState == null) {
			// The page arrives whole as a Parcelable, so nothing is read from the database. A
			// missing extra gives null.
			Page page = getIntent().getParcelableExtra(EXTRA_PAGE);
			ListGroupsFragment fragment = ListGroupsFragment.newInstance(page);
			// Retained so the same instance survives configuration changes. It is added only on a
			// first create, so it is never added twice.
			fragment.setRetainInstance(true);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.content, fragment);
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this screen and returns to whichever screen started it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
