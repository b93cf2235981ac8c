/*
 * Runs a network search for the query in its arguments and lists the matches. onActivityCreated
 * queues a SearchRequest tagged with this fragment on the application's shared Volley queue, and
 * onStop cancels every request with that tag. A successful response is parsed with Gson into a
 * SearchResponse of result groups. The host SearchableActivity turns those groups into action bar
 * navigation and calls init with the chosen group's index to show that group's matches.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.SearchRequest;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.analytics.ACTION;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;
import govt.nz.mfat.UNHandbook.model.Match;
import govt.nz.mfat.UNHandbook.model.SearchResponse;
import govt.nz.mfat.UNHandbook.model.SearchResult;

public class SearchFragment extends ListFragment implements Response.Listener<String>, Response.ErrorListener {

	private static final String TAG = SearchFragment.class.getSimpleName();

	private static final String ARG_QUERY = "arg_query";

	private RequestQueue mRequestQueue;

	public static SearchFragment newInstance(String query) {
		SearchFragment fragment = new SearchFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_QUERY, query);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shown when the list ends up with no adapter or an empty one.
		setEmptyText(getString(R.string.no_results));

		String query = getArguments().getString(ARG_QUERY);

		SearchRequest request = new SearchRequest(query, "https://search.api.example/v1/" + "Search", this, this);
		// The tag lets onStop cancel this request, so no callback arrives after the fragment
		// stops.
		request.setTag(this);

		mRequestQueue = ((UNHandbookApplication) getActivity().getApplication()).getRequestQueue();
		mRequestQueue.add(request);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// On a failed request only a toast is shown, and the list is left as it is.
		Log.d(TAG, "Connection error.", error);
		Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rows are Match objects from the current group, and the match id opens that page.
		Match match = (Match) l.getItemAtPosition(position);

		// Analytics
		UNHBAnalytics.logEvent(ACTION.SEARCH_RESULT_SELECTED, match.getTitle());

		Intent intent = new Intent(getActivity(), PageActivity.class);
		intent.putExtra(PageActivity.EXTRA_PAGE_ID, match.getId());
		startActivity(intent);
	}


	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		// Stored before the activity is told about the results, because the activity's navigation
		// selection calls back into init, which reads this field.
		mSearchResponse = gson.fromJson(response, SearchResponse.class);
		if (mSearchResponse.getResults() != null && mSearchResponse.getResults().length > 0) {
			((SearchableActivity) getActivity()).init(mSearchResponse.getResults());
			init(0);
		} else {
			// No results array, or an empty one: shows the empty list with its "no results" text
			// in place of the progress spinner.
			setListShown(true);
		}
	}

	private SearchResponse mSearchResponse;

	/**
	 * Shows the matches of one result group; a position past the end, or no results at all, leaves
	 * the current list unchanged.
	 */
	public void init(int position) {
		SearchResult[] searchResults = mSearchResponse.getResults();
		if (searchResults == null || searchResults.length <= position) {
			return;
		}
		ArrayAdapter<Match> adapter = new ArrayAdapter<Match>(getActivity(),
				R.layout.list_item_simple, mSearchResponse.getResults()[position].getMatches()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The default ArrayAdapter row is a TextView from list_item_simple; only its
				// typeface is changed.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTypeface(((UNHandbookApplication) getActivity().getApplication())
						.getTypeface());
				return view;
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		mRequestQueue.cancelAll(this);
	}
}
