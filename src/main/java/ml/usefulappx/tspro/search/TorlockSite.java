/*
 * Defines one site for the shared search flow: its search and detail URLs, its sort-field names,
 * and TableParser for both its result pages and its detail pages.
 */
package ml.usefulappx.tspro.search;

public class TorlockSite extends TorrentSite {

    public TorlockSite(TorrentSite.SortField sortField, TorrentSite.SortOrder sortOrder, String query) {
        super(sortField, sortOrder, query);
    }

    @Override
    protected String getSearchUrlTemplate() {
        // For query "abc", DATE and page 2 this becomes the base URL plus
        // "all/torrents/abc.html?sort=added&page=2". The template has no sort-order placeholder,
        // so the order name never reaches the URL.
        String searchUrl = getBaseUrl() + "all/torrents/" + queryPlaceholder + ".html?" +
                "sort=" + sortFieldPlaceholder + "&page=" + pageNumberPlaceholder;
        return searchUrl;
    }

    @Override
    public String getTorrentUrl(Torrent result) {
        return getBaseUrl() + "torrent/" + result.getTorrentId();
    }

    @Override
    protected SiteParser getParser() {
        // A new parser is built on each call; TableParser keeps no state between parses.
        return new TableParser();
    }

    @Override
    protected String getSortFieldName(SortField sortField) {
        String fieldName;
        switch (sortField) {
            case SEEDERS:
                fieldName = "seeds";
                break;
            case LEECHERS:
                fieldName = "peers";
                break;
            case DATE:
                fieldName = "added";
                break;
            case FILESIZE:
                fieldName = "size";
                break;
            default:
                // NAME has no case and is sorted by seeds.
                fieldName = "seeds";
                break;
        }
        return fieldName;
    }

    @Override
    protected String getBaseUrl() {
        return "https://www.torlock.com/";
    }

    @Override
    protected String getSortOrderName(final SortOrder sortOrder) {
        // Always descending, whatever order is requested
        return "desc";
    }
}
