/*
 * Represents one page of content: a tree node with child pages, address tables, grouped list
 * items, calendar entries and text fields, read from JSON under the names in its annotations. It
 * is also a Parcelable. writeToParcel and the Parcel constructor walk the same fixed field order,
 * so any field added to one must be added to the other at the same position. Null arrays are
 * replaced with empty ones before writing, so a rebuilt Page always has non-null arrays.
 * elementTitle is read from JSON but is never parcelled.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class Page implements Parcelable {

    /**
     * A ragged two-dimensional array in which each row can hold a different number of Address
     * entries.
     */
    @SerializedName("Addresses")
    private Address[][] addresses;
    @SerializedName("Bookmarkable")
    private boolean bookmarkable;
    @SerializedName("Category")
    private String category;
    /**
     * The pages nested under this one; they are parcelled recursively through Page.CREATOR.
     */
    @SerializedName("Children")
    private Page[] children;
    @SerializedName("Content")
    private String content;
    @SerializedName("ID")
    private int id;
    @SerializedName("LastEdited")
    private String lastEdited;
    @SerializedName("ListItems")
    private ListGroup[] listItems;
    /**
     * Unlike the other fields, this is read from a JSON key that starts with a lower-case letter.
     */
    @SerializedName("parentID")
    private int parentId;
    @SerializedName("Title")
    private String title;
    /**
     * Filled from the JSON key "ClassName"; the accessors call it type.
     */
    @SerializedName("ClassName")
    private String type;
    @SerializedName("href")
    private String url;
    @SerializedName("UniqueIdentifier")
    private String uniqueIdentifier;
    @SerializedName("Footer")
    private String footer;
    /**
     * Not written by writeToParcel or read by the Parcel constructor, so it is null on a Page
     * rebuilt from a Parcel.
     */
    @SerializedName("ElementTitle")
    private String elementTitle;
    /**
     * Exposed through getEvents and setEvents rather than accessors named after the field.
     */
    @SerializedName("Calendar")
    private ArrayList<Calendar> calendar;

    public Page() {

    }

    /**
     * Reads every value in the exact order that writeToParcel writes it. Any mismatch shifts the
     * reads onto the wrong bytes.
     */
    public Page(Parcel in) {
        // The outer count comes first, and then each row stores its own length before its entries.
        // For example, the sequence 2, 3, three addresses, 1, one address gives rows of 3 and 1.
        this.addresses = new Address[in.readInt()][];
        for (int i = 0; i < this.addresses.length; i++) {
            this.addresses[i] = new Address[in.readInt()];
            in.readTypedArray(this.addresses[i], Address.CREATOR);
        }
        // The boolean is stored as an int, so only 1 reads back as true.
        this.bookmarkable = in.readInt() == 1;
        this.category = in.readString();
        this.children = new Page[in.readInt()];
        // Each child is rebuilt with this class's own CREATOR, so the parcel holds the whole
        // subtree of children.
        in.readTypedArray(this.children, Page.CREATOR);
        this.content = in.readString();
        this.id = in.readInt();
        this.lastEdited = in.readString();
        this.listItems = new ListGroup[in.readInt()];
        in.readTypedArray(this.listItems, ListGroup.CREATOR);
        this.parentId = in.readInt();
        this.title = in.readString();
        this.type = in.readString();
        this.url = in.readString();
        this.uniqueIdentifier = in.readString();
        this.footer = in.readString();
        // readList only appends, so the list is created first; each element is rebuilt with the
        // class loader that loaded Calendar.
        this.calendar = new ArrayList<>();
        in.readList(this.calendar, Calendar.class.getClassLoader());
    }

    public Address[][] getAddresses() {
        return addresses;
    }

    public String getCategory() {
        return category;
    }

    public Page[] getChildren() {
        return children;
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public String getLastEdited() {
        return lastEdited;
    }

    public ListGroup[] getListItems() {
        return listItems;
    }

    public int getParentId() {
        return parentId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBookmarkable() {
        return bookmarkable;
    }

    public void setAddresses(Address[][] addresses) {
        this.addresses = addresses;
    }

    public void setBookmarkable(boolean bookmarkable) {
        this.bookmarkable = bookmarkable;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setChildren(Page[] children) {
        this.children = children;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastEdited(String lastEdited) {
        this.lastEdited = lastEdited;
    }

    public void setListItems(ListGroup[] listItems) {
        this.listItems = listItems;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public ArrayList<Calendar> getEvents() {
        return calendar;
    }

    public void setEvents(ArrayList<Calendar> calendar) {
        this.calendar = calendar;
    }

    public String getElementTitle() {
        return elementTitle;
    }

    public void setElementTitle(String elementTitle) {
        this.elementTitle = elementTitle;
    }

    @Override
    public String toString() {
        // Returns the page title, or null if no title is set.
        return getTitle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Changes the object as it writes: null arrays become empty arrays on this instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (this.addresses == null) {
            // The shape {0, 0} gives an outer array of length 0, so the loop below does not run
            // and only a 0 is written.
            this.addresses = (Address[][]) Array.newInstance(Address.class, new int[]{0, 0});
        }

        dest.writeInt(this.addresses.length);
        // Every row must be non-null, because each row's length is written before its entries.
        for (int i = 0; i < this.addresses.length; i++) {
            dest.writeInt(this.addresses[i].length);
            dest.writeTypedArray(this.addresses[i], flags);
        }
        dest.writeInt(this.bookmarkable ? 1 : 0);
        dest.writeString(this.category);
        // An empty array writes a count of 0 and no elements, which the constructor reads back as
        // an empty array.
        if (this.children == null) this.children = new Page[0];
        dest.writeInt(this.children.length);
        dest.writeTypedArray(this.children, flags);
        dest.writeString(this.content);
        dest.writeInt(this.id);
        dest.writeString(this.lastEdited);
        if (this.listItems == null) this.listItems = new ListGroup[0];
        dest.writeInt(this.listItems.length);
        dest.writeTypedArray(this.listItems, flags);
        dest.writeInt(this.parentId);
        dest.writeString(this.title);
        dest.writeString(this.type);
        dest.writeString(this.url);
        dest.writeString(this.uniqueIdentifier);
        dest.writeString(this.footer);
        // Written last, to match the final readList in the constructor.
        dest.writeList(this.calendar);
    }

    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel source) {
            return new Page(source);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
