/*
 * Pairs an array of Page objects with an int total. totalSize is stored separately and is not
 * worked out from the length of items.
 */
package govt.nz.mfat.UNHandbook.model;

public class Response {

    private Page[] items;
    private int totalSize;

    public Page[] getItems() {
        return items;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setItems(Page[] items) {
        this.items = items;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
