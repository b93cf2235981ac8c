/*
 * Displays a text note in which [[...]] markers become tappable bold links that open a page,
 * another note or a web address. onCreate takes the note from saved state or from the launching
 * intent and hands it to createLinks. createLinks normalises the text and asks fetchLinks for the
 * outermost marker spans. It then swaps each span for its display text, adds styling and a click
 * handler, and installs a gesture detector that swallows double taps. linkClicked sends a tapped
 * link to the activity that matches its data type, and mNote is kept in saved state so a recreated
 * activity rebuilds the same text.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.model.LinkableItem;

import java.util.ArrayList;

public class NoteActivity extends Activity {

	private TextView mContentView;
	private String mNote;

	public static final String NOTE = "NOTE";

	public NoteActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		setTitle("UN Handbook");
		mContentView = findViewById(R.id.content);

		// Saved state is checked first because onSaveInstanceState stores the note under the same
		// key; the intent's extras are read only on first creation.
		if (savedInstanceState != null) {
			mNote = savedInstanceState.getString(NOTE);
		} else {
			Bundle b = getIntent().getExtras();
			mNote = b.getString(NOTE);
		}
		createLinks(mContentView, mNote);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// finish() comes first so that the following overridePendingTransition sets this
			// activity's exit animation.
			finish();
			if (UNHandbookApplication.allowAnimations())
				overridePendingTransition(R.anim.hold,
						R.anim.slide_out_to_bottom);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			if (UNHandbookApplication.allowAnimations())
				overridePendingTransition(R.anim.hold,
						R.anim.slide_out_to_bottom);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(NOTE, mNote);
	}

	private void createLinks(final TextView textView, String text) {
		// Each caret becomes a comma, and runs of spaces are then collapsed repeatedly: five
		// spaces become three, then two, then one.
		text = text.replace("^", ",");
		while (text.contains("  ")) {
			text = text.replace("  ", " ");
		}

		final ArrayList<LinkableItem> links = fetchLinks(text);

		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		// Links are applied from last to first. Replacing a span with shorter display text shifts
		// everything after it, so working backwards keeps the offsets of the earlier, not yet
		// processed links valid.
		for (int i = links.size() - 1; i >= 0; i--) {
			final LinkableItem link = links.get(i);
			ssb.replace(link.getStart(), link.getEnd(), link.getDisplayText());

			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					linkClicked(link);
				}
			};

			// make the text for the link bold.
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			// After the replace, the link occupies start to start plus the display length rather
			// than its original end, so every span is set over that range.
			ssb.setSpan(boldSpan, link.getStart(), link.getStart()
					+ link.getDisplayText().length(), 0);

			ssb.setSpan(clickableSpan, link.getStart(),
					link.getStart() + link.getDisplayText().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (link.getMode() == LinkableItem.MODE_SUPERSCRIPT) {
				// make reference numbers superscript and smaller
				SuperscriptSpan supSpan = new SuperscriptSpan();
				ssb.setSpan(supSpan, link.getStart(),
						link.getStart() + link.getDisplayText().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.75f);
				ssb.setSpan(sizeSpan, link.getStart(),
						link.getStart() + link.getDisplayText().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(ssb);
		// LinkMovementMethod is what routes taps on the ClickableSpans to their onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		// consume double taps and clear the selection highlight on each touch
		final GestureDetector gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {

					// Stays zero until the first confirmed single tap, so the first touch never
					// counts as a double tap. For example, a tap confirmed at 1000 ms followed by
					// a touch at 1200 ms gives 200, which is below 350, so that down event is
					// consumed.
					private long lastSingleTap = 0;

					@Override
					public boolean onDown(MotionEvent e) {
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
							// on Android Marshmallow (23) set the text again
							// to remove the text highlighting
							textView.setText(textView.getText());
						} else {
							// on other android versions we can just
							// unhighlight all text
							Spannable text = (Spannable) (textView.getText());
							Selection.removeSelection(text);
						}
						// a second tap within 350ms counts as a double tap
						return System.currentTimeMillis() - lastSingleTap < 350;
					}

					// remember single taps so onDown can detect a quick
					// second tap

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// GestureDetector calls this only once the double-tap timeout passes with
						// no second tap, so the stored time marks the end of a lone tap. Returning
						// false leaves the event unhandled.
						lastSingleTap = System.currentTimeMillis();
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Reporting double taps and their follow-up events as handled makes
						// onTouch return true, which keeps them from reaching the TextView and its
						// link handling.
						return true;

					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return true;
					}
				});

		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true skips the TextView's own touch handling, so only events the
				// detector leaves unhandled reach the links.
				return gestureDetector.onTouchEvent(event);
			}
		});

		textView.setClickable(true);
	}

	private ArrayList<LinkableItem> fetchLinks(String text) {
		ArrayList<LinkableItem> items = new ArrayList<LinkableItem>();
		// start and end use -1 to mean none. nested counts open [[ markers so that only the
		// outermost pair produces an item: "[[a [[b]] c]]" yields one item from 0 to 13.
		int start = -1, end = -1, nested = 0, strLen = text.length();

		for (int i = 0; i < strLen; i++) {
			if (text.charAt(i) == '[' && i + 1 < strLen
					&& text.charAt(i + 1) == '[') {
				if (start == -1)
					start = i;
				nested++;
				// Skips the second bracket so it cannot begin another pair.
				i++;
			} else if (text.charAt(i) == ']' && i + 1 < strLen
					&& text.charAt(i + 1) == ']') {
				i++;
				// end is one past the closing "]]"; e.g. "a [[x]]" gives start 2, end 7. A stray
				// "]]" with nothing open is left as plain text.
				if (nested > 0 && --nested == 0)
					end = i + 1;
			}

			// An unclosed "[[" yields no item.
			if (start != -1 && end != -1) {
				// The item receives the whole marked text, brackets included, together with its
				// offsets; the display text, mode, type and target used elsewhere are all read
				// from this item.
				LinkableItem item = new LinkableItem(text.substring(start, end),
						start, end);
				items.add(item);
				start = -1;
				end = -1;
			}
		}

		return items;
	}

	private void linkClicked(LinkableItem link) {

		// Pages open in MODAL mode, so PageActivity does not enable Up and slides down on back.
		// Notes open another NoteActivity carrying the link text, and any other type is opened as
		// a web URL.
		if (link.getDataType() == LinkableItem.TYPE_PAGE) {

			Intent myIntent = new Intent(this, PageActivity.class);
			myIntent.putExtra(PageActivity.EXTRA_PAGE_ID, link.getLinkID());

			// open the linked page modally
			myIntent.putExtra(PageActivity.MODE, PageActivity.MODAL);

			startActivity(myIntent);
		} else if (link.getDataType() == LinkableItem.TYPE_NOTE) {
			Intent myIntent = new Intent(this, NoteActivity.class);
			myIntent.putExtra(NoteActivity.NOTE, link.getLinkText());
			startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(this, WebviewActivity.class);
			myIntent.putExtra(WebviewActivity.URL, link.getLinkURL());
			startActivity(myIntent);
		}
		// Called after startActivity so that it sets the entry animation of the activity just
		// started; all three link types use the same slide-in.
		if (UNHandbookApplication.allowAnimations())
			overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);

	}
}
