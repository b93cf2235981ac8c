/*
 * Hosts the foreword in an HTMLFragment on the page layout. Every way out, whether back or the up
 * arrow, opens MainActivity and finishes, so the foreword does not stay on the back stack.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.analytics.ACTION;
import govt.nz.mfat.UNHandbook.analytics.SCREEN_NAMES;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;

/**
 * Shows the downloaded foreword once a year; leaving it opens the main screen.
 */
public class ForewordActivity extends BaseActivity {

	private static final String FOREWORD_FILE = "foreword.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_page);

		// Runs only on a first creation; after a restore the fragment manager brings the fragment
		// back itself, so adding it again would stack a second copy and log a second view.
		if (savedInstanceState == null) {
			UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, SCREEN_NAMES.FOREWORD);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.content, HTMLFragment.newInstance(FOREWORD_FILE));
			transaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		openMain();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			openMain();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
