/*
 * Pairs an array of KeyValuePair with a type string and parcels them. The array is written as its
 * length followed by the typed elements, then the type string. The constructor reads the length,
 * allocates the array, fills it, and then reads the type.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyValueList implements Parcelable{

    private KeyValuePair[] objects;
    private String type;

    public KeyValueList(Parcel in){
        // The length comes first so the array can be sized before readTypedArray fills it; for
        // example, a stored 3 gives a three-slot array.
        this.objects = new KeyValuePair[in.readInt()];
        in.readTypedArray(this.objects, KeyValuePair.CREATOR);
        this.type = in.readString();
    }

    public KeyValuePair[] getObjects() {
        return objects;
    }

    public String getType() {
        return type;
    }

    public void setObjects(KeyValuePair[] objects) {
        this.objects = objects;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // objects must be set before this runs because its length is read here; an empty array
        // writes 0 and no elements.
        dest.writeInt(this.objects.length);
        dest.writeTypedArray(this.objects, flags);
        dest.writeString(this.type);
    }

    public static Parcelable.Creator<KeyValueList> CREATOR = new Parcelable.Creator<KeyValueList>() {
        @Override
        public KeyValueList createFromParcel(Parcel source) {
            return new KeyValueList(source);
        }

        @Override
        public KeyValueList[] newArray(int size) {
            return new KeyValueList[size];
        }
    };
}
