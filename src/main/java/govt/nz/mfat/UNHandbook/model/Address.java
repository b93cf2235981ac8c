/*
 * Carries one address line between screens as a Parcelable. Gson fills it from the keys Type and
 * Value, and the Parcel constructor reads back what writeToParcel wrote.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One line of a page's address group: its type (website, telephone, email, twitter, postal, ...)
 * and its text, which toString gives.
 */
public class Address implements Parcelable {

    @SerializedName("Type")
    private String type;
    @SerializedName("Value")
    private String value;

    public Address(Parcel in) {
        // Reads in the same order writeToParcel writes, type then value; changing one order
        // without the other swaps the two strings.
        this.type = in.readString();
        this.value = in.readString();
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.value);
    }

    /**
     * Android looks up this field by name to rebuild addresses from a parcel.
     */
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
