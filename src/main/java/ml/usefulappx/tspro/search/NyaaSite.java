/*
 * Describes one search site by its base URL and a query-string template. It maps sort settings to
 * the site's parameter names and uses CategoryParser to read its pages; torrent pages are
 * addressed by id under view/.
 */
package ml.usefulappx.tspro.search;

public class NyaaSite extends TorrentSite {

    public NyaaSite(SortField sortField, SortOrder sortOrder, String search) {
        super(sortField, sortOrder, search);
    }

    @Override
    protected String getSearchUrlTemplate() {
        // All filters sit in the query string, and the bracketed tokens stand for the query, the
        // sort names returned below, and the page.
        String url = getBaseUrl() + "?f=0&c=0_0&q=[SEARCH_QUERY]"
                + "&s=[SORT_FIELD]"
                + "&o=[SORT_ORDER]"
                + "&p=[PAGE_NUMBER]";
        return url;
    }

    @Override
    public String getTorrentUrl(Torrent torrent) {
        return getBaseUrl() + "view/" + torrent.getTorrentId();
    }

    @Override
    protected SiteParser getParser() {
        return new CategoryParser();
    }

    @Override
    protected String getSortFieldName(SortField field) {
        // DATE maps to "id", so date sorting goes by the listing id; any unlisted field falls back
        // to seeders.
        switch (field) {
            case SEEDERS:
                return "seeders";
            case LEECHERS:
                return "leechers";
            case DATE:
                return "id";
            case FILESIZE:
                return "size";
            default:
                return "seeders";
        }
    }

    @Override
    protected String getSortOrderName(SortOrder order) {
        // The default label shares the DESC branch, so any value other than ASC yields "desc".
        switch (order) {
            default:
            case DESC:
                return "desc";
            case ASC:
                return "asc";
        }
    }

    @Override
    protected String getBaseUrl() {
        return "https://nyaa.si/";
    }
}
