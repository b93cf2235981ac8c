package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the sections read from the second package's JSON files; subclasses parcel their own
 * fields after calling through.
 */
public abstract class Section implements Parcelable {

    /**
     * Reads nothing. Subclasses read their own fields after this call, in the order their
     * writeToParcel writes them.
     */
    public Section(Parcel in) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so an overriding subclass can call through first and then write its own
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
