/*
 * Shows a name-sorted list of map locations and reports a tapped entry to the host activity. The
 * factory sorts the array and packs it into the fragment arguments, onCreate unpacks it into
 * mLocations, and onActivityCreated binds that array to an adapter. The arguments must therefore
 * be set before onCreate runs, and the host activity must implement OnLocationSelectedListener.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookApplication;
import govt.nz.mfat.UNHandbook.model.MapLocation;

import java.util.Arrays;
import java.util.Comparator;

public class MapLocationsFragment extends ListFragment {
	private static final String ARG_LOCATIONS = "arg_locations";

	private MapLocation[] mLocations;

	public MapLocationsFragment() {

	}

	public static MapLocationsFragment newInstance(MapLocation[] locations) {
		MapLocationsFragment fragment = new MapLocationsFragment();
		// Sorts the caller's own array in place, so the caller sees the new order too; an element
		// whose name is null makes compareTo throw.
		Arrays.sort(locations, new Comparator<MapLocation>() {
			@Override
			public int compare(MapLocation lhs, MapLocation rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		Bundle args = new Bundle();
		args.putParcelableArray(ARG_LOCATIONS, locations);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<MapLocation>(getActivity(),
				R.layout.list_item_simple, mLocations) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter fills each row with the item's toString(), and only the
				// typeface is changed here, to the application's shared one. The cast needs the
				// row layout's root view to be a TextView.
				TextView textView = (TextView) super.getView(position,
						convertView, parent);
				textView.setTypeface(((UNHandbookApplication) getActivity()
						.getApplication()).getTypeface());
				return textView;
			}

		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Parcelable[] parcelables = getArguments().getParcelableArray(
				ARG_LOCATIONS);
		// getParcelableArray returns a Parcelable[] that cannot be cast to MapLocation[] as a
		// whole, so each element is cast and copied one at a time.
		mLocations = new MapLocation[parcelables.length];
		for (int i = 0; i < mLocations.length; i++) {
			mLocations[i] = (MapLocation) parcelables[i];
		}

	}

	@Override
	public void onListItemClick(ListView parent, View view, int position,
			long id) {

		super.onListItemClick(parent, view, position, id);
		// The host activity must implement OnLocationSelectedListener, or the cast below throws
		// ClassCastException on the first tap.
		MapLocation location = (MapLocation) parent
				.getItemAtPosition(position);
		((OnLocationSelectedListener) getActivity())
				.onLocationSelected(location);
	}
	
	public interface OnLocationSelectedListener{
		/**
		 Called when the user selects a location 
		 */
		public void onLocationSelected(MapLocation location);
	}

}
