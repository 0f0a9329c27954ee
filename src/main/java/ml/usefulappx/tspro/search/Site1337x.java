/*
 * Describes the 1337x site, whose search URL carries the query, sort field, sort order and page as
 * path segments. Parsing goes to Parser1337x, and torrent pages are addressed by the id that
 * parser extracts.
 */
package ml.usefulappx.tspro.search;

public class Site1337x extends TorrentSite {

    public Site1337x(SortField sortField, SortOrder sortOrder, String search) {
        super(sortField, sortOrder, search);
    }

    @Override
    public String getTorrentUrl(Torrent torrent) {
        // The id already holds both number and slug, so the page URL is the id followed by a
        // trailing slash.
        return getBaseUrl() +"torrent/" + torrent.getTorrentId() + "/";
    }

    @Override
    protected String getSearchUrlTemplate() {
        // Each bracketed token is one path segment, with the sort segments taking names such as
        // "seeders" and "desc" from the methods below.
        return getBaseUrl() + "sort-search/[SEARCH_QUERY]/[SORT_FIELD]/[SORT_ORDER]/[PAGE_NUMBER]/";
    }

    @Override
    protected SiteParser getParser() {
        return new Parser1337x();
    }

    @Override
    protected String getSortFieldName(SortField field) {
        // DATE maps to "time"; any unlisted field falls back to seeders.
        switch (field) {
            case SEEDERS:
                return "seeders";
            case LEECHERS:
                return "leechers";
            case DATE:
                return "time";
            case FILESIZE:
                return "size";
            default:
                return "seeders";
        }
    }

    @Override
    protected String getSortOrderName(SortOrder order) {
        // The default label shares the DESC branch, so only ASC gives "asc".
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
        return "http://1337x.to/";
    }
}
