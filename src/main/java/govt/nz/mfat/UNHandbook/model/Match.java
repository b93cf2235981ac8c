package govt.nz.mfat.UNHandbook.model;

/**
 * A page that a search matched; toString gives the title shown in the results.
 */
public class Match {

    /**
     * Set only by Gson, from the keys "id" and "title".
     */
    private int id;
    private String title;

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
