/*
 * Home screen fragment that connects a search box and a bookmarks toggle to child fragments held
 * by the fragment manager. onCreateView looks up the three views, and onActivityCreated, which
 * runs after it, attaches listeners, typefaces and the back-stack listener to them. Tapping the
 * box opens a facets fragment tagged "fragment_facets", or reruns the search of the one already
 * there, while the keyboard's Done action launches SearchableActivity instead. Typing shows or
 * hides the progress bar, and back-stack changes clear the box once the facets fragment is gone
 * and flip the bookmarks arrow.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.analytics.ACTION;
import govt.nz.mfat.UNHandbook.analytics.SCREEN_NAMES;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;

public class HomeFragment extends Fragment implements
        TextWatcher, TextView.OnEditorActionListener, View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    private EditText mSearchBox;
    private TextView mBookmarksButton;
    /**
     * Visible while the search box holds text; hidden when the box is emptied or the facets
     * fragment leaves the back stack.
     */
    private ProgressBar mProgressBar;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These calls rely on the views found in onCreateView, which runs before
        // onActivityCreated.
        mSearchBox.addTextChangedListener(this);
        mSearchBox.setOnEditorActionListener(this);
        mSearchBox.setTypeface(((UNHandbookApplication) getActivity().getApplication()).getTypeface());
        mSearchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag lookup decides between adding a new facets fragment and reusing the one
                // already attached, so taps never stack a second copy.
                FacetsFragment facetsFragment = (FacetsFragment) getFragmentManager().findFragmentByTag("fragment_facets");
                if(facetsFragment == null) {
                    FacetsFragment fragment = FacetsFragment.newInstance(mSearchBox.getText());
                    // The back reference is a plain field, so it is set after newInstance rather
                    // than passed in the arguments.
                    fragment.homeFragment = HomeFragment.this;

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.facets, fragment, "fragment_facets");
                    // A back-stack entry lets Back remove the facets fragment, which fires
                    // onBackStackChanged and clears the box.
                    fragmentTransaction.addToBackStack("fragment_facets");
                    fragmentTransaction.commit();
                } else {
                    // The existing fragment gets the current text and a fresh back reference to
                    // this fragment.
                    facetsFragment.search(mSearchBox.getText().toString());
                    facetsFragment.homeFragment = HomeFragment.this;
                }
            }
        });
        mBookmarksButton.setOnClickListener(this);
        mBookmarksButton.setTypeface(((UNHandbookApplication) getActivity().getApplication()).getTypeface());
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning to this screen counts as another page view.
        UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, SCREEN_NAMES.HOME);
    }

    @Override
    public void onBackStackChanged() {
        // Example: Back while facets are shown pops them, the lookup returns null, and the text is
        // cleared. setText(null) also reaches onTextChanged with empty text, which hides the bar
        // as well.
        if (getFragmentManager().findFragmentByTag("fragment_facets") == null) {
            mSearchBox.setText(null);
            hideProgressBar();
        }
        // The arrow points down while the bookmarks list is attached and up while it is closed.
        if (getFragmentManager().findFragmentByTag("fragment_bookmarks") != null) {
            mBookmarksButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_bookmarks_icon, 0, R.drawable.blue_arrow_down, 0);
        } else {
            mBookmarksButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_bookmarks_icon, 0, R.drawable.blue_arrow_up, 0);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_bookmarks) {
            // When the list is open, the most recent back-stack entry is popped; otherwise the
            // list is added on an unnamed entry so Back closes it too.
            if (getFragmentManager().findFragmentByTag("fragment_bookmarks") != null) {
                getFragmentManager().popBackStack();
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.bookmarks_list, BookmarksFragment.newInstance(), "fragment_bookmarks");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fields set here are used later by onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mSearchBox = view.findViewById(R.id.search_box);
        mBookmarksButton = view.findViewById(R.id.btn_bookmarks);
        mProgressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView editText, int actionId, KeyEvent keyEvent) {
        if (editText.getId() == R.id.search_box) {
            // Only the Done action is handled; anything else returns false so default handling
            // goes on.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Empty input shows an error and consumes the event without starting a search.
                if (TextUtils.isEmpty(editText.getText())) {
                    mSearchBox.setError(getString(R.string.error_empty_search));
                    return true;
                } else {
                    Intent intent = new Intent(getActivity(), SearchableActivity.class);
                    intent.setAction(Intent.ACTION_SEARCH);
                    // The query goes under SearchManager.QUERY with ACTION_SEARCH, the standard
                    // form for a searchable activity.
                    intent.putExtra(SearchManager.QUERY, editText.getText().toString());
                    startActivity(intent);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears an error set by onEditorAction.
        if (mSearchBox.getError() != null) mSearchBox.setError(null);
        // Example: typing "a" shows the bar, and deleting back to "" hides it.
        if (!TextUtils.isEmpty(s)) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Public, and also called from onBackStackChanged when the facets fragment is removed.
     */
    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }
}
