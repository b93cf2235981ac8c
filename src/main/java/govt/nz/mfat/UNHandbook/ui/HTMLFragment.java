package govt.nz.mfat.UNHandbook.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;

//******************************************************************************
/**
 * This fragment displays a chunk of HTML within a webview.
 *
 */
public class HTMLFragment extends Fragment
{
   //***************************************************************************
   // Constants
   //***************************************************************************

   private static final String FILE_NAME = "file_name";

   //***************************************************************************
   // Private variables
   //***************************************************************************

   private WebView mContentView;
   /**
    * Restored from the saved state first, so the file shown before a recreation is kept.
    */
   private String mFileName;

   //***************************************************************************
   // Static methods
   //***************************************************************************

   /**
    * A helper factory method used to instantiate a new {@code HTMLFragment}.
    *
    * @param fileName the name of the file that contains the html
    */
   public static HTMLFragment newInstance(String fileName)
   {
      final HTMLFragment fragment = new HTMLFragment();
      final Bundle args = new Bundle();

      args.putString(FILE_NAME, fileName);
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

      // Extract the file name
      if (null != savedInstanceState)
      {
         mFileName = savedInstanceState.getString(FILE_NAME);
      }
      else
      {
         mFileName = getArguments().getString(FILE_NAME);
      }

      /* Load the HTML into the view, using the application's file directory
         as the base URI so that relative links and local images resolve. */

      String baseUri = UNHandbookApplication.getFileDirectory();

      // Logs the base URI used for loading.
      Log.d("Final", baseUri);

      // File access lets the page load images and links under the file directory.
      mContentView.getSettings().setAllowFileAccess(true);
      mContentView.getSettings().setJavaScriptEnabled(true);
      mContentView.setWebViewClient(new WebViewClient() {

         @Override
         public boolean shouldOverrideUrlLoading(WebView view,
                                                 String url) {
            // Returning false keeps link clicks inside this WebView instead of opening another
            // app.
            return false; // let the WebView load the URL itself
         }
      });

      String html = UNHandbookApplication.readFile(getContext(), mFileName);

      // The base URI must be set here, since the HTML is given as a string with no location of its
      // own.
      mContentView.loadDataWithBaseURL(baseUri, html, "text/html", "utf-8", null);

   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_html, container, false);

      mContentView = v.findViewById(R.id.html_content);
      return v;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      outState.putString(FILE_NAME, mFileName);
   }

}
