/*
 * Shows one HTML section in a web view. newInstance stores the section as a Parcelable in the
 * arguments, and onCreate reads it into mData. onCreateView finds the web view, and
 * onActivityCreated loads the section's HTML into it, which relies on both fields having been set
 * by the two earlier callbacks. Nothing is written to the saved state; after recreation the
 * section is taken from the arguments again.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.model.HTMLSection;

//******************************************************************************
/**
 * This fragment displays a chunk of HTML within a webview.
 *
 */
public class HTMLSectionFragment extends Fragment 
{
   //***************************************************************************
   // Constants
   //***************************************************************************

   private static final String ARG_SECTION = "arg_section";
   
   //***************************************************************************
   // Private variables
   //***************************************************************************

   private WebView mContentView;
   /**
    * Section being shown, read from the arguments in onCreate; only its HTML is used.
    */
   private HTMLSection mData;

   //***************************************************************************
   // Static methods
   //***************************************************************************

   /**
    * A helper factory method used to instantiate a new {@code HTMLSectionFragment}.
    * 
    * @param section the section containing the html
    * @return a fully constructed and initialized {@code HTMLSectionFragment}
    */
   public static HTMLSectionFragment newInstance(HTMLSection section) 
   {
      final HTMLSectionFragment fragment = new HTMLSectionFragment();
      final Bundle args = new Bundle();
      
      args.putParcelable(ARG_SECTION, section);
      fragment.setArguments(args);
      
      return fragment;
   }

   //***************************************************************************
   // Overriden methods
   //***************************************************************************

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      mContentView.loadData(mData.getHtml(), "text/html", "utf-8");
      // Uses the app's asset folder as the base URL so that relative links and images in the HTML
      // resolve against the bundled assets.
      mContentView.loadDataWithBaseURL(
         "file:///android_asset/", mData.getHtml(), "text/html", "utf-8", null);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Read from the arguments on every creation, so a recreated fragment gets the same section
      // back without any saved state.
      mData = getArguments().getParcelable(ARG_SECTION);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_html_section, container, false);
      
      // Kept for onActivityCreated, which runs after this method and loads the HTML into this
      // view.
      mContentView = v.findViewById(R.id.html_content);
      return v;
   }

}
