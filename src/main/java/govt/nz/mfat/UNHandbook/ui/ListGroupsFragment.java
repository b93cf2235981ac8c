/*
 * Shows one Page as a list screen: a title header, optional content text above and below the list,
 * and rows built from the page's groups. onActivityCreated adds the headers and footers once per
 * list view, then picks a layout from the first item of the first group: key/value rows, key/value
 * rows split across Current and Previous action bar tabs, or single-column rows. GroupItemsAdapter
 * draws separators, options and key/value rows, and passes every cell's text through createLinks.
 * createLinks uses fetchLinks to find [[...]] markers and turns them into bold clickable spans
 * whose taps reach linkClicked, which opens a page, note or web view activity.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.analytics.ACTION;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;
import govt.nz.mfat.UNHandbook.model.GroupItem;
import govt.nz.mfat.UNHandbook.model.LinkableItem;
import govt.nz.mfat.UNHandbook.model.ListEntry;
import govt.nz.mfat.UNHandbook.model.ListGroup;
import govt.nz.mfat.UNHandbook.model.ListKeyValue;
import govt.nz.mfat.UNHandbook.model.ListOption;
import govt.nz.mfat.UNHandbook.model.ListSeparator;
import govt.nz.mfat.UNHandbook.model.Page;

import java.util.ArrayList;

public class ListGroupsFragment extends ListFragment {
	private static final String TAG = ListGroupsFragment.class.getSimpleName();
	/**
	 * Key of the Page parcelable in the fragment arguments; newInstance writes it and
	 * onActivityCreated reads it back.
	 */
	private static final String ARG_PAGE = "arg_page";

	/**
	 * String.split treats this as a regular expression, but '@' has no special meaning there, so
	 * it matches the three characters literally.
	 */
	private static final String SPLIT_PATTERN = "@@@";

	/**
	 * Tab positions follow the order of addTab in initDoubleSegmented: Current is added first, so
	 * it is position 0, and Previous is position 1.
	 */
	protected static final int TAB_CURRENT = 0;
	protected static final int TAB_PREVIOUS = 1;

	/**
	 * The page goes into the arguments rather than a field, so the framework can restore it when
	 * it recreates the fragment.
	 */
	public static ListGroupsFragment newInstance(Page page) {
		ListGroupsFragment fragment = new ListGroupsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PAGE, page);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Kept as fields only for the segmented layout, so the tab listener can swap between the two
	 * prepared adapters without rebuilding them.
	 */
	private GroupItemsAdapter mCurrAdapter;
	private GroupItemsAdapter mPrevAdapter;

	/**
	 * Flattens all groups into one list: a separator for each group with a non-empty title, then
	 * one key/value row per item. A group with a null item array adds only its separator.
	 */
	private void initDouble(ListGroup[] a_groups) {
		if (a_groups == null)
			return;

		ArrayList<ListEntry> entries = new ArrayList<ListEntry>();
		for (ListGroup group : a_groups) {
			if (!TextUtils.isEmpty(group.getTitle())) {
				entries.add(new ListSeparator(group.getTitle()));
			}
			GroupItem[] items = group.getItems();
			if (items != null) {
				for (GroupItem item : items) {
					entries.add(new ListKeyValue(item.getKey(), item.getValue()));
				}
			}
		}
		setListAdapter(new GroupItemsAdapter(entries));
	}

	/**
	 * Builds two parallel lists from the same groups. The separator object is shared by both
	 * lists, and an item appears in a list only when its previous or current text is non-empty. An
	 * item with only a current value therefore shows under Current and not under Previous.
	 */
	private void initDoubleSegmented(ListGroup[] a_groups) {
		if (a_groups == null)
			return;

		ArrayList<ListEntry> entriesPrev = new ArrayList<ListEntry>();
		ArrayList<ListEntry> entriesCurr = new ArrayList<ListEntry>();
		for (ListGroup group : a_groups) {
			if (!TextUtils.isEmpty(group.getTitle())) {
				ListSeparator sep = new ListSeparator(group.getTitle());
				entriesPrev.add(sep);
				entriesCurr.add(sep);
			}
			GroupItem[] items = group.getItems();
			if (items == null)
				continue;
			for (GroupItem item : items) {
				if (!TextUtils.isEmpty(item.getPrev()))
					entriesPrev.add(new ListKeyValue(item.getKey(), item.getPrev()));
				if (!TextUtils.isEmpty(item.getCurrent())) {
					entriesCurr.add(new ListKeyValue(item.getKey(), item.getCurrent()));
				}
			}
		}
		mPrevAdapter = new GroupItemsAdapter(entriesPrev);
		mCurrAdapter = new GroupItemsAdapter(entriesCurr);

		// The host must be an AppCompatActivity with a support action bar. No adapter is set here:
		// adding the first tab to an action bar selects it, and onTabSelected then installs
		// mCurrAdapter.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Any position other than the two constants leaves the adapter unchanged.
				switch (tab.getPosition()) {
				case TAB_CURRENT:
					setListAdapter(mCurrAdapter);
					break;
				case TAB_PREVIOUS:
					setListAdapter(mPrevAdapter);
					break;
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		actionBar.addTab(actionBar.newTab().setText(R.string.current).setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(R.string.previous).setTabListener(tabListener));
	}

	/**
	 * Single-column rows use only the item key. Any value, previous or current text is ignored.
	 */
	private void initSingle(ListGroup[] a_groups) {
		if (a_groups == null)
			return;

		ArrayList<ListEntry> entries = new ArrayList<ListEntry>();
		for (ListGroup group : a_groups) {
			if (!TextUtils.isEmpty(group.getTitle())) {
				entries.add(new ListSeparator(group.getTitle()));
			}
			GroupItem[] items = group.getItems();
			if (items != null) {
				for (GroupItem item : items) {
					entries.add(new ListOption(item.getKey()));
				}
			}
		}
		setListAdapter(new GroupItemsAdapter(entries));
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter survives recreation of the view, but the headers belong to the list view
		// and the tabs to the activity's action bar, so all are added again for a list view that
		// has no header yet, as after a rotation.
		if (getListView().getHeaderViewsCount() == 0) {
			Page page = getArguments().getParcelable(ARG_PAGE);

			// The event fires each time this branch runs, so a recreated view with no headers logs
			// the page again.
			UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, page.getTitle());

			ListView listView = getListView();
			TextView tv = (TextView) View.inflate(getActivity(), R.layout.title_text, null);
			tv.setText(page.getTitle());
			// Passing false makes the title row unselectable, so it never reacts as a list item.
			listView.addHeaderView(tv, null, false);

			if (page.getContent() != null) {
				String headerContent = page.getContent();
				String footerContent = page.getFooter();

				// With the split marker, the part before it goes above the list and the part after
				// it below, replacing any separate footer. Only strings[0] and strings[1] are
				// used; the limit keeps an empty part after a marker that ends the text.
				if (headerContent.indexOf(SPLIT_PATTERN) >= 0) {
					// Split content in two parts.

					String[] strings = headerContent.split(SPLIT_PATTERN, -1);
					// Example: "Intro@@@Outro" gives "Intro" above and "Outro" below. "Intro@@@"
					// gives an empty footer, and "A@@@B@@@C" drops "C". Any page footer is ignored
					// here.
					headerContent = strings[0];
					footerContent = strings[1];

					tv = (TextView) View.inflate(getActivity(), R.layout.content_text, null);
					tv.setText(headerContent);
					listView.addHeaderView(tv, null, false);

					tv = (TextView) View.inflate(getActivity(), R.layout.content_text, null);
					tv.setText(footerContent);
					listView.addFooterView(tv, null, false);
				} else if (footerContent != null) {
					// Placed headerContent above, and footerContent below the list.

					tv = (TextView) View.inflate(getActivity(), R.layout.content_text, null);
					tv.setText(headerContent);
					listView.addHeaderView(tv, null, false);

					tv = (TextView) View.inflate(getActivity(), R.layout.content_text, null);
					tv.setText(footerContent);
					listView.addFooterView(tv, null, false);
				} else {
					// Place headerContent on top of the list.

					tv = (TextView) View.inflate(getActivity(), R.layout.content_text, null);
					// Same text as headerContent, because no split happened on this path.
					tv.setText(page.getContent());
					listView.addHeaderView(tv, null, false);
				}
			}

			ListGroup[] groups = page.getListItems();
			// An empty adapter first, which the layouts below replace, so a page without items
			// still shows its list and header text in place of the progress indicator.
			setListAdapter(new GroupItemsAdapter(new ArrayList<ListEntry>()));
			// Only the first item of the first group picks the layout, and a non-null value takes
			// precedence over previous and current. If the first group has no items, the list
			// stays empty even when later groups have some.
			if (groups != null && groups.length > 0) {
				GroupItem[] items = groups[0].getItems();
				if (items != null && items.length > 0) {
					GroupItem item = items[0];
					if (item.getValue() != null) {
						Log.d(TAG, "List type: two columns.");
						initDouble(groups);
					} else if (item.getPrev() != null && item.getCurrent() != null) {
						Log.d(TAG, "List type: two columns, segmented.");
						initDoubleSegmented(groups);
					} else {
						Log.d(TAG, "List type: one column.");
						initSingle(groups);
					}
				} else {
					Log.d(TAG, "List type: empty.");
				}
			}
		}
	}

	private void createLinks(final TextView a_textview, String a_text) {
		// Cleaning must happen before fetchLinks, because the link positions it returns are
		// offsets into the cleaned text. Example: "a^  b" becomes "a, b".
		a_text = a_text.replace("^", ",");
		while (a_text.contains("  "))
			a_text = a_text.replace("  ", " ");

		ArrayList<LinkableItem> linkableItems = fetchLinks(a_text);

		SpannableStringBuilder builder = new SpannableStringBuilder(a_text);

		// Replace from the end so earlier positions stay valid.
		for (int i = linkableItems.size() - 1; i >= 0; i--) {
			final LinkableItem item = linkableItems.get(i);

			// The marker span from start to end is replaced by the item's display text, so every
			// span below covers start to start plus the display length.
			builder.replace(item.getStart(),
					item.getEnd(),
					item.getDisplayText());

			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					linkClicked(item);
				}
			};

			builder.setSpan(new StyleSpan(Typeface.BOLD),
					item.getStart(),
					item.getStart() + item.getDisplayText().length(), 0);

			builder.setSpan(clickSpan,
					item.getStart(),
					item.getStart() + item.getDisplayText().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Superscript links are also drawn at three quarters size, keeping them smaller than
			// the surrounding text.
			if (item.getMode() == LinkableItem.MODE_SUPERSCRIPT) {
				builder.setSpan(new SuperscriptSpan(),
						item.getStart(),
						item.getStart() + item.getDisplayText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setSpan(new RelativeSizeSpan(0.75f),
						item.getStart(),
						item.getStart() + item.getDisplayText().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		a_textview.setText(builder);
		// LinkMovementMethod is what delivers touches to the ClickableSpan, so without it
		// linkClicked would never run.
		a_textview.setMovementMethod(LinkMovementMethod.getInstance());
		// The touch listener below returns the detector's result, and a true result consumes the
		// event before the TextView and its LinkMovementMethod see it. Both double-tap callbacks
		// return true, so the two taps of a double tap are swallowed, and a single tap still
		// reaches the link.
		GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			private long lastSingleTap = 0;

			@Override
			public boolean onDown(MotionEvent e) {
				// Clears any highlighted link before the tap is handled. On API level 23 the text
				// is set again instead of removing the selection.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
					a_textview.setText(a_textview.getText());
				} else {
					Selection.removeSelection((Spannable) a_textview.getText());
				}
				// A press within 350 ms of the last confirmed single tap is consumed, so a quick
				// second tap does not fire the link again.
				return ((System.currentTimeMillis() - lastSingleTap) < 350);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				lastSingleTap = System.currentTimeMillis();
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});
		a_textview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		// Makes the view clickable so it receives the touch events that the listener and movement
		// method rely on.
		a_textview.setClickable(true);
	}

	// Finds outermost [[...]] link markers, allowing nested brackets.
	private ArrayList<LinkableItem> fetchLinks(String a_text) {
		int startPos = -1;
		int endPos = -1;

		int countStart = 0;
		int countEnd = 0;

		int length = a_text.length();

		ArrayList<LinkableItem> linkableItems = new ArrayList<LinkableItem>();

		for (int i = 0; i < length; i++) {
			if (a_text.charAt(i) == '[' && i + 1 < length && a_text.charAt(i + 1) == '[') {
				countStart++;
				if (startPos == -1)
					startPos = i;
				i++;
			} else if (a_text.charAt(i) == ']' && i + 1 < length && a_text.charAt(i + 1) == ']') {
				// A stray "]]" with no opener is left as plain text, so later links still balance.
				if (countEnd < countStart) {
					countEnd++;
					if (countStart == countEnd) {
						endPos = i + 2;
					}
				}
				i++;
			}

			// An unclosed "[[" leaves startPos set and yields no item.
			if (startPos != -1 && endPos != -1) {
				linkableItems.add(new LinkableItem(a_text.substring(startPos, endPos), startPos, endPos));
				startPos = -1;
				endPos = -1;
			}
		}

		return linkableItems;
	}

	private void linkClicked(LinkableItem a_item) {
		// Page links open modally by id, note links pass their link text, and any other type opens
		// a web view with the link URL.
		if (a_item.getDataType() == LinkableItem.TYPE_PAGE) {
			Intent intent = new Intent(getActivity(), PageActivity.class);
			intent.putExtra(PageActivity.EXTRA_PAGE_ID, a_item.getLinkID());
			intent.putExtra(PageActivity.MODE, PageActivity.MODAL);
			startActivity(intent);
		} else if (a_item.getDataType() == LinkableItem.TYPE_NOTE) {
			Intent intent = new Intent(getActivity(), NoteActivity.class);
			intent.putExtra(NoteActivity.NOTE, a_item.getLinkText());
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), WebviewActivity.class);
			intent.putExtra(WebviewActivity.URL, a_item.getLinkURL());
			startActivity(intent);
		}

		// overridePendingTransition must follow startActivity directly to affect the transition
		// that was just started.
		if (UNHandbookApplication.allowAnimations()) {
			getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
		}
	}

	/**
	 * Holds the given list by reference and never changes it. Each adapter instance is bound to
	 * one fixed set of rows.
	 */
	private class GroupItemsAdapter extends BaseAdapter {
		private ArrayList<ListEntry> mListEntries;

		public GroupItemsAdapter(ArrayList<ListEntry> a_listentries) {
			mListEntries = a_listentries;
		}

		@Override
		public int getCount() {
			return mListEntries.size();
		}

		@Override
		public ListEntry getItem(int a_pos) {
			return mListEntries.get(a_pos);
		}

		@Override
		public long getItemId(int a_pos) {
			// Every row has id 0, which fits because no row is ever selected or clicked as a list
			// item.
			return 0;
		}

		/**
		 * ListView recycles a view only for rows of the same type, so the convert view in getView
		 * always has the layout inflated for that entry's type.
		 */
		@Override
		public int getItemViewType(int a_position) {
			return getItem(a_position).getType();
		}

		@Override
		public int getViewTypeCount() {
			// The three layouts are option, separator and key/value. getType must return values
			// from 0 to 2 for the recycler to work.
			return 3;
		}

		@Override
		public boolean isEnabled(int a_pos) {
			// No row acts as a list item. Taps are handled only by the link spans inside the row's
			// text views.
			return false;
		}

		@Override
		public View getView(int a_pos, View a_view, ViewGroup a_parent) {
			ListEntry entry = getItem(a_pos);

			// init view
			if (a_view == null) {
				switch (entry.getType()) {
				case ListEntry.TYPE_OPTION:
					a_view = View.inflate(ListGroupsFragment.this.getActivity(), R.layout.list_item_simple, null);
					break;
				case ListEntry.TYPE_SEPARATOR:
					a_view = View.inflate(ListGroupsFragment.this.getActivity(), R.layout.list_item_header, null);
					break;
				case ListEntry.TYPE_KEY_VALUE:
					a_view = View.inflate(ListGroupsFragment.this.getActivity(), R.layout.list_item_key_value, null);
					break;
				}
			}

			switch (entry.getType()) {
			case ListEntry.TYPE_OPTION:
				// The simple row layout's root is itself the TextView, so it is cast directly
				// instead of being looked up by id.
				TextView tv = ((TextView) a_view);
				createLinks(tv, entry.getValue());
				break;
			case ListEntry.TYPE_SEPARATOR:
				tv = a_view.findViewById(R.id.label);
				TextView tvRight = a_view.findViewById(R.id.label_right);
				// A tab splits a separator into left and right labels. The right part starts two
				// characters after the tab, so "Left\t-Right" shows "Left" and "Right". The tab
				// must be followed by at least one character.
				if (entry.getValue().contains("\t")) {
					tvRight.setVisibility(View.VISIBLE);
					createLinks(tv, entry.getValue().substring(0, entry.getValue().indexOf("\t")));
					createLinks(tvRight, entry.getValue().substring(entry.getValue().indexOf("\t") + 2));
				} else {
					// A recycled separator view may still show a right label from an earlier row,
					// so it is hidden explicitly here.
					tvRight.setVisibility(View.GONE);
					createLinks(tv, entry.getValue());
				}
				break;
			case ListEntry.TYPE_KEY_VALUE:
				TextView tvKey = a_view.findViewById(R.id.key);
				TextView tvValue = a_view.findViewById(R.id.value);
				// The key is read through a cast, because key/value entries are the only type here
				// that carry a key.
				createLinks(tvKey, ((ListKeyValue) entry).getKey());
				createLinks(tvValue, entry.getValue());
				break;
			}

			return a_view;
		}
	}
}
