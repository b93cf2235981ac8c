/*
 * Holds one titled group of drawer items, read from the JSON keys "title" and "items", and makes
 * it a Parcelable so it can travel inside a DrawerParent. The title is written first and the item
 * list second, and the Parcel constructor reads them in that same order.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DrawerSection implements Parcelable{

    @SerializedName("title")
    private String title;
    @SerializedName("items")
    private List<DrawerItem> items;

    public DrawerSection(){

    }

    /**
     * Reads the fields in the order that writeToParcel writes them: the title, then the list.
     */
    public DrawerSection(Parcel in){
        this.title = in.readString();
        // A new list is needed because readList only appends to the list it is given.
        this.items = new ArrayList<>();
        // Elements are rebuilt with the app's class loader, which knows the item class.
        in.readList(this.items, DrawerItem.class.getClassLoader());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<DrawerItem> getItems() {
        return items;
    }

    public void setItems(List<DrawerItem> items) {
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeList(this.items);
    }

    /**
     * Used both when a DrawerSection is read directly and when DrawerParent's readList rebuilds
     * its elements.
     */
    public static final Parcelable.Creator<DrawerSection> CREATOR = new Parcelable.Creator<DrawerSection>() {
        @Override
        public DrawerSection createFromParcel(Parcel source) {
            return new DrawerSection(source);
        }

        @Override
        public DrawerSection[] newArray(int size) {
            return new DrawerSection[size];
        }
    };
}
