/*
 * Holds one row of a key/value list, either built in code or rebuilt from a parcel, so a list of
 * rows can travel in a Bundle or an Intent.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a key/value list; a null value marks a separator row.
 */
public class KeyValuePair implements Parcelable {

    private String key;
    private String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyValuePair(Parcel in) {
        this.key = in.readString();
        // writeString and readString both carry null, so a separator row keeps its null value
        // through parcelling.
        this.value = in.readString();
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the key first, then the value, matching the order in which the Parcel constructor
        // reads them.
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

    public static final Parcelable.Creator<KeyValuePair> CREATOR = new Parcelable.Creator<KeyValuePair>() {
        @Override
        public KeyValuePair createFromParcel(Parcel source) {
            return new KeyValuePair(source);
        }

        @Override
        public KeyValuePair[] newArray(int size) {
            return new KeyValuePair[size];
        }
    };
}
