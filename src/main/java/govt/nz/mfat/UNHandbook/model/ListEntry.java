/*
 * Base for the rows of a list: each entry holds a display string and an optional DrawerItem, and
 * each subclass reports its kind through getType.
 */
package govt.nz.mfat.UNHandbook.model;

public abstract class ListEntry {

    /**
     * The values that getType returns: ListOption returns TYPE_OPTION, ListSeparator returns
     * TYPE_SEPARATOR and ListKeyValue returns TYPE_KEY_VALUE.
     */
    public static final int TYPE_OPTION = 0;
    public static final int TYPE_SEPARATOR = 1;
    public static final int TYPE_KEY_VALUE = 2;

    private String value;
    private DrawerItem item;

    public String getValue() {
        return value;
    }

    public DrawerItem getItem() {
        return item;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setItem(DrawerItem item) {
        this.item = item;
    }

    public abstract int getType();
}
