/*
 * Extends Section with an HTML string, which is parcelled after Section's own fields. Both the
 * Parcel constructor and writeToParcel call the superclass first, so the html string always sits
 * after the superclass data.
 */
package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HTMLSection extends Section {

    private String html;

    public HTMLSection(Parcel in) {
        // Section reads its data first; reading html before it would take the wrong bytes from the
        // parcel.
        super(in);
        this.html = in.readString();
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keeps Section's fields ahead of html, the same order the constructor reads.
        super.writeToParcel(dest, flags);
        dest.writeString(this.html);
    }

    public static Parcelable.Creator<HTMLSection> CREATOR = new Parcelable.Creator<HTMLSection>() {
        @Override
        public HTMLSection createFromParcel(Parcel source) {
            return new HTMLSection(source);
        }

        @Override
        public HTMLSection[] newArray(int size) {
            return new HTMLSection[size];
        }
    };
}
