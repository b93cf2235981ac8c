/*
 * Hosts a single page. It reads a page id and a display mode from the launching intent, loads the
 * page through PageUtils, and adds either a list-groups fragment or a plain page fragment to the
 * content container. The mode decides whether Up is shown and which animation back uses. Because
 * the mode comes from the intent and not from saved state, it is read again on every creation.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.model.ListGroup;
import govt.nz.mfat.UNHandbook.model.Page;
import govt.nz.mfat.UNHandbook.utils.PageUtils;

/**
 * @see ListGroupsFragment
 * @see PageFragment
 */
public class PageActivity extends BaseActivity {
	public final static int MODAL = 1;
	public final static int NORMAL = 0;

	private int mMode;

	public final static String EXTRA_PAGE_ID = "extra_page_id";
	public final static String MODE = "mode";

	private static final String TAG = PageActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The mode defaults to NORMAL when the extra is absent, and only NORMAL enables the Up
		// arrow.
		mMode = intent.getIntExtra(MODE, NORMAL);

		if (mMode == NORMAL)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_page);
		// Runs only on first creation, because after recreation the fragment manager restores the
		// fragment already added, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// A missing id becomes 0.
			int pageId = getIntent().getIntExtra(EXTRA_PAGE_ID, 0);

			try {
				Page page = PageUtils.loadPage(getHelper(), pageId);
				loadFragmentForPage(page);
				Log.d(TAG, "Page loaded from database. " + pageId);
			} catch (Exception e) {
				Log.d(TAG, "Could not load page from database. " + pageId);
			}
		}
	}

	private void loadFragmentForPage(Page page) {
		Fragment fragment = null;

		ListGroup[] listItems = page.getListItems();
		// A page with at least one list group gets the list fragment, which receives the whole
		// Page. Null or empty groups fall back to PageFragment, which is given only the id.
		if (listItems != null && listItems.length > 0) {
			fragment = ListGroupsFragment.newInstance(page);
		} else {
			fragment = PageFragment.newInstance(page.getId());
		}

		// Retained so that the fragment instance survives configuration changes instead of being
		// rebuilt.
		fragment.setRetainInstance(true);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.add(R.id.content, fragment);
		transaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			// Modal pages leave by sliding down, mirroring the slide up from the bottom that
			// NoteActivity uses to open them; normal pages slide out to the right.
			if (mMode == MODAL) {
				if (UNHandbookApplication.allowAnimations())
					overridePendingTransition(R.anim.hold,
							R.anim.slide_out_to_bottom);
			} else {
				if (UNHandbookApplication.allowAnimations())
					overridePendingTransition(R.anim.slide_in_from_left,
							R.anim.slide_out_to_right);
			}

			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();

			// Up is enabled only in NORMAL mode, so this uses the sideways exit of a normal page.
			if (UNHandbookApplication.allowAnimations())
				overridePendingTransition(R.anim.slide_in_from_left,
						R.anim.slide_out_to_right);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
