/*
 * A list row that divides sections of a list and carries only a title.
 */
package govt.nz.mfat.UNHandbook.model;

public class ListSeparator extends ListEntry {

    public ListSeparator(String title){
        setValue(title);
    }

    @Override
    public int getType() {
        return TYPE_SEPARATOR;
    }
}
