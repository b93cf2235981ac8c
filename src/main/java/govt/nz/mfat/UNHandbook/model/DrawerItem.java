package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of the main menu: its title, its type (page, html, section, budget, keyvalue, maps or
 * pdf) and the name of what it opens, a page's unique identifier or a file of the second package.
 */
public class DrawerItem implements Parcelable {

    /**
     * The keys in drawer.json are lower case, unlike the capitalised keys of the page models.
     */
    @SerializedName("title")
    private String title;
    /**
     * MainActivity.openItem switches on this exact string. A type it does not list opens nothing.
     */
    @SerializedName("type")
    private String type;
    /**
     * For "page" this is a page's unique identifier. For every other type it is a file name
     * relative to the files directory.
     */
    @SerializedName("name")
    private String name;

    /**
     * Reads the fields in the order writeToParcel writes them: title, type, name.
     */
    public DrawerItem(Parcel in) {
        this.title = in.readString();
        this.type = in.readString();
        this.name = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.type);
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<DrawerItem> CREATOR = new Parcelable.Creator<DrawerItem>() {
        @Override
        public DrawerItem createFromParcel(Parcel source) {
            return new DrawerItem(source);
        }

        @Override
        public DrawerItem[] newArray(int size) {
            return new DrawerItem[size];
        }
    };
}
