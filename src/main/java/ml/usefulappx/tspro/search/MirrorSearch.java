/*
 * Configures searches on one fixed mirror site. It builds a query-string search URL with the sort
 * choice folded into a single orderby number, and forms a torrent's detail URL from the base URL
 * and the torrent's id. Page parsing is handed to PirateBayMirrorParser.
 */
package ml.usefulappx.tspro.search;

public class MirrorSearch extends TorrentSite{

    public MirrorSearch(SortField sortField, SortOrder sortOrder, String searchQuery, int startPage, int pageSize){
        super(sortField, sortOrder, searchQuery, startPage, pageSize);
    }

    @Override
    protected String getSearchUrlTemplate () {
        // The sort code starts at 7 for any field other than LEECHERS, DATE or FILESIZE, and
        // ascending order adds one: DATE ascending gives 4, while the default field descending
        // stays 7.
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
        return getBaseUrl () + "s/?q=[SEARCH_QUERY]+&category=0&page=[PAGE_NUMBER]&orderby=" + String.valueOf (field);
    }

    @Override
    public String getTorrentUrl (Torrent tor) {
        return getBaseUrl () + "torrent/" + tor.getTorrentId ();
    }

    @Override
    protected SiteParser getParser(){
        return new PirateBayMirrorParser();
    }

    @Override
    protected String getBaseUrl () {
        return "https://piratebaymirror.eu/";
    }

    @Override
    protected String getSortFieldName (SortField sortField) {
        return "";
    }

    @Override
    protected String getSortOrderName (SortOrder sortOrder) {
        return "";
    }

}
