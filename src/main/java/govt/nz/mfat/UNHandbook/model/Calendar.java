/*
 * Holds one calendar event that Gson reads from the keys Name, Description and DateTime, and
 * passes it between screens as a Parcelable. The date and time stays a string, and parsing it is
 * left to whoever reads it.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A calendar event of a page; the date and time is "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class Calendar implements Parcelable {

    @SerializedName("Name")
    private String name;
    @SerializedName("Description")
    private String description;
    @SerializedName("DateTime")
    private String dateTime;

    public Calendar(Parcel in) {
        // Must read name, description and date time in the order writeToParcel writes them, since
        // a parcel holds its values by position and not by key.
        this.name = in.readString();
        this.description = in.readString();
        this.dateTime = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDateTime() {
        return dateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.dateTime);
    }

    public static final Parcelable.Creator<Calendar> CREATOR = new Parcelable.Creator<Calendar>() {
        @Override
        public Calendar createFromParcel(Parcel source) {
            return new Calendar(source);
        }

        @Override
        public Calendar[] newArray(int size) {
            return new Calendar[size];
        }
    };
}
