package ml.usefulappx.tspro.search;

import java.io.IOException;

/**
 * Parses the result list and the detail page of a torrent site.
 */
public interface SiteParser {
    /**
     * Returns one page of rows and whether another page follows.
     */
    ParseResult parseResults(String response, TorrentSite site) throws IOException;

    Torrent parseDetails(String response, Torrent torrent);
}
