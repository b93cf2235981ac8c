/*
 * Shows one handbook page inside a list. A header view holds the title, the bookmark toggle, the
 * body text and a flipper of address groups, and the list rows below it are the page's calendar
 * events followed by its child pages. The page id comes from the fragment arguments:
 * onActivityCreated builds the header and loads the page, then init fills the views. Title and
 * body text pass through createLinks, which uses fetchLinks to find double-bracket markup and
 * turns each match into a bold tappable span that linkClicked routes to another page, a note or a
 * web view. The address flipper is moved by the prev and next buttons and by horizontal swipes,
 * and each move ends in updateNavButtons.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.UNHandbookOpenHelper;
import govt.nz.mfat.UNHandbook.analytics.ACTION;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;
import govt.nz.mfat.UNHandbook.model.Address;
import govt.nz.mfat.UNHandbook.model.Calendar;
import govt.nz.mfat.UNHandbook.model.LinkableItem;
import govt.nz.mfat.UNHandbook.model.Page;
import govt.nz.mfat.UNHandbook.utils.BookmarkUtils;
import govt.nz.mfat.UNHandbook.utils.PageUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PageFragment extends ListFragment implements View.OnClickListener {

	/**
	 * Key under which newInstance stores the page id that onActivityCreated reads back.
	 */
	private static final String ARG_PAGE_ID = "arg_page_id";

	private CheckedTextView mTitleView;
	private ViewFlipper mAddressesView;
	private TextView mContentView;
	private View mDividerView;
	private View mPagerBar;
	private View mPrevButton;
	private View mNextButton;
	private TextView mPagePositionView;
	private Page mPage;
	private TextView mPageTitle;

	/**
	 * Address groups of the loaded page, one AddressesFragment per group in the flipper; null or
	 * empty leaves the flipper with no children.
	 */
	private Address[][] addressGroups;
	

	public static PageFragment newInstance(int pageId) {
		PageFragment fragment = new PageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE_ID, pageId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		int padding = (int) getResources().getDimension(R.dimen.padding_regular);
		ListView listView = getListView();
		listView.setPadding(padding, padding, padding, 0);
		listView.setHeaderDividersEnabled(false);

		// Inflated with no parent because addHeaderView attaches it; the header layout holds every
		// page view bound below.
		View header = View.inflate(getActivity(), R.layout.fragment_page, null);



		mPageTitle = header.findViewById(R.id.pageTitle);
		mTitleView = header.findViewById(R.id.title);
		mAddressesView = header.findViewById(R.id.addresses);
		mPagerBar = header.findViewById(R.id.pager_bar);
		mPrevButton = header.findViewById(R.id.btn_prev);
		mPagePositionView = header.findViewById(R.id.page_position);
		mNextButton = header.findViewById(R.id.btn_next);
		mContentView = header.findViewById(R.id.content);
		mDividerView = header.findViewById(R.id.divider);

		// Added as not selectable, so tapping the header fires no item click. It also shifts list
		// positions by one, which is why the click handler reads items through the parent.
		listView.addHeaderView(header, null, false);

		// Loading needs the activity's database helper, so the host must be a BaseActivity; when
		// no page is found for the id, init is skipped and the header views keep their layout
		// defaults.
		mPage = PageUtils.loadPage((((BaseActivity) getActivity()).getHelper()),
				getArguments().getInt(ARG_PAGE_ID));
		if (mPage != null) {
			init(mPage);
		}
	}

	private void init(Page page) {
		BaseActivity activity = (BaseActivity) getActivity();

		// Rebuilds the options menu now that a page is loaded.
		activity.supportInvalidateOptionsMenu();

		UNHandbookApplication application = ((UNHandbookApplication) activity.getApplication());

		mTitleView.setTypeface(application.getTypeface());

		mPageTitle.setTypeface(application.getTypeface());


		// The element title takes precedence over the plain title, and whichever is chosen is also
		// scanned for link markup.
		if (page.getElementTitle() != null)
			createLinks(mPageTitle, page.getElementTitle());
		else
			createLinks(mPageTitle, page.getTitle());


		// Log the page view
		UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, page.getTitle());

		// Only bookmarkable pages get an enabled, clickable title. Its checked state mirrors
		// whether a bookmark exists for this page id, and onClick toggles the two together.
		if (page.isBookmarkable()) {
			mTitleView.setEnabled(true);
			mTitleView.setChecked(BookmarkUtils.bookmarkExists((activity).getHelper(), page.getId()));
			mTitleView.setOnClickListener(this);
		}

		if (page.getContent() != null) {

			mContentView.setVisibility(View.VISIBLE);
			mContentView.setTypeface(application.getTypeface());

			// HtmlPage content is parsed so that markup becomes styled text, but createLinks below
			// rebuilds the text from its plain string, so only the link spans it adds remain.
			if(page.getType().equals("HtmlPage")) {

				String content = page.getContent();
				if(content != null) {
					mContentView.setText(Html.fromHtml(content));
				}
			} else {
				mContentView.setText(page.getContent());
			}

			createLinks(mContentView, mContentView.getText().toString());

		}

		addressGroups = page.getAddresses();
		if (addressGroups != null && addressGroups.length > 0) {
			// The pager bar appears only with two or more groups; a single group has nothing to
			// page through.
			if (addressGroups.length > 1) {
				mPagerBar.setVisibility(View.VISIBLE);
				mPrevButton.setOnClickListener(this);
				mNextButton.setOnClickListener(this);
				mPagePositionView.setText(String.format("- %02d -", 1));
			}

			// Each group becomes one child fragment in the flipper in array order, so flipper
			// index i shows addressGroups[i].
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			for (Address[] addressGroup : addressGroups) {
				transaction.add(R.id.addresses, AddressesFragment.newInstance(addressGroup));
			}
			transaction.commit();
		}

		// Use a single list adapter if both child pages and events are present.
		ArrayList<Object> listEntries = new ArrayList<>();
		// Events go in first, then child pages, forming one mixed list that PageListAdapter
		// renders by type.
		if (page.getEvents() != null) {
			for (Calendar calendar : page.getEvents()) {
				listEntries.add(calendar);
			}
		}
		Page[] children = page.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				listEntries.add(children[i]);
			}
		}
		if (listEntries.size() > 0) {
			mDividerView.setVisibility(View.VISIBLE);
			setListAdapter(new PageListAdapter(listEntries));
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// parent.getItemAtPosition accounts for the header row, so position 0 is the
					// header and the first entry sits at position 1.
					Object item = parent.getItemAtPosition(position);
					if (item instanceof Page) {
						Page page = (Page) item;
						// A child page opens as a new PageActivity, sliding in from the right when
						// animations are allowed.
						Intent intent = new Intent(getActivity(), PageActivity.class);
						intent.putExtra(PageActivity.EXTRA_PAGE_ID, page.getId());
						startActivity(intent);
						if (UNHandbookApplication.allowAnimations())
							getActivity().overridePendingTransition(R.anim.slide_in_from_right,
									R.anim.slide_out_to_left);
					} else if (item instanceof Calendar) {
						UNHBAnalytics.logEvent(ACTION.CALENDAR_ADD_EVENT, null);
						Calendar event = (Calendar) item;
						java.util.Calendar localCal = java.util.Calendar.getInstance();
						// ACTION_EDIT with the calendar event item type opens a calendar app's
						// event editor, prefilled with the extras below.
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						// Begin and end are the same instant and the event is flagged all-day;
						// without a date string, the current time is used.
						if (event.getDateTime() != null) {
							intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
									getDateTime(event.getDateTime()).getTime());
							intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
									getDateTime(event.getDateTime()).getTime());
						} else {
							intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
									localCal.getTimeInMillis());
							intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
									localCal.getTimeInMillis());
						}
						intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
						intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
						intent.putExtra(CalendarContract.Events.TITLE, event.getName());
						startActivity(intent);
					}
				}
			});
		} else {
			setListAdapter(null);
		}

		GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

			// Pixel and velocity thresholds for treating a fling over the addresses as a page
			// swipe.
			private static final int SWIPE_MIN_DISTANCE = 150;
			private static final int SWIPE_MAX_OFF_PATH = 100;
			private static final int SWIPE_THRESHOLD_VELOCITY = 100;

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				boolean result = false;
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// A fling counts only when vertical drift stays under 100, horizontal speed is at
				// least 100 and horizontal travel is at least 150. For example, diffX -200, diffY
				// 30 and velocityX -500 pass and show the next group.
				if (Math.abs(diffY) < SWIPE_MAX_OFF_PATH
						& Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY
						& Math.abs(diffX) >= SWIPE_MIN_DISTANCE) {
					// Dragging right (positive diffX) goes back a group; dragging left goes
					// forward.
					if (diffX > 0) {
						showPrevAddress();
					} else {
						showNextAddress();
					}
					result = true;
				}
				return result;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				// The down event must be consumed for the touch listener to keep receiving the
				// rest of the gesture; without it, onFling never fires.
				return true;
			}

		};
		final GestureDetector gesture = new GestureDetector(getActivity(),
				simpleOnGestureListener);
		mAddressesView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});

		// Fades between address groups only when the app allows animations.
		if (UNHandbookApplication.allowAnimations()) {
			mAddressesView.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_in));
			mAddressesView.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_out));
		}
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string as a UTC time, then round-trips it through the device
	 * time zone before returning it. A string that fails to parse yields the current time instead
	 * of an error.
	 */
	private Date getDateTime(String dateTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date;
		try {
			date = dateFormat.parse(dateTime);
			dateFormat.setTimeZone(TimeZone.getDefault());
			date = dateFormat.parse(dateFormat.format(date));
		} catch (ParseException e) {
			date = new Date();
			e.printStackTrace();
		}
		return date;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter when the view goes away; onActivityCreated builds a fresh one when
		// the view is recreated.
		setListAdapter(null);
	}

	@Override
	public void onClick(View view) {
		// One listener serves the bookmark title and the prev and next buttons, told apart by view
		// id.
		if (view.getId() == R.id.title) {
			// Bookmark image was clicked on
			UNHandbookOpenHelper helper = ((BaseActivity) getActivity()).getHelper();
			// The checked state stands for the stored state: if checked, the bookmark is removed,
			// if unchecked, it is saved, and the check flips to match.
			if (mTitleView.isChecked()) {
				UNHBAnalytics.logEvent(ACTION.BOOKMARK_REMOVED, mPage.getTitle());
				BookmarkUtils.deleteBookmark(helper, mPage.getId());
				mTitleView.setChecked(false);
			} else {
				UNHBAnalytics.logEvent(ACTION.BOOKMARK_ADDED, mPage.getTitle());
				BookmarkUtils.saveBookmark(helper, mPage);
				mTitleView.setChecked(true);
			}
		} else if (view.getId() == R.id.btn_prev) {
			showPrevAddress();
		} else if (view.getId() == R.id.btn_next) {
			showNextAddress();
		}
	}

	private void showNextAddress() {
		mAddressesView.showNext();
		updateNavButtons();
	}

	private void showPrevAddress() {
		mAddressesView.showPrevious();
		updateNavButtons();
	}

	/**
	 * Hides prev on the first group and next on the last, and shows a 1-based two-digit position.
	 * With three groups, index 0 gives "- 01 -" and no prev button, and index 2 gives "- 03 -" and
	 * no next button.
	 */
	private void updateNavButtons() {
		int currentIndex = mAddressesView.getDisplayedChild();
		mPrevButton.setVisibility(currentIndex == 0 ? View.INVISIBLE : View.VISIBLE);
		int childCount = mAddressesView.getChildCount();
		mNextButton.setVisibility((childCount - 1 == currentIndex) ? View.INVISIBLE : View.VISIBLE);
		mPagePositionView.setText(String.format("- %02d -", currentIndex + 1));
	}



	/**
	 * Renders the mixed list of Calendar events and child Page objects, choosing a row layout by
	 * each item's runtime type; every call inflates a new row rather than reusing convertView.
	 */
	private class PageListAdapter extends BaseAdapter {

		private ArrayList<Object> mListEntries;

		public PageListAdapter(ArrayList<Object> listEntries) {
			mListEntries = listEntries;
		}

		@Override
		public int getCount() {
			return mListEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return mListEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			if (item instanceof Page) {
				Page page = (Page) item;
				convertView = View.inflate(getActivity(), R.layout.list_item_child, null);
				TextView label = convertView.findViewById(R.id.label);
				label.setTypeface(((UNHandbookApplication) getActivity().getApplication())
						.getTypeface());
				label.setText(page.getTitle());
			} else if (item instanceof Calendar) {
				Calendar event = (Calendar) item;
				convertView = View.inflate(getActivity(), R.layout.list_item_event, null);
				TextView title = convertView.findViewById(R.id.label_title);
				title.setTypeface(((UNHandbookApplication) getActivity().getApplication())
						.getTypeface());
				title.setText(event.getName());
				TextView description = convertView.findViewById(R.id.label_description);
				description.setTypeface(((UNHandbookApplication) getActivity().getApplication())
						.getTypeface());
				description.setText(event.getDescription());
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}

	/**
	 * Cleans the text, then replaces each [[...]] markup found by fetchLinks with its display
	 * text. Each link is marked bold and clickable, and in superscript mode it is also raised at
	 * 75% size. The result goes onto the text view with link movement and custom tap handling.
	 */
	private void createLinks(final TextView textView, String text) {
		textView.clearComposingText();

		// replace ^ with ,
		text = text.replace("^", ",");


		// Collapses any run of spaces to one, so "a    b" becomes "a b". This runs before
		// fetchLinks so that link offsets match the final string.
		while (text.contains("  ")) {
			text = text.replace("  ", " ");
		}	

		ArrayList<LinkableItem> links = fetchLinks(text);

		SpannableStringBuilder linkedString = new SpannableStringBuilder(text);


		// Links are replaced from last to first because each replacement can change the text
		// length, and going backwards keeps the stored offsets of earlier links valid. For
		// example, with links at 2-7 and 10-15, replacing 10-15 first leaves 2-7 untouched.
		for (int i = links.size() - 1; i >= 0; i--) {
			final LinkableItem link = links.get(i);

			linkedString.replace(link.getStart(), link.getEnd(), link.getDisplayText());


			ClickableSpan clickableSpan = new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					linkClicked(link);
				}
			};

			// Spans run from the link start over the length of the display text, not to the old
			// end, because the markup has just been replaced by that display text.
			linkedString.setSpan(new StyleSpan(Typeface.BOLD),
					link.getStart(),
					link.getStart() + link.getDisplayText().length(),
					0);

			linkedString.setSpan(clickableSpan, link.getStart(),
					link.getStart() + link.getDisplayText().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (link.getMode() == LinkableItem.MODE_SUPERSCRIPT) {
				SuperscriptSpan superscriptSpan = new SuperscriptSpan();
				RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.75f);
				linkedString.setSpan(superscriptSpan, link.getStart(),
						link.getStart() + link.getDisplayText().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				linkedString.setSpan(relativeSizeSpan, link.getStart(),
						link.getStart() + link.getDisplayText().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		textView.setText(linkedString);
		textView.setCursorVisible(true);
		// LinkMovementMethod is what makes the ClickableSpans respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());


		//Set up tap handling
		final GestureDetector listener = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			// Time of the last confirmed single tap, used to spot a second tap within 350 ms.
			private long lastSingleTap = 0L;

			@Override
			public boolean onDown(MotionEvent motionEvent) {

				// On Marshmallow, resetting the text drops any selection; on other versions, the
				// selection is removed directly.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) { //Marshmallow only
					textView.setText(textView.getText()); //Resets the text instead of removing the selection
				} else {
					Selection.removeSelection((Spannable) textView.getText());
				}

				// Returns true only for a down within 350 ms of the last confirmed single tap, so
				// that event is consumed here. Other downs fall through to the TextView and its
				// link handling.
				return System.currentTimeMillis() - lastSingleTap < 350;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {

				lastSingleTap = System.currentTimeMillis();
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double taps are consumed so the TextView never receives them.
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});

		// Any event the detector does not consume goes on to the TextView's own touch handling,
		// which is where link taps are dispatched.
		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return listener.onTouchEvent(event);
			}
		});

		textView.setClickable(true);
		textView.requestFocus();
	}

	/**
	 * Scans for [[ and ]] pairs, counting depth so that nested pairs form one link spanning the
	 * outermost brackets. Each link gets its start offset and an exclusive end, brackets included.
	 * For "a [[x]] b", the result is one item built from "[[x]]" with start 2 and end 7; a [[ with
	 * no closing ]] yields nothing.
	 */
	private ArrayList<LinkableItem> fetchLinks(String text) {
		int openAt = -1;
		int closeAt = -1;
		int openSections = 0;

		int count = text.length();

		ArrayList<LinkableItem> links = new ArrayList<>();

		for (int i = 0; i < count; i++) {
			if (text.charAt(i) == '[' && i + 1 < count && text.charAt(i + 1) == '[') {
				// Skips the second bracket; openAt is set only at the outermost opening.
				i++;
				if (openAt == -1) openAt = i - 1;
				openSections++;
			} else if (text.charAt(i) == ']' && i + 1 < count && text.charAt(i + 1) == ']') {
				i++;
				// A stray "]]" with nothing open is left as plain text, so later pairs still
				// balance back to zero.
				if (openSections > 0 && --openSections == 0) closeAt = i + 1;
			}


			// A link is emitted as soon as depth returns to zero, and the markers reset for the
			// next one.
			if (openAt != -1 && closeAt != -1) {
				links.add(new LinkableItem(text.substring(openAt, closeAt), openAt, closeAt));
				openAt = -1;
				closeAt = -1;
			}
		}
		return links;
	}


	/**
	 * Page links open modally, note links show the note text, and any other type opens the link
	 * URL in the in-app web view; all three slide up from the bottom when animations are allowed.
	 */
	private void linkClicked(LinkableItem link) {
		if (link.getDataType() == LinkableItem.TYPE_PAGE) {
			Intent intent = new Intent(getActivity(), PageActivity.class);
			intent.putExtra(PageActivity.EXTRA_PAGE_ID, link.getLinkID());
			intent.putExtra(PageActivity.MODE, PageActivity.MODAL);
			startActivity(intent);
		} else {
			if (link.getDataType() == LinkableItem.TYPE_NOTE) {
				Intent intent = new Intent(getActivity(), NoteActivity.class);
				intent.putExtra(NoteActivity.NOTE, link.getLinkText());
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), WebviewActivity.class);
				intent.putExtra(WebviewActivity.URL, link.getLinkURL());
				startActivity(intent);
			}
		}
		if (UNHandbookApplication.allowAnimations())
			getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
	}
}
