/*
 * A row of the ORMLite table "pagerow". It stores a page's id, title, element title, parent id,
 * weight, unique identifier and a serialized string. Several columns match fields of Page (id,
 * Title, ElementTitle, parentID, UniqueIdentifier), but no code here copies values between the two
 * classes.
 */
package govt.nz.mfat.UNHandbook.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "pagerow")
public class PageRow {

    /**
     * The primary key, so each pageId identifies a single row.
     */
    @DatabaseField(id = true)
    private int pageId;
    @DatabaseField
    private String pageTitle;
    @DatabaseField
    private String elementTitle;
    @DatabaseField
    private int parentId;
    /**
     * Stored as plain text; this class does not encode or check its contents.
     */
    @DatabaseField
    private String serialized;
    @DatabaseField
    private int weight;
    @DatabaseField
    private String uniqueIdentifier;

    /**
     * ORMLite needs a no-argument constructor to create a row object before it sets each column
     * value.
     */
    public PageRow() {

    }

    public int getPageId() {
        return pageId;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public int getParentId() {
        return parentId;
    }

    public String getSerialized() {
        return serialized;
    }

    public int getWeight() {
        return weight;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getElementTitle() {
        return elementTitle;
    }

    public void setElementTitle(String elementTitle) {
        this.elementTitle = elementTitle;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setSerialized(String serialized) {
        this.serialized = serialized;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }
}
