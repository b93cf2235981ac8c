/*
 * Builds the main screen. It parses the menu JSON into sections and items, flattens them into
 * separator and option rows for the drawer list, and puts HomeFragment in the content area on a
 * first creation. A tap on an option closes the drawer and passes its DrawerItem to openItem,
 * which either starts another activity or replaces the content with a fragment on the back stack.
 * The cover image loads asynchronously and goes in as an unselectable header once it is ready, and
 * a chosen map location comes back through onLocationSelected.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.analytics.ACTION;
import govt.nz.mfat.UNHandbook.analytics.SCREEN_NAMES;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;
import govt.nz.mfat.UNHandbook.model.DrawerItem;
import govt.nz.mfat.UNHandbook.model.DrawerParent;
import govt.nz.mfat.UNHandbook.model.DrawerSection;
import govt.nz.mfat.UNHandbook.model.HTMLSection;
import govt.nz.mfat.UNHandbook.model.KeyValueList;
import govt.nz.mfat.UNHandbook.model.ListEntry;
import govt.nz.mfat.UNHandbook.model.ListOption;
import govt.nz.mfat.UNHandbook.model.ListSeparator;
import govt.nz.mfat.UNHandbook.model.MapEntry;
import govt.nz.mfat.UNHandbook.model.MapLocation;
import govt.nz.mfat.UNHandbook.model.Page;
import govt.nz.mfat.UNHandbook.utils.FileUtils;
import govt.nz.mfat.UNHandbook.utils.PageUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen: the home screen, with the main menu in a navigation drawer beside it. The
 * menu comes from res/raw/drawer.json; each item opens a page or a screen on a file of the second
 * package.
 */
public class MainActivity extends BaseActivity implements MapLocationsFragment.OnLocationSelectedListener {

	/**
	 * Must equal the authority of a FileProvider declared in the manifest, or getUriForFile throws
	 * IllegalArgumentException.
	 */
	private static final String PDF_AUTHORITY = "govt.nz.mfat.UNHandbook.fileprovider";

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		// The toggle listens to the drawer so the action bar icon follows it as it opens and
		// closes.
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		DrawerParent drawer = new Gson().fromJson(
				new InputStreamReader(FileUtils.open(this, R.raw.drawer)), DrawerParent.class);
		final ArrayList<ListEntry> entries = new ArrayList<>();
		// Each section gives one separator row with its title, followed by one option row per
		// item, in file order; a section of two items yields three rows.
		for (DrawerSection section : drawer.getSections()) {
			entries.add(new ListSeparator(section.getTitle()));
			for (DrawerItem item : section.getItems()) {
				entries.add(new ListOption(item.getTitle(), item));
			}
		}
		final ListView drawerList = findViewById(R.id.drawer_list);
		drawerList.setAdapter(new DrawerAdapter(entries));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
				// Asks the list for the row rather than using entries, because once the cover
				// header is added every position shifts by one, and the ListView's own lookup
				// accounts for that.
				openItem(((ListEntry) parent.getItemAtPosition(position)).getItem());
			}
		});

		// The cover heads the menu once loaded, from where the splash screen loads it; the
		// image view needs its drawable before it is measured.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		ImageLoader.getInstance().loadImage("https://content.example/live/" + Uri.encode(drawer.getCover()),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						AspectRatioImageView cover = new AspectRatioImageView(MainActivity.this);
						cover.setImageBitmap(loadedImage);
						drawerList.addHeaderView(cover, null, false);
					}
				});

		// Adds the home fragment only on a first creation; after a restore the fragment manager
		// has already put back whatever content was showing.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.content, HomeFragment.newInstance());
			transaction.commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the state has been restored, so the icon matches a drawer that was restored
		// open.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle claims the home button to open or close the drawer; any other item falls
		// through to the default handling.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Opens what a menu item names: a page in PageActivity, a PDF in the device's viewer, or a
	 * screen on one of the second package's files in the content area.
	 */
	private void openItem(DrawerItem item) {
		Gson gson = new Gson();
		String name = item.getName();
		// A type outside these seven does nothing, and a missing file makes readFile throw a
		// RuntimeException.
		switch (item.getType()) {
		case "page":
			// Loads the page by its unique identifier to get its numeric id, which is the only
			// thing passed in the intent.
			Page page = PageUtils.loadPage(getHelper(), name);
			Intent intent = new Intent(this, PageActivity.class);
			intent.putExtra(PageActivity.EXTRA_PAGE_ID, page.getId());
			startActivity(intent);
			break;
		case "html":
			showFragment(HTMLFragment.newInstance(name));
			break;
		case "section":
			showFragment(HTMLSectionFragment.newInstance(
					gson.fromJson(UNHandbookApplication.readFile(this, name), HTMLSection.class)));
			break;
		case "budget":
			showFragment(BudgetAndScalesFragment.newInstance(UNHandbookApplication.readFile(this, name)));
			break;
		case "keyvalue":
			showFragment(KeyValueFragment.newInstance(
					gson.fromJson(UNHandbookApplication.readFile(this, name), KeyValueList.class)));
			break;
		case "maps":
			UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, SCREEN_NAMES.MAPS);
			showFragment(MapLocationsFragment.newInstance(
					gson.fromJson(UNHandbookApplication.readFile(this, name), MapEntry.class).getLocations()));
			break;
		case "pdf":
			UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, SCREEN_NAMES.PDF);
			Uri uri = FileProvider.getUriForFile(this, PDF_AUTHORITY, new File(getFilesDir(), name));
			Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
			pdfIntent.setDataAndType(uri, "application/pdf");
			// Lets the outside viewer read the file through the content URI without having access
			// to the files directory.
			pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(pdfIntent);
			break;
		}
	}

	/**
	 * Replacing the content with a back-stack entry means back restores the earlier content, such
	 * as the home screen, instead of leaving the activity.
	 */
	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Opens the device's map app on the chosen location.
	 */
	@Override
	public void onLocationSelected(MapLocation location) {
		UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, SCREEN_NAMES.MAP_DETAIL);
		// Locale.ENGLISH keeps the decimal point a dot whatever the device language, and %f gives
		// six places, so 1.5 and -2.25 become "1.500000,-2.250000".
		String point = String.format(Locale.ENGLISH, "%f,%f", location.getLatitude(), location.getLongitude());
		// The q parameter repeats the point with the name in brackets as its label; Uri.encode
		// escapes the comma and any spaces in the name.
		Uri uri = Uri.parse("geo:" + point + "?q=" + Uri.encode(point + "(" + location.getName() + ")"));
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * The menu's rows: a separator for each section title, an option for each item.
	 */
	private class DrawerAdapter extends BaseAdapter {
		private ArrayList<ListEntry> mEntries;

		public DrawerAdapter(ArrayList<ListEntry> entries) {
			mEntries = entries;
		}

		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public ListEntry getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * ListView needs every getItemViewType result to lie between 0 and 1 here, so the two
		 * ListEntry type constants must stay in that range.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getType();
		}

		@Override
		public boolean isEnabled(int position) {
			// Separator rows can't be tapped, so the click listener only ever receives options.
			return getItem(position).getType() == ListEntry.TYPE_OPTION;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListEntry entry = getItem(position);
			TextView label;
			// A recycled convertView always matches its row's kind, because the two kinds report
			// different view types, so the cast below holds.
			if (entry.getType() == ListEntry.TYPE_SEPARATOR) {
				if (convertView == null) {
					convertView = View.inflate(MainActivity.this, R.layout.list_item_separator, null);
				}
				label = convertView.findViewById(R.id.label);
			} else {
				if (convertView == null) {
					convertView = View.inflate(MainActivity.this, R.layout.list_item_option, null);
				}
				// The root of the option layout is the TextView itself, while the separator layout
				// holds its label inside.
				label = (TextView) convertView;
			}
			label.setTypeface(((UNHandbookApplication) getApplication()).getTypeface());
			label.setText(entry.getValue());
			return convertView;
		}
	}
}
