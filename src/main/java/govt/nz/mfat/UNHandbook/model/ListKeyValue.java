/*
 * A list row that shows a key with its value, which is stored in the inherited value field; it
 * never sets a DrawerItem.
 */
package govt.nz.mfat.UNHandbook.model;

public class ListKeyValue extends ListEntry {

    private String key;

    /**
     * value goes into the base class through setValue, while key is kept here.
     */
    public ListKeyValue(String key, String value){
        setValue(value);
        this.key = key;
    }

    public String getKey(){
        return this.key;
    }

    @Override
    public int getType() {
        return TYPE_KEY_VALUE;
    }
}
