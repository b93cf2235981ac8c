/*
 * Holds a named latitude and longitude and passes it as a Parcelable. MainActivity puts its
 * coordinates and name into the geo intent it starts when a location is chosen.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named point on the map; toString gives the name shown in the list.
 */
public class MapLocation implements Parcelable {

    private String name;
    private double latitude;
    private double longitude;

    public MapLocation(Parcel in) {
        this.name = in.readString();
        // Reads name, latitude and longitude in writeToParcel's order; the doubles keep their full
        // precision, so nothing is rounded in transit.
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * Android finds this field by name when rebuilding locations, and uses newArray when it needs
     * an array of them.
     */
    public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() {
        @Override
        public MapLocation createFromParcel(Parcel source) {
            return new MapLocation(source);
        }

        @Override
        public MapLocation[] newArray(int size) {
            return new MapLocation[size];
        }
    };
}
