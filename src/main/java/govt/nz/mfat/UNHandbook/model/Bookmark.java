package govt.nz.mfat.UNHandbook.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A bookmarked page, stored in the "bookmark" table under the page's own id.
 */
@DatabaseTable(tableName = "bookmark")
public class Bookmark {

    /**
     * The page's id is the primary key, so a page can have at most one bookmark row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;

    /**
     * ORMLite builds rows read from the table through this constructor.
     */
    public Bookmark() {

    }

    public Bookmark(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
