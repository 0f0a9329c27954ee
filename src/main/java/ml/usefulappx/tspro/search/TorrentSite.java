/*
 * Drives paged searching and detail loading for one site. Subclasses supply the base URL, a URL
 * template, a parser and the sort names. The constructor fills the query and sort placeholders
 * once; each getResultList call fills in the page number, fetches the HTML through the shared
 * client, hands it to the parser and moves the page forward. Failures are logged and attached to
 * the returned result instead of thrown. createSite picks the subclass for a SiteId.
 */
package ml.usefulappx.tspro.search;

import ml.usefulappx.tspro.utils.CustomOkHttpClient;
import ml.usefulappx.tspro.utils.Logger;

/**
 * Holds the query, sort choice and paging state for one site. Each call to getResultList fetches
 * the current page and then advances.
 */
public abstract class TorrentSite {

    private String tag = TorrentSite.class.getSimpleName();
    protected final String queryPlaceholder = "[SEARCH_QUERY]";
    protected final String sortFieldPlaceholder = "[SORT_FIELD]";
    protected final String sortOrderPlaceholder = "[SORT_ORDER]";
    protected final String pageNumberPlaceholder = "[PAGE_NUMBER]";
    /**
     * Holds the URL with the query and sort values already filled in; only the page placeholder is
     * left for buildPageUrl.
     */
    protected String urlTemplate;
    protected String query;
    protected int page;
    /**
     * Added to page after every fetch, so sites that number pages from 0 or 1 both advance by one.
     */
    protected int pageStep;
    protected ParseResult currentResults;
    protected SortField sortField;
    protected SortOrder sortOrder;
    private Torrent torrentDetails;

    public TorrentSite(SortField sortField, SortOrder sortOrder, String query, int page, int step) {
        this.query = query;
        this.page = page;
        this.pageStep = step;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        // buildUrl reads this.query, so query must be set first. The abstract methods it calls run
        // before the subclass constructor body, so overrides must not rely on subclass fields.
        this.urlTemplate = buildUrl(getSearchUrlTemplate(), sortField, sortOrder);
    }

    public TorrentSite(SortField sortField, SortOrder sortOrder, String query) {
        this(sortField, sortOrder, query, 1, 1);
    }

    public ParseResult getResultList() {
        Logger.debug(tag, String.format("getResultList() - Sort: %s, %s", sortField, sortOrder));
        try {
            CustomOkHttpClient client = CustomOkHttpClient.getInstance();
            String pageUrl = buildPageUrl(page);
            String response = client.getHtml(pageUrl);
            currentResults = getParser().parseResults(response, this);

        } catch (Exception ex) {
            Logger.error(tag, ex.getMessage());
            Logger.recordException(ex);
            if (currentResults == null) {
                // With no earlier page, a failure gives an empty result with hasMore false.
                // Otherwise the previous page's result, with its torrents and hasMore flag, is
                // returned again with the new exception attached.
                currentResults = new ParseResult(new TorrentList(), false);
            }
            currentResults.setException(ex);
        }
        // The page moves forward even when the fetch failed, so the next call asks for the
        // following page.
        page += pageStep;

        return currentResults;
    }

    public ItemResult loadTorrentInfo(Torrent torrent) {
        Logger.debug(tag, "loadTorrentInfo(): " + torrent.getName());
        ItemResult itemResult = new ItemResult(torrent);

        try {
            CustomOkHttpClient client = CustomOkHttpClient.getInstance();
            String detailsUrl = getTorrentUrl(torrent);
            String response = client.getHtml(detailsUrl);
            // parseDetails sets fields on the same torrent object that was passed in.
            torrentDetails = getParser().parseDetails(response, torrent);
        } catch (Exception ex) {
            Logger.error(tag, ex.getMessage());
            Logger.recordException(ex);
            // The error is reported through the ItemResult, not thrown to the caller.
            itemResult.setError(ex);
        }
        return itemResult;
    }

    public boolean hasMoreResults(){
        Logger.debug(tag, "hasMoreResults()");
        // getResultList must have run at least once before this is called.
        if (currentResults == null) {
            throw new IllegalStateException("You have to call getResultList() at least once before calling this method.");
        }
        // After a failed fetch this is the flag of the last successful page.
        return currentResults.hasMore();
    }

    protected String buildPageUrl(int page) {
        // A template ending "&page=[PAGE_NUMBER]" becomes "&page=3" for page 3.
        String url = urlTemplate.replace(pageNumberPlaceholder, String.valueOf(page));
        return url;
    }

    protected String buildUrl(String template, SortField sortField, SortOrder sortOrder) {
        String field = getSortFieldName(sortField);
        String order = getSortOrderName(sortOrder);
        String url = template.replace(queryPlaceholder, query)
                .replace(sortFieldPlaceholder, field)
                .replace(sortOrderPlaceholder, order);
        return url;
    }

    /**
     * Every SiteId constant has a case. The mirror starts at page 0 and the others at page 1. A
     * null siteId makes the switch throw NullPointerException.
     */
    public static TorrentSite createSite(SiteId siteId, SortField sortField, SortOrder sortOrder, String query) {
        TorrentSite torrentSite;
        switch (siteId) {
            case TPB:
                torrentSite = new ThePirateBaySearch(sortField, sortOrder, query);
                break;
            case LEET:
                torrentSite = new Site1337x(sortField, sortOrder, query);
                break;
            case NYAA:
                torrentSite = new NyaaSite(sortField, sortOrder, query);
                break;
            case EZTV:
                torrentSite = new EztvProvider(sortField, sortOrder, query);
                break;
            case DEMONOID:
                torrentSite = new DemonoidProvider(sortField, sortOrder, query);
                break;
            case TORLOCK:
                torrentSite = new TorlockSite(sortField, sortOrder, query);
                break;
            case TPBMIRROR:
                torrentSite = new MirrorSearch(sortField, sortOrder, query, 0, 1);
                break;
            case BTSCENE:
                torrentSite = new BtSceneProvider(sortField, sortOrder, query);
                break;
            case IDOPE:
                torrentSite = new IdopeSite(sortField, sortOrder, query);
                break;
            default:
                torrentSite = null;
                break;
        }
        return torrentSite;
    }

    protected abstract String getBaseUrl();

    /**
     * The template must contain the page placeholder, or every call fetches the same URL.
     */
    protected abstract String getSearchUrlTemplate();

    protected abstract SiteParser getParser();

    protected abstract String getSortFieldName(SortField sortField);

    /**
     * The value only appears in URLs whose template contains the sort-order placeholder.
     */
    protected abstract String getSortOrderName(SortOrder sortOrder);

    public abstract String getTorrentUrl(Torrent torrent);

    public enum SortField {
        NAME, SEEDERS, LEECHERS, DATE, FILESIZE
    }

    public enum SortOrder {
        DESC, ASC
    }

    public enum Category {
        MOVIE, TV, MUSIC, GAME, BOOK, DOCUMENT, PICTURE, SOFTWARE, APP, ANIME, OTHER, XXX, ZIP;

        @Override
        public String toString() {
            // Every constant has a case, so the default branch never runs; a new constant needs
            // its own case.
            String name;
            switch (this) {
                case MOVIE:
                    name = "Movies";
                    break;
                case TV:
                    name = "TV Shows";
                    break;
                case MUSIC:
                    name = "Music";
                    break;
                case GAME:
                    name = "Games";
                    break;
                case BOOK:
                    name = "Books";
                    break;
                case DOCUMENT:
                    name = "Documents";
                    break;
                case PICTURE:
                    name = "Pictures";
                    break;
                case SOFTWARE:
                    name = "Software";
                    break;
                case APP:
                    name = "Applications";
                    break;
                case ANIME:
                    name = "Anime";
                    break;
                case OTHER:
                    name = "Other";
                    break;
                case XXX:
                    name = "XXX";
                    break;
                case ZIP:
                    name = "Zip";
                    break;
                default:
                    name = "Other";
                    break;
            }
            return name;
        }
    }

    /**
     * Each value has a case in createSite; a new value without one makes createSite return null.
     */
    public enum SiteId {
        LEET, EZTV, TPB, NYAA, DEMONOID, TORLOCK, BTSCENE, TPBMIRROR, IDOPE;
    }
}
