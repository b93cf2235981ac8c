package govt.nz.mfat.UNHandbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.analytics.ACTION;
import govt.nz.mfat.UNHandbook.analytics.SCREEN_NAMES;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;
import govt.nz.mfat.UNHandbook.model.Page;

import java.util.ArrayList;

//******************************************************************************
/**
 * This fragment displays budget & scales options.
 *
 */
public class BudgetAndScalesFragment extends ListFragment 
{
   //***************************************************************************
   // Constants
   //***************************************************************************
   
   private static final String JSON_TEXT = "json_text";

   //***************************************************************************
   // Private variables
   //***************************************************************************

   private String mJSONText;
   /**
    * Built from the JSON each time the list view is new; list clicks read its children.
    */
   private Page mPage; 

   //***************************************************************************
   // Static methods
   //***************************************************************************
   /**
    * A helper factory method used to instantiate a new {@code BudgetAndScalesFragment}.
    * 
    * @param jSONText the text containing JSON to deserialize
    * @return a fully constructed and initialized {@code BudgetAndScalesFragment}
    */
   public static BudgetAndScalesFragment newInstance(String jSONText) 
   {
      final BudgetAndScalesFragment fragment = new BudgetAndScalesFragment();
      final Bundle args = new Bundle();
            
      // JSON text will come in handy for reconstruction in the event of an orientation change
      args.putString(JSON_TEXT, jSONText);
      fragment.setArguments(args);

      return fragment;
   }

   //***************************************************************************
   // Overridden methods
   //***************************************************************************

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // Restore last JSON text in the event of an orientation change
      if (null != savedInstanceState) 
      {
         // The saved state comes before the arguments, so the text kept at the last save is used.
         mJSONText = savedInstanceState.getString(JSON_TEXT);
      }
      else
      {
         mJSONText = getArguments().getString(JSON_TEXT); 
      }
      
      // Add some padding around the list
      final int padding = (int) getResources().getDimension(R.dimen.padding_regular);
      // No bottom padding, so the list runs to the bottom edge.
      getListView().setPadding(padding, padding, padding, 0);

      // Check that this list view has no header yet: a view made anew on return from the back
      // stack needs its header again, although the adapter survives.
      if (0 == getListView().getHeaderViewsCount())
      {
         // Instantiate the page from the specified JSON
         Gson gson = new Gson();
         mPage = gson.fromJson(mJSONText, Page.class);

         // Setup the header and apply a header view with the page title
         TextView titleTextView = (TextView) View.inflate(getActivity(), R.layout.title_text, null);
         titleTextView.setText(mPage.getTitle());
         // The header cannot be selected, and it takes list position 0.
         getListView().addHeaderView(titleTextView, null, false);

         // Collect the list of options for budget & scales
         ArrayList<String> optionNames = new ArrayList<String>();
         
         for (Page child : mPage.getChildren())
         {
            optionNames.add(child.getTitle());
         }

         // Add an adapter to the list
         setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_option, optionNames));
      }
      
      // Update analytics
      UNHBAnalytics.logEvent(ACTION.PAGE_VIEWED, SCREEN_NAMES.BUDGET_AND_SCALES);             
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) 
   {
      super.onListItemClick(l, v, position, id);
      
      // Position 0 is the title header; option i is at position i + 1.
      if (position > 0)
      {
         // Launch the selected page
         launchStaticPageActivity(mPage.getChildren()[position - 1]);
      }
   }
   
   private void launchStaticPageActivity(Page page)
   {
      Intent staticPageIntent = new Intent(getActivity(), StaticPageActivity.class);
      // The child page goes into the intent, so Page must be Serializable or Parcelable.
      staticPageIntent.putExtra(StaticPageActivity.EXTRA_PAGE, page);
      startActivity(staticPageIntent);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Save the last JSON text
      outState.putString(JSON_TEXT, mJSONText);
   }

}
