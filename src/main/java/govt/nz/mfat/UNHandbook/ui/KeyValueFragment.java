/*
 * Shows a KeyValueList as an alphabetical list with letter separators and fast scroll, turning "[[
 * ... ]]" groups in keys and values into bold, tappable links. newInstance stores the list in the
 * arguments, onCreate reads it into mData, and onActivityCreated sorts the pairs by key, ignoring
 * case, and gives them to KeyValueAdapter, which inserts separator rows and builds the section
 * index. Each row's text goes through createLinks, which uses fetchLinks to find link groups,
 * swaps each for its LinkableItem display text and adds a span whose tap calls linkClicked.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.model.KeyValueList;
import govt.nz.mfat.UNHandbook.model.KeyValuePair;
import govt.nz.mfat.UNHandbook.model.LinkableItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class KeyValueFragment extends ListFragment {

    private static final String ARG_KEY_VALUE_LIST = "arg_key_value_list";

    /**
     * Read in onCreate, which runs before onActivityCreated, where it is used.
     */
    private KeyValueList mData;

    public static Fragment newInstance(KeyValueList data) {
        Fragment fragment = new KeyValueFragment();

        Bundle arg = new Bundle();
        arg.putParcelable(ARG_KEY_VALUE_LIST, data);
        fragment.setArguments(arg);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setDivider(null);
        KeyValuePair[] kvps = mData.getObjects();
        // The sort must happen before the adapter is built, because the adapter groups only
        // consecutive keys that share a first letter.
        Arrays.sort(kvps, new Comparator<KeyValuePair>() {
            public int compare(KeyValuePair m1, KeyValuePair m2) {
                return m1.getKey().compareToIgnoreCase(m2.getKey());
            }
        });
        setListAdapter(new KeyValueAdapter(kvps));
        // Fast scroll draws its index from the adapter's SectionIndexer.
        getListView().setFastScrollEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mData = getArguments().getParcelable(ARG_KEY_VALUE_LIST);
    }

    private void createLinks(final TextView textView, String value) {
        // "^" becomes a comma, then runs of spaces shrink step by step, e.g. four spaces become
        // two and then one.
        value = value.replace("^", ",");
        while (value.contains("  ")) value = value.replace("  ", " ");
        // Links are found in the cleaned string so their offsets match the builder made from it.
        ArrayList<LinkableItem> links = fetchLinks(value);
        SpannableStringBuilder spannable = new SpannableStringBuilder(value);
        // Going from last to first means a replacement that changes length shifts only later text.
        // For links at 0–10 and 20–30, replacing the second first leaves 0–10 still valid.
        for (int i = links.size() - 1; i >= 0; i--) {
            LinkableItem linkableItem = links.get(i);
            spannable.replace(linkableItem.getStart(), linkableItem.getEnd(), linkableItem.getDisplayText());
            final ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    linkClicked(linkableItem);
                }

            };
            // Each span covers the replaced range, from start to start plus the length of the
            // display text.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), linkableItem.getStart(), linkableItem.getStart() + linkableItem.getDisplayText().length(), 0);
            spannable.setSpan(span, linkableItem.getStart(), linkableItem.getStart() + linkableItem.getDisplayText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Superscript links are also shrunk to 75% size.
            if (linkableItem.getMode() == LinkableItem.MODE_SUPERSCRIPT) {
                spannable.setSpan(new SuperscriptSpan(), linkableItem.getStart(), linkableItem.getStart() + linkableItem.getDisplayText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(0.75f), linkableItem.getStart(), linkableItem.getStart() + linkableItem.getDisplayText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannable);
        // LinkMovementMethod makes taps on a ClickableSpan call its onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A true result from these callbacks makes onTouch consume the event, so the TextView
        // never sees it. Single taps return false and so reach LinkMovementMethod and the link
        // spans.
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            private long lastSingleTap = 0;

            @Override
            public boolean onDown(MotionEvent e) {
                // On API 23 the selection is dropped by setting the text again; on other versions
                // it is removed directly.
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    textView.setText(textView.getText());
                } else {
                    Selection.removeSelection((Spannable)textView.getText());
                }
                // Example: a tap is confirmed at t=1000 and the next press comes at t=1200; 200 <
                // 350, so that press is consumed.
                return System.currentTimeMillis() - lastSingleTap < 350;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Called only after the double-tap timeout ends with no second tap.
                lastSingleTap = System.currentTimeMillis();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Consuming double-tap events keeps them from reaching the TextView.
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });
        textView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                return gestureDetector.onTouchEvent(ev);
            }
        });
        textView.setClickable(true);
    }

    // Finds the outermost "[[ ... ]]" groups, allowing nested ones
    private ArrayList<LinkableItem> fetchLinks(String value) {
        // Example: for "see [[a [[b]] c]] x", start is 4 and the count rises to 2 and falls back
        // to 0; stop is then set just past the outer "]]", so one item covers the whole outer
        // group with its brackets.
        ArrayList<LinkableItem> links = new ArrayList<>();
        int start = -1, stop = -1, leftBrackets = 0, length = value.length();
        for (int i = 0; i < length; i++) {
            if (value.charAt(i) == '[' && i + 1 < length && value.charAt(i + 1) == '[') {
                if (start == -1) start = i;
                leftBrackets++;
                // Skipping the second bracket means "[[[" is read as one opener followed by a
                // plain "[".
                i++;
            } else if (value.charAt(i) == ']' && i + 1 < length && value.charAt(i + 1) == ']') {
                // A stray "]]" with nothing open is left as plain text.
                if (leftBrackets > 0 && --leftBrackets == 0) stop = i + 2;
                i++;
            }
            // An item is recorded only when both ends are set; an unclosed "[[" leaves start set
            // and adds nothing.
            if (start != -1 && stop != -1) {
                links.add(new LinkableItem(value.substring(start, stop), start, stop));
                start = -1;
                stop = -1;
            }
        }
        return links;
    }

    private void linkClicked(LinkableItem item) {
        // Page links open PageActivity in modal mode by id, and note links open NoteActivity with
        // the link text. Any other type opens WebviewActivity with the URL.
        if(item.getDataType() == LinkableItem.TYPE_PAGE) {
            Intent intent = new Intent(getActivity(), PageActivity.class);
            intent.putExtra(PageActivity.EXTRA_PAGE_ID, item.getLinkID());
            intent.putExtra(PageActivity.MODE, PageActivity.MODAL);
            startActivity(intent);
        } else if(item.getDataType() == LinkableItem.TYPE_NOTE) {
            Intent intent = new Intent(getActivity(), NoteActivity.class);
            intent.putExtra(NoteActivity.NOTE, item.getLinkText());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtra(WebviewActivity.URL, item.getLinkURL());
            startActivity(intent);
        }
        // The override follows startActivity so that it applies to the transition just started.
        if (UNHandbookApplication.allowAnimations()) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
        }
    }

    /**
     * Builds the row list by inserting a separator before each run of keys that share the same
     * first character after trimming, ignoring case as the sort does, so "a" and "A" share the
     * separator of the first of them. A key that is empty after trimming throws.
     */
    private class KeyValueAdapter extends BaseAdapter implements SectionIndexer {
        /**
         * Separator rows (null value) and entries mixed in display order.
         */
        private ArrayList<KeyValuePair> mItems = new ArrayList<>();
        /**
         * Maps each upper-cased section letter to the row position of its separator.
         */
        private HashMap<String, Integer> mAlphaIndexer = new HashMap<String, Integer>();
        /**
         * Section names in natural String order.
         */
        private String[] mSections;
        private static final int TYPE_ENTRY = 0;
        private static final int TYPE_SEPARATOR = 1;

        public KeyValueAdapter(KeyValuePair[] items) {
            // Starting from '\0' means the first key opens a section unless its first character is
            // itself '\0'.
            char section = '\0';
            int index = 0;
            for (int j = 0; j < items.length; j++) {
                char firstLetter = items[j].getKey().trim().charAt(0);
                if (Character.toUpperCase(section) != Character.toUpperCase(firstLetter)) {
                    section = firstLetter;
                    // j counts the entries already placed and index the separators, so their sum
                    // is the position this separator takes. Example: "Apple", "avocado", "Banana"
                    // puts A at 0 and B at 2 + 1 = 3.
                    mAlphaIndexer.put(String.valueOf(section).toUpperCase(Locale.getDefault()), j + index);
                    // The separator row keeps the letter as written in the first key of its run,
                    // with a null value.
                    mItems.add(new KeyValuePair(String.valueOf(section), null));
                    index++;
                }
                mItems.add(items[j]);
            }

            Set<String> sectionLetters = mAlphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
            Collections.sort(sectionList);
            mSections = new String[sectionList.size()];
            sectionList.toArray(mSections);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public KeyValuePair getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            KeyValuePair item = getItem(position);
            // A null value marks a separator row.
            return item.getValue() != null ? TYPE_ENTRY : TYPE_SEPARATOR;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is enabled, so rows are not selectable; links still work through the
            // TextView's own touch handling.
            return false;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // The index is looked up through the sorted names to the stored separator position.
            return mAlphaIndexer.get(mSections[sectionIndex]);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }

        @Override
        public String[] getSections() {
            return mSections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == TYPE_SEPARATOR) {
                // Recycled views arrive matched by view type, so a separator view is reused only
                // for a separator.
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.list_item_separator, null);
                }
                KeyValuePair item = getItem(position);
                TextView lblLabel = convertView.findViewById(R.id.label);
                lblLabel.setTypeface(((UNHandbookApplication) getActivity().getApplication()).getTypeface());
                // The separator label goes through the same rendering, which also attaches the
                // gesture handling.
                createLinks(lblLabel, item.getKey());
            } else {
                KeyValueHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.list_item_key_value, null);
                    holder = new KeyValueHolder();
                    holder.txtKey = convertView.findViewById(R.id.key);
                    holder.txtKey.setTypeface(((UNHandbookApplication) getActivity().getApplication()).getTypeface());
                    holder.txtValue = convertView.findViewById(R.id.value);
                    holder.txtValue.setTypeface(((UNHandbookApplication) getActivity().getApplication()).getTypeface());
                    convertView.setTag(holder);
                } else {
                    holder = (KeyValueHolder) convertView.getTag();
                }
                KeyValuePair item = getItem(position);
                // Null values become separators, so entries reaching here always have one.
                if (item != null) {
                    createLinks(holder.txtKey, item.getKey());
                    createLinks(holder.txtValue, item.getValue());
                }
            }
            return convertView;
        }
    }

    /**
     * Caches the two TextViews so a recycled row skips findViewById.
     */
    private static class KeyValueHolder {
        public TextView txtKey;
        public TextView txtValue;
    }
}
