/*
 * Shows an array of addresses as a column of label and value rows, turning each value into a link
 * that suits its type. newInstance puts the array into the fragment arguments and onCreate reads
 * it back into mAddresses. onCreateView inflates the container into mContentView, and
 * onActivityCreated then adds one row per address, so both earlier callbacks must have run before
 * the loop does. Website rows show the address cut at its third slash, found with nthIndexOf,
 * while the link still targets the whole address up to its first space.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.model.Address;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//******************************************************************************
/**
 * This fragment displays a collection of addresses.
 *
 */
public class AddressesFragment extends Fragment 
{
   //***************************************************************************
   // Constants
   //***************************************************************************

   private static final String ARG_ADDRESSES = "arg_addresses";

   //***************************************************************************
   // Private variables
   //***************************************************************************

   private Address[] mAddresses;
   /**
    * Row container taken from the inflated layout in onCreateView; every address row is added to
    * it in onActivityCreated.
    */
   private ViewGroup mContentView;

   //***************************************************************************
   // Static methods
   //***************************************************************************
   /**
    * A helper factory method used to instantiate a new {@code AddressesFragment}.
    * @param addresses the collection of addresses to display
    */
   public static AddressesFragment newInstance(Address[] addresses) 
   {
      final AddressesFragment fragment = new AddressesFragment();
      final Bundle args = new Bundle();
      
      // The array goes in as Parcelables, which is why onCreate has to copy it back into an
      // Address array.
      args.putParcelableArray(ARG_ADDRESSES, addresses);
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
      
      // One inflated row per address, in array order; an empty array leaves the container empty.
      for (Address address : mAddresses)
      {
         // Inflated with no parent so the row's own layout is kept until it is attached to
         // mContentView at the end of the loop.
         final View v = View.inflate(getActivity(), R.layout.list_item_double, null);
        
         final TextView keyTextView = v.findViewById(R.id.key);
         final TextView valueTextView = v.findViewById(R.id.value);

         // Types are matched case-insensitively, and any type not named here falls through to the
         // plain, unlinked branch.
         if (address.getType().equalsIgnoreCase("website")) {

            final String urlString;
            // A scheme anywhere in the text counts, so such an address is used as it stands and
            // gets no extra prefix.
            if (address.toString().contains("http://") || address.toString().contains("https://")) {
               urlString = address.toString();

            } else {
               urlString = String.format("%s", "http://" + address.toString());
            }

            // Link target: the address up to the first space
            final String myLink = urlString.contains(" ")
                    ? urlString.substring(0, urlString.indexOf(" "))
                    : urlString;

            // Whatever text the pattern matches, the link target is always myLink, so a shortened
            // display still opens the full address.
            Linkify.TransformFilter fil = new Linkify.TransformFilter() {
               public final String transformUrl(final Matcher match, String url) {
                  return new String(myLink);
               }
            };

            // Displayed text: the address cut off at the third slash
            String displayText = urlString;
            int thirdSlash = AddressesFragment.nthIndexOf(urlString, "/", 3);

            if (thirdSlash != -1) {
               displayText = urlString.substring(0, thirdSlash);
            }

            keyTextView.setText(address.getType());
            valueTextView.setText(displayText);

            // Matches an http or https URL; because the scheme passed to addLinks below is empty,
            // the target is exactly what the filter returns.
            final Pattern aPattern = Pattern.compile(
                    "\\b(https?://)([-a-zA-Z0-9+&@#%?=~_|!:,.;]*)([-a-zA-Z0-9+&@#/%=~_|]*)");


            Linkify.addLinks(valueTextView, aPattern, "", null, fil);

         } else if (address.getType().equalsIgnoreCase("telephone") || address.getType().equalsIgnoreCase("fax")) {

            // Parentheses are stripped so that the phone number matcher sees an unbroken run of
            // digits.
            String myText = address.toString().replaceAll("\\(", "").replaceAll("\\)", "");

            keyTextView.setText(address.getType());
            valueTextView.setText(myText);
            Linkify.addLinks(valueTextView, Linkify.ALL);

         } else if (address.getType().equalsIgnoreCase("email")) {

            String myText = address.toString();
            keyTextView.setText(address.getType());
            valueTextView.setText(myText);
            Linkify.addLinks(valueTextView, Linkify.ALL);

         } else if (address.getType().equalsIgnoreCase("youtube")) {

            String myText = address.toString();
            keyTextView.setText(address.getType().replace("-"," "));
            valueTextView.setText(myText);
            Linkify.addLinks(valueTextView, Linkify.ALL);

         } else if (address.getType().equalsIgnoreCase("facebook")) {

            String myText = address.toString();
            keyTextView.setText(address.getType().replace("-"," "));
            valueTextView.setText(myText);
            Linkify.addLinks(valueTextView, Linkify.ALL);

         } else if (address.getType().equalsIgnoreCase("twitter")) {


            Linkify.TransformFilter fil = new Linkify.TransformFilter() {
               @Override
               public String transformUrl(Matcher matcher, String s) {
                  // Returns the match with its "@", so a handle links to the twitter address
                  // followed by "@" and the name.
                  return matcher.group();
               }
            };

            // A handle is "@" followed by letters, digits, underscores or hyphens; other text in
            // the value is left unlinked.
            Pattern pattern = Pattern.compile("@([A-Za-z0-9_-]+)");

            String myText = address.toString();
            keyTextView.setText(address.getType().replace("-", " "));
            valueTextView.setText(myText);
            Linkify.addLinks(valueTextView, pattern, "http://www.twitter.com/", null, fil);

         } else {

            String myText = address.toString();
            // Hyphens in the type become spaces for the label; the value gets no links.
            keyTextView.setText(address.getType().replace("-"," "));
            valueTextView.setText(myText);

         }

         // Runs after every branch, so a "postal" type in any case is shown as "Address".
         if(keyTextView.getText().toString().equalsIgnoreCase("postal")){
            keyTextView.setText("Address");
         }
         mContentView.addView(v);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The addresses come only from the arguments set by newInstance; nothing is kept in the
      // saved state. Restored from a parcel they come back as a plain Parcelable array, so they
      // are copied into an Address array.
      final Parcelable[] addresses = getArguments().getParcelableArray(ARG_ADDRESSES);
      // Arrays.copyOf throws ArrayStoreException if any element is not an Address.
      mAddresses = Arrays.copyOf(addresses, addresses.length, Address[].class);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_address, container, false);
      mContentView = v.findViewById(R.id.content);

      // Keep the parent from intercepting touch events
      mContentView.getParent().requestDisallowInterceptTouchEvent(true);

      return v;
   }

   /**
    * n counts from zero: n = 0 gives the first index of c, n = 2 the third, and -1 once the
    * matches run out.
    */
   public static int nthOccurrence(String str, String c, int n) {
      int pos = str.indexOf(c, 0);
      while (n-- > 0 && pos != -1)
         pos = str.indexOf(c, pos+1);
      return pos;
   }

   /**
    * Counts from one: for n of 1 or less it returns the first match, and it returns -1 if there
    * are fewer than n matches. For example, "a/b/c/d" with n = 3 gives 5.
    */
   public static int nthIndexOf(String text, String needle, int n) {
      int foundAt = text.indexOf(needle);

      if (foundAt == -1) {
         return -1;
      } else {

         for (int indexAt = 1; indexAt < n; indexAt++) {

            // Steps past the last match so that indexOf cannot find the same position again.
            foundAt++;

            foundAt = text.indexOf(needle, foundAt);

            if (foundAt == -1) {
               return -1;
            }

         }

         return foundAt;

      }
   }
}
