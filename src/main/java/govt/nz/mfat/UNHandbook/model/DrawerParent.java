/*
 * Holds the drawer contents read from the JSON keys "cover" and "sections", and passes them
 * between Android components as a Parcelable. writeToParcel writes the cover string and then the
 * section list, and the Parcel constructor reads them back in that same order, so the two must be
 * changed together. Each DrawerSection in the list is written and rebuilt through its own
 * Parcelable code.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DrawerParent implements Parcelable{

    @SerializedName("cover")
    private String cover;
    @SerializedName("sections")
    private List<DrawerSection> sections;

    /**
     * Leaves cover and sections null; a JSON mapper or the setters fill them in.
     */
    public DrawerParent(){

    }

    public DrawerParent(Parcel in){
        this.cover = in.readString();
        // readList adds to an existing list rather than creating one, so an empty list is made
        // first.
        this.sections = new ArrayList<>();
        // The app's class loader rebuilds each list element; the platform's default one cannot
        // find the app's classes.
        in.readList(sections, DrawerSection.class.getClassLoader());
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public List<DrawerSection> getSections() {
        return sections;
    }

    public void setSections(List<DrawerSection> sections) {
        this.sections = sections;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cover);
        // writeList records each element's class so that readList can rebuild DrawerSection
        // objects; this must stay second to match the constructor.
        dest.writeList(this.sections);
    }

    /**
     * Android uses this static CREATOR field to rebuild a DrawerParent, either on its own or as an
     * element of a list or array.
     */
    public static final Parcelable.Creator<DrawerParent> CREATOR = new Parcelable.Creator<DrawerParent>() {
        @Override
        public DrawerParent createFromParcel(Parcel source) {
            return new DrawerParent(source);
        }

        @Override
        public DrawerParent[] newArray(int size) {
            return new DrawerParent[size];
        }
    };

}
