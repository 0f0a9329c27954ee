/*
 * Carries one page of parsed torrents, whether the site reports another page, and any exception
 * raised while fetching or parsing that page.
 */
package ml.usefulappx.tspro.search;

public class ParseResult {
    private boolean hasMore;
    private TorrentList results;
    /**
     * Stays null unless TorrentSite stores a failure here instead of throwing it.
     */
    private Exception exception;

    public ParseResult(TorrentList results, boolean hasMore) {
        this.results = results;
        this.hasMore = hasMore;
    }

    public boolean hasMore() {
        return this.hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public TorrentList getResults() {
        return this.results;
    }

    public Exception getException() {
        return this.exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
