/*
 * Holds the matches for one search group: the group name, a count, and an array of Match read from
 * the JSON key "bodies". toString formats the group and count for display.
 */
package govt.nz.mfat.UNHandbook.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class SearchResult {

    private String group;
    /**
     * Set on its own, so it does not have to equal the length of matches.
     */
    private int count;
    @SerializedName("bodies")
    private Match[] matches;

    public int getCount() {
        return count;
    }

    public String getGroup() {
        return group;
    }

    public Match[] getMatches() {
        return matches;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setMatches(Match[] matches) {
        this.matches = matches;
    }

    @Override
    public String toString() {
        // For example, a group "Treaties" with count 3 gives "Treaties (3)". A null group prints
        // as "null". Locale.ENGLISH keeps the digits in ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%1$s (%2$d)", getGroup(), getCount());
    }
}
