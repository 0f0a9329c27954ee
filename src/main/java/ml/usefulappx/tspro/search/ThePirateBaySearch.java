/*
 * Configures searches on one fixed site by building a path-style search URL whose sort choice is a
 * single number. It forms a torrent's URL from the base URL and the torrent's id, and hands
 * parsing to TorrentListParser. The constructor always fixes start page 0 and page size 1.
 */
package ml.usefulappx.tspro.search;

public class ThePirateBaySearch extends TorrentSite{
    public ThePirateBaySearch (SortField sortField, SortOrder sortOrder, String searchQuery){
        super(sortField, sortOrder, searchQuery, 0, 1);
    }


    @Override
    protected String getSearchUrlTemplate () {
        // Uses the same codes as MirrorSearch: 9, 3 or 5 for LEECHERS, DATE or FILESIZE, otherwise
        // 7, plus one for ascending. FILESIZE ascending ends the path with /6/0.
        int field = 7;
        switch (sortField){
            case LEECHERS:
                field = 9;
                break;
            case DATE:
                field = 3;
                break;
            case FILESIZE:
                field = 5;
                break;
            default:
                break;
        }
        if (sortOrder == SortOrder.ASC)
            field = field + 1;
        return getBaseUrl() + "/search/[SEARCH_QUERY]/[PAGE_NUMBER]/" + String.valueOf(field) + "/0";
    }

    @Override
    public String getTorrentUrl (Torrent tor) {
        return getBaseUrl() + tor.getTorrentId();
    }

    @Override
    protected SiteParser getParser () {
        return new TorrentListParser ();
    }

    @Override
    protected String getBaseUrl () {
        return "https://thepiratebay.org";
    }

    @Override
    protected String getSortFieldName (SortField sortField) {
        // Returns empty because sort field and order are carried in the URL path.
        return "";
    }

    @Override
    protected String getSortOrderName (SortOrder sortOrder) {
        return "";
    }

}
