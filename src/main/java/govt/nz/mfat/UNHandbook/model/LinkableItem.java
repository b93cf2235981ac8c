package govt.nz.mfat.UNHandbook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One link parsed from a markup token, with its display text, mode, link type and position in the
 * parent text.
 */
public class LinkableItem implements Parcelable{

    public static final int MODE_SUPERSCRIPT = 0;
    public static final int MODE_NORMAL = 1;

    public static final int TYPE_PAGE = 0;
    public static final int TYPE_NOTE = 1;
    public static final int TYPE_URL = 2;

    private String actualText;      // The raw text this linkable item was parsed from
    private String displayText;     // The cleaned up text we should display in the app
    private int mode;               // The mode in which the linkable item should be displayed
    private int dataType;           // What kind of data does this linkable item require - a page, note or url
    private int linkID;             // The ID of the linked page
    private String linkURL;         // The URL of the linkable item (if applicable)
    private String linkText;        // The text displayed by the link
    private int start;              // The start index of the linkable item within its parent
    private int end;                // The end index of the linkable item within its parent

    /**
     * Expects pipe-separated fields with a two-character prefix and a two-character suffix. For
     * "[[Text|n|url|x.com]]", displayText is "Text", mode is normal, type is url and linkURL is
     * "x.com". A string without the expected pipes throws StringIndexOutOfBoundsException.
     */
    public LinkableItem(String item, int start, int end){
        this.actualText = item;
        this.displayText = item.substring(2, item.indexOf("|"));
        String modeAndLinks = item.substring(item.indexOf("|")+1);
        String mode = modeAndLinks.substring(0, modeAndLinks.indexOf("|"));
        // Any mode other than "n" or "s" leaves mode at 0, which equals MODE_SUPERSCRIPT.
        if(mode.equalsIgnoreCase("n"))
            this.mode = MODE_NORMAL;
        else if(mode.equalsIgnoreCase("s"))
            this.mode = MODE_SUPERSCRIPT;
        String links = modeAndLinks.substring(modeAndLinks.indexOf("|")+1);
        // Drops the last two characters, the closing suffix. With no further pipe, indexOf returns
        // -1, so this starts at index 0 and takes the whole remainder.
        this.linkText = this.linkURL = links.substring(links.indexOf("|")+1, links.length()-2);
        this.start = start;
        this.end = end;
        // A type segment is present only when another pipe remains; otherwise the item is treated
        // as a note.
        if(links.contains("|")){
            String type = links.substring(0, links.indexOf("|"));
            if(type.equalsIgnoreCase("url"))
                this.dataType = TYPE_URL;
            else if(type.equalsIgnoreCase("note"))
                this.dataType = TYPE_NOTE;
            else {
                // Any unrecognised type counts as a page link, so the target must parse as an
                // integer or this throws NumberFormatException.
                this.dataType = TYPE_PAGE;
                this.linkID = Integer.parseInt(this.linkURL);
            }
        }
        else {
            this.dataType = TYPE_NOTE;
        }
    }

    /**
     * Field order here must match writeToParcel, which does not follow the declaration order: mode
     * comes last.
     */
    public LinkableItem(Parcel in){
        this.actualText = in.readString();
        this.displayText = in.readString();
        this.dataType = in.readInt();
        this.linkID = in.readInt();
        this.start = in.readInt();
        this.end = in.readInt();
        this.linkURL = in.readString();
        this.linkText = in.readString();
        this.mode = in.readInt();
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.actualText);
        dest.writeString(this.displayText);
        dest.writeInt(this.dataType);
        dest.writeInt(this.linkID);
        dest.writeInt(this.start);
        dest.writeInt(this.end);
        dest.writeString(this.linkURL);
        dest.writeString(this.linkText);
        dest.writeInt(this.mode);
    }

    /**
     * Returns the raw text this object was parsed from
     * @return the actual text
     */
    public String getActualText() {
        return actualText;
    }

    /**
     * Sets the actual text of this object
     * @param actualText the raw text this object was parsed from
     */
    public void setActualText(String actualText) {
        this.actualText = actualText;
    }

    /**
     * Returns the text to be displayed to the user on-screen
     * @return the on-screen text representation
     */
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Sets the on-screen text display for this object
     * @param displayText the text to be displayed
     */
    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    /**
     * Returns the mode this reference should be displayed in (MODE_NORMAL or MODE_SUPERSCRIPT)
     * @return the mode this reference should be displayed in
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the mode this reference should be displayed in (MODE_NORMAL or MODE_SUPERSCRIPT)
     * @param mode the mode this reference should be displayed in
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the ID of the linked page for this reference
     * @return the ID of the linked page
     */
    public int getLinkID() {
        return linkID;
    }

    /**
     * Sets the ID of the linked page for this reference
     * @param linkID the ID of the linked page
     */
    public void setLinkID(int linkID) {
        this.linkID = linkID;
    }

    /**
     * Returns the URL of the linked page for this reference
     * @return the URL of the linked page
     */
    public String getLinkURL() {
        return linkURL;
    }

    /**
     * Sets the URL of the linked page for this reference
     * @param linkURL the URL of the linked page
     */
    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    /**
     * Returns the actual text contained within the link
     * @return the link's actual text
     */
    public String getLinkText() {
        return linkText;
    }

    /**
     * Sets the actual text contained within the link
     * @param linkText the link's actual text
     */
    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    /**
     * Returns the index the item begins at within its parent's original text
     * @return the index the item begins at
     */
    public int getStart() {
        return start;
    }

    /**
     * Sets the index the item begins at within its parent's original text
     * @param start the index the item begins at
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Returns the index the item ends at within its parent's original text
     * @return the index the item ends at
     */
    public int getEnd() {
        return end;
    }

    /**
     * Sets the index the item ends at within its parent's original text
     * @param end the index the item ends at
     */
    public void setEnd(int end) {
        this.end = end;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LinkableItem> CREATOR = new Parcelable.Creator<LinkableItem>() {
        @Override
        public LinkableItem createFromParcel(Parcel source) {
            return new LinkableItem(source);
        }

        @Override
        public LinkableItem[] newArray(int size) {
            return new LinkableItem[size];
        }
    };
}
