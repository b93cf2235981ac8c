package govt.nz.mfat.UNHandbook.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.analytics.ACTION;
import govt.nz.mfat.UNHandbook.analytics.UNHBAnalytics;
import govt.nz.mfat.UNHandbook.model.Bookmark;
import govt.nz.mfat.UNHandbook.utils.BookmarkUtils;
import govt.nz.mfat.UNHandbook.utils.PageUtils;

import java.util.List;

//******************************************************************************
/**
 * This fragment displays the stored bookmarks.
 *
 */
public class BookmarksFragment extends ListFragment 
{
   //***************************************************************************
   // Constants
   //***************************************************************************

   public static final String TAG = BookmarksFragment.class.getSimpleName();

   //***************************************************************************
   // Static methods
   //***************************************************************************

   /**
    * A helper factory method used to instantiate a new {@code BookmarksFragment}.
    * 
    * @return a fully constructed and initialized {@code BookmarksFragment}
    */
   public static BookmarksFragment newInstance() 
   {
      return new BookmarksFragment();
   }

   //***************************************************************************
   // Overridden methods
   //***************************************************************************

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.fragment_jack, container, false);
   }

 
   @Override
   public void onListItemClick(ListView listView, View v, int position, long id) 
   {
      super.onListItemClick(listView, v, position, id);
      
      // The item is read from the list view rather than from a stored list, so it is the row that
      // was actually tapped.
      Bookmark b = (Bookmark) listView.getItemAtPosition(position);
      
      final MainActivity activity = (MainActivity) getActivity();
      
      // Any exception from the lookup, the analytics call or the launch counts as a missing page,
      // and the bookmark is then deleted.
      try
      {
         // Check the page is really available
         PageUtils.loadPage(activity.getHelper(), b.getId());
         
         // Update analytics
         UNHBAnalytics.logEvent(ACTION.BOOKMARK_SELECTED, b.getTitle());
         
         // Display the page
         Intent intentPage = new Intent(getActivity(), PageActivity.class);
         // The page activity finds the page by this id under the "extra_page_id" key.
         intentPage.putExtra(PageActivity.EXTRA_PAGE_ID, b.getId());
         startActivity(intentPage);
      }
      catch (Exception e)
      {
         // Inform the user something went wrong, and delete this bookmark
         displayDialog("Bookmark Not Found", "I can't find this bookmark anymore, most likely due to a content update. " +
                        "As it's been removed, I'll delete the bookmark for you.");
         
         // Deleted before the list reloads, so the bookmark is gone from the refreshed list.
         BookmarkUtils.deleteBookmark(activity.getHelper(), b.getId());

         // Refresh the existing list
         loadBookmarks();
      }
   }
   
   /**
    * The dialog has only an Okay button, which just closes it.
    */
   private void displayDialog(String title, String message)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(title)
         .setMessage(message)
         .setPositiveButton("Okay", new DialogInterface.OnClickListener() 
         { 
            public void onClick(DialogInterface dialog, int id) 
            {
               // Do nothing!
            }
         });

      // Create the AlertDialog
      AlertDialog dialog = builder.create();
      
      // Display the dialog
      dialog.show();
   }

   /**
    * Reloaded on every resume, so bookmarks added or removed on other screens show up here.
    */
   @Override
   public void onResume()
   {
      // Ensure any changes are immediately reflected
      super.onResume();
      
      // Display bookmarks from the database
      loadBookmarks();
   }

   
   /**
    * The list adapter is replaced on each call, not updated in place.
    */
   private void loadBookmarks()
   {
      // Get a list of bookmarks
      List<Bookmark> bookmarks = BookmarkUtils.loadBookmarks(((BaseActivity) getActivity()).getHelper());
      
      // Construct a new array adapter
      ArrayAdapter<Bookmark> adapter = new ArrayAdapter<Bookmark>(getActivity(), R.layout.list_item_simple, bookmarks) 
      {
         // Only the typeface changes; the text comes from each bookmark's toString.
         @Override
         public View getView(int position, View convertView, ViewGroup parent) 
         {
            // Have the adapter inflate the data selection view
            TextView view = (TextView) super.getView(position, convertView, parent);

            // Apply the typeface to the generated view
            view.setTypeface(((UNHandbookApplication) getActivity().getApplication()).getTypeface());

            return view;
         }
      };
      
      // Associate the array adapter with this list view
      this.setListAdapter(adapter);
   }

}
