/*
 * Models a titled group of GroupItem entries that is read from JSON, mapped to the ORMLite table
 * "listgroup", and parcelled as part of a Page. The title and id are database columns, and the
 * items array is not. A parcel holds the title, then the item count, then the items, and the
 * constructor reads them in that order.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "listgroup")
public class ListGroup implements Parcelable {

    @SerializedName("groupTitle")
    @DatabaseField
    private String title;

    /**
     * A database column only; it has no JSON name mapping and is not parcelled, so a ListGroup
     * rebuilt from a Parcel has a null id.
     */
    @DatabaseField
    Integer id;
    @SerializedName("object")
    private GroupItem[] items;

    /**
     * The no-argument constructor lets ORMLite and Gson create instances and then fill the fields.
     */
    public ListGroup() {

    }

    /**
     * The order must match writeToParcel. The count sizes the array, and then each GroupItem is
     * rebuilt through GroupItem.CREATOR.
     */
    public ListGroup(Parcel in) {
        this.title = in.readString();
        this.items = new GroupItem[in.readInt()];
        in.readTypedArray(this.items, GroupItem.CREATOR);
    }

    public GroupItem[] getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public void setItems(GroupItem[] items) {
        this.items = items;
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
        dest.writeString(this.title);
        // A null items array is written as an empty one, as Page does with its arrays. The length
        // is written first so the reader can size the array.
        if (this.items == null) this.items = new GroupItem[0];
        dest.writeInt(this.items.length);
        dest.writeTypedArray(this.items, flags);
    }

    public static final Parcelable.Creator<ListGroup> CREATOR = new Parcelable.Creator<ListGroup>() {
        @Override
        public ListGroup[] newArray(int size) {
            return new ListGroup[size];
        }

        @Override
        public ListGroup createFromParcel(Parcel source) {
            return new ListGroup(source);
        }
    };
}
