/*
 * Groups an array of MapLocation under a title and parcels them. A parcel holds the location
 * count, then the typed locations, then the title, and the Parcel constructor reads them in that
 * order. toString returns the title, so anything that renders the entry as text shows its title.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MapEntry implements Parcelable {

    private MapLocation[] locations;
    private String title;

    /**
     * The only constructor reads from a Parcel, so new instances come from CREATOR.
     */
    public MapEntry(Parcel in) {
        super();
        // The count that writeToParcel stores sizes the array before readTypedArray fills it
        // through MapLocation.CREATOR.
        this.locations = new MapLocation[in.readInt()];
        in.readTypedArray(locations, MapLocation.CREATOR);
        this.title = in.readString();
    }

    public MapLocation[] getLocations() {
        return this.locations;
    }

    public String getTitle() {
        return this.title;
    }

    public void setLocations(MapLocation[] locations) {
        this.locations = locations;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // locations must be set before writing, because its length is read; an empty array writes
        // 0 and no elements.
        dest.writeInt(this.locations.length);
        dest.writeTypedArray(this.locations, flags);
        dest.writeString(this.title);
    }

    /**
     * Returns null when no title is set.
     */
    @Override
    public String toString(){
        return this.title;
    }

    public static final Parcelable.Creator<MapEntry> CREATOR = new Parcelable.Creator<MapEntry>() {
        @Override
        public MapEntry createFromParcel(Parcel source) {
            return new MapEntry(source);
        }

        @Override
        public MapEntry[] newArray(int size) {
            return new MapEntry[size];
        }
    };
}
