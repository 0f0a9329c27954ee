/*
 * Builds search and torrent URLs for one site and hands parsing to IdopeParser. Sorting is encoded
 * as a single signed number in the query rather than as separate field and order names.
 */
package ml.usefulappx.tspro.search;

public class IdopeSite extends TorrentSite {

    public IdopeSite(SortField sortField, SortOrder sortOrder, String search) {
        super(sortField, sortOrder, search);
    }

    @Override
    protected String getSearchUrlTemplate() {
        // Seeders and leechers both map to 1, size to 2 and date to 3, negative for descending;
        // ascending flips the sign, so DATE with ASC gives o=3.
        int order = -1;
        switch (sortField) {
            case SEEDERS:
                order = -1;
                break;
            case LEECHERS:
                order = -1;
                break;
            case DATE:
                order = -3;
                break;
            case FILESIZE:
                order = -2;
                break;
        }

        if (sortOrder == SortOrder.ASC)
            order = -1 * order; //negate

        // Query and page go in as bracketed tokens, e.g.
        // "torrent-list/[SEARCH_QUERY]/?p=[PAGE_NUMBER]&o=-1" for seeders descending.
        return getBaseUrl() + "torrent-list/" + ("[SEARCH_QUERY]/?p=[PAGE_NUMBER]&o=" + String.valueOf(order));
    }

    @Override
    public String getTorrentUrl(Torrent torrent) {
        return getBaseUrl() + "torrent/" + torrent.getTorrentId();
    }

    @Override
    protected SiteParser getParser() {
        return new IdopeParser();
    }

    @Override
    protected String getBaseUrl() {
        return "https://idope.se/";
    }

    /**
     * Empty because the sort field and order are already part of the template's o parameter.
     */
    @Override
    protected String getSortFieldName(SortField field) {
        return "";
    }

    @Override
    protected String getSortOrderName(SortOrder order) {
        return "";
    }
}
