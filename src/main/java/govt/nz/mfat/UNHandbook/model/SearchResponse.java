package govt.nz.mfat.UNHandbook.model;

/**
 * The search service's answer: one result a group.
 */
public class SearchResponse {

    /**
     * Null, not empty, when the JSON has no "results" key.
     */
    private SearchResult[] results;

    public SearchResult[] getResults() {
        return results;
    }
}
