package govt.nz.mfat.UNHandbook.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import govt.nz.mfat.UNHandbook.analytics.SCREEN_NAMES;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;
import govt.nz.mfat.UNHandbook.model.SearchResponse;
import govt.nz.mfat.UNHandbook.model.SearchResult;

//******************************************************************************
/**
 * This fragment searches for a query and facets the results into groups.
 *
 */
public class FacetsFragment extends ListFragment implements Response.Listener<String>, Response.ErrorListener
{
   //***************************************************************************
   // Constants
   //***************************************************************************

   public static final String TAG = FacetsFragment.class.getSimpleName();
   /**
    * The query is stored as a CharSequence, so its formatting is kept through the arguments.
    */
   private static final String ARG_QUERY = "arg_query";
   
   //***************************************************************************
   // Private variables
   //***************************************************************************

   /** The fragment that hosts this one */
   public HomeFragment homeFragment;
   
   /** A collection of search results returned from the most recently completed search */
   private SearchResult[] searchResults;
   
   /** The search term entered by the user */
   private String mQuery;

   //***************************************************************************
   // Static methods
   //***************************************************************************

   /**
    * A helper factory method used to instantiate a new {@code FacetsFragment}
    * @param query the initial search term entered by the user
    * @return a fully constructed and initialized {@code FacetsFragment}
    */
   public static FacetsFragment newInstance(CharSequence query) 
   {
      final FacetsFragment fragment = new FacetsFragment();
      final Bundle args = new Bundle();
      
      args.putCharSequence(ARG_QUERY, query);
      fragment.setArguments(args);
      
      // Update analytics      
      UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, SCREEN_NAMES.SEARCH_RESULTS);      
      
      return fragment;
   }

   //***************************************************************************
   // Overridden methods
   //***************************************************************************

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // Ensure the background is correctly coloured
      getView().setBackgroundColor(Color.WHITE);

      // Carry out the search
      search(getArguments().getCharSequence(ARG_QUERY).toString());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Use the most simplistic layout available
      return inflater.inflate(R.layout.fragment_jack, container, false);
   }

   @Override
   public void onErrorResponse(VolleyError error)
   {
      Log.d(TAG, "Connection error.", error);
      Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
   }

   @Override
   public void onListItemClick(ListView listView, View v, int position, long id)
   {
      super.onListItemClick(listView, v, position, id);
      
      try
      {
         // The same position picks both the result group and a match inside it; when the group has
         // no match at that index, the group name is logged instead.
         UNHBAnalytics.logEvent(ACTION.SEARCH_RESULT_SELECTED, searchResults[position].getMatches()[position].getTitle());
      }
      catch (IndexOutOfBoundsException e)
      {
         UNHBAnalytics.logEvent(ACTION.SEARCH_RESULT_SELECTED, searchResults[position].getGroup());        
      }
      
      // Display the SearchableActivity for the selected item and provide a filter for the subgroup
      Intent intentSearch = new Intent(getActivity(), SearchableActivity.class);
      intentSearch.setAction(Intent.ACTION_SEARCH);
      intentSearch.putExtra(SearchManager.QUERY, mQuery);
      // The position is passed on so the search screen can open on the matching group.
      intentSearch.putExtra(SearchableActivity.EXTRA_NAVIGATION_ITEM, position);
      
      startActivity(intentSearch);
   }

   @Override
   public void onResponse(String searchResponseJSON)
   {
      final Gson gson = new Gson();
      
      // Extract the body of the search response
      SearchResponse searchResponse = gson.fromJson(searchResponseJSON, SearchResponse.class);
      
      // A response with no results leaves the list empty and the progress bar shown.
      searchResults = searchResponse.getResults();
      
      if (null != searchResults)
      {
         // The host fragment must be set before any response comes back, or this throws.
         homeFragment.hideProgressBar();
         
         // Load the result of the search into the array adapter
         setListAdapter(new ArrayAdapter<SearchResult>(getActivity(), R.layout.list_item_simple, searchResults)
         {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) 
            {
               // Have the adapter inflate the data selection view
               TextView view = (TextView) super.getView(position, convertView, parent);

               // Apply the typeface to the generated view
               view.setTypeface(((UNHandbookApplication) getActivity().getApplication()).getTypeface());

               return view;
            }
         });
      }
   }

   @Override
   public void onStop()
   {
      super.onStop();
      
      final UNHandbookApplication application = (UNHandbookApplication) getActivity().getApplication();
      RequestQueue queue = application.getRequestQueue();
      // Requests are tagged with this fragment, so only its own pending searches are cancelled,
      // and no reply arrives once the fragment has stopped.
      queue.cancelAll(this);
   }

   //***************************************************************************
   // Public methods
   //***************************************************************************

   /**
    * Asynchronously starts a search
    * @param query the term to search for
    */
   public void search(String query)
   {
      // Store the new query
      mQuery = query;
      
      // Cancel any pending searches
      final UNHandbookApplication application = (UNHandbookApplication) getActivity().getApplication();
      RequestQueue queue = application.getRequestQueue();

      // Older replies are cancelled so they cannot overwrite the results for the new query.
      queue.cancelAll(this);

      // Clear out existing results
      setListAdapter(null);

      // Queries of three characters or fewer are not sent, and the list stays empty.
      if (query.length() > 3)
      {
         StringBuilder url = new StringBuilder("https://api.search-service.example/v1/");
         url.append("Search");
         
         SearchRequest searchRequest = new SearchRequest(query, false, url.toString(), this, this);
         // The tag is what cancelAll(this) matches on.
         searchRequest.setTag(this);
         
         queue.add(searchRequest);
      }
   }

}
