/*
 * A list row that can be selected. It carries a title and, when the two-argument constructor is
 * used, the DrawerItem that it refers to.
 */
package govt.nz.mfat.UNHandbook.model;

public class ListOption extends ListEntry {

    public ListOption(String title, DrawerItem item){
        setValue(title);
        setItem(item);
    }

    /**
     * Leaves the inherited item null, so code that reads getItem must handle that case.
     */
    public ListOption(String title){
        setValue(title);
    }

    @Override
    public int getType() {
        return TYPE_OPTION;
    }
}
