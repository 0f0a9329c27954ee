/*
 * Scrapes search-result rows from a results page and turns each into a Torrent. The scan starts at
 * the first result marker and reads line by line. A chain of lookingFor flags expects each row's
 * fields in a fixed order: header, link, date, size, seeders, info hash, then name. When the name
 * is found, the chain starts over at the header. A next-page link counts only after a complete
 * row, and it sets hasMore on the returned ParseResult; parseDetails adds nothing.
 */
package ml.usefulappx.tspro.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import ml.usefulappx.tspro.utils.Logger;

public class IdopeParser implements SiteParser {
    /**
     * Tag passed to Logger so debug lines from this parser can be told apart.
     */
    final String tag = IdopeParser.class.getSimpleName();

    /**
     * Returns a ParseResult whose list grows as each header line is found, so a row cut short
     * still appears with only its earlier fields set; hasMore is false unless the next-page check
     * succeeds.
     */
    @Override
    public ParseResult parseResults(String response, TorrentSite search) throws IOException {
        Logger.debug(tag, "parseResults()");
        TorrentList torrentList = new TorrentList();
        ParseResult result = new ParseResult(torrentList, false);

        // A page with no result marker at all returns the empty list with hasMore false, without
        // reading further.
        int indexStart = response.indexOf(
                "<img class=\"resultdivtopimg\"");
        if (indexStart == -1)
            return result;

        BufferedReader reader = new BufferedReader(
                new StringReader(response));
        boolean hasMore = false;
        // Skipping to the marker means the first line read begins with the first header, and
        // nothing above the results can match a field marker.
        reader.skip(indexStart);
        String line;

        Torrent torrent = null;
        // Only one lookingFor flag is true at a time, so each marker is matched only when its
        // field is due; a marker met out of turn is ignored.
        boolean lookingForHeader = true;
        boolean lookingForUrl = false;
        boolean lookingForDate = false;
        boolean lookingForSize = false;
        boolean lookingForSeed = false;
        boolean lookingForHash = false;
        boolean lookingForName = false;
        boolean rowDone = false;

        while ((line = reader.readLine()) != null) {
            if (lookingForHeader) {
                int i = line.indexOf(
                        "<img class=\"resultdivtopimg\"");
                if (i != -1) {
                    torrent = new Torrent(search);

                    // The category code sits between "/img/" and ".png" in the header, e.g.
                    // "/img/c3.png" gives "c3", which toCategory maps to TV.
                    int j = line.indexOf("/img/", i);
                    int k = line.indexOf(".png", j);

                    //get category
                    TorrentSite.Category category = toCategory(line.substring(j + "/img/".length(), k));
                    torrent.setCategory(category);

                    torrentList.add(torrent);

                    lookingForHeader = false;
                    lookingForUrl = true;
                    rowDone = false;
                    // Moving to the next line here keeps the same line from also being checked for
                    // the link.
                    continue;
                }
            }

            if (lookingForUrl) {
                int i = line.indexOf("<a href=\"/torrent/");
                if (i != -1) {
                    int j = line.indexOf("/\"", i);

                    String id = line.substring(i + "<a href=\"/torrent/".length(), j);
                    torrent.setTorrentId(id);

                    lookingForUrl = false;
                    lookingForDate = true;
                    continue;
                }
            }

            if (lookingForDate) {
                int i = line.indexOf("<div class=\"resultdivbottontime\">");
                if (i != -1) {
                    int j = line.indexOf("</div>", i);

                    String date = line.substring(i + "<div class=\"resultdivbottontime\">".length(), j);

                    torrent.setDate(date);

                    lookingForDate = false;
                    lookingForSize = true;
                    continue;
                }
            }

            if (lookingForSize) {
                int i = line.indexOf("<div class=\"resultdivbottonlength\">");
                if (i != -1) {
                    int j = line.indexOf("</div>", i);

                    String size = line.substring(i + "<div class=\"resultdivbottonlength\">".length(), j);

                    torrent.setSize(size);

                    lookingForSize = false;
                    lookingForSeed = true;
                    continue;
                }
            }

            if (lookingForSeed) {
                int i = line.indexOf("<div class=\"resultdivbottonseed\">");
                if (i != -1) {
                    int j = line.indexOf("</div>", i);

                    String seeders = line.substring(i + "<div class=\"resultdivbottonseed\">".length(), j);

                    torrent.setSeeders(seeders);
                    // The results list has no leecher count, so a dash fills the field.
                    torrent.setLeechers("—"); //unknown

                    lookingForSeed = false;
                    lookingForHash = true;
                    continue;
                }
            }

            if (lookingForHash) {
                int i = line.indexOf("class=\"hideinfohash\">");
                if (i != -1) {
                    int j = line.indexOf("</div>", i);

                    // The hidden info hash is turned into a magnet URI by putting the BitTorrent
                    // btih prefix in front of it.
                    String magnet = "magnet:?xt=urn:btih:" + line.substring(i + "class=\"hideinfohash\">".length(), j);

                    torrent.setMagnet(magnet);

                    lookingForHash = false;
                    lookingForName = true;
                    continue;
                }
            }

            if (lookingForName) { //last item of row, sets rowDone for the next-page check
                // The name uses the same hideinfohash marker as the hash; the continue after the
                // hash step means this match comes from a later line, the second such element in
                // the row.
                int i = line.indexOf("class=\"hideinfohash\">");
                if (i != -1) {
                    int j = line.indexOf("</div>", i);

                    String name = line.substring(i + "class=\"hideinfohash\">".length(), j);

                    // Anything from an email-protection link onward is dropped, keeping only the
                    // text before it.
                    int k = name.indexOf("<a href=\"/cdn-cgi/l/email-protection\"");
                    if (k != -1) {
                        name = name.substring(0, k);
                    }

                    torrent.setName(name);

                    lookingForName = false;
                    lookingForHeader = true;

                    rowDone = true;
                    continue;
                }
            }

            // The next-page check runs only after a complete row and skips lines that hold an HTML
            // comment opener, so a commented-out next link is not counted.
            if (rowDone && line.contains("<div id=\"next\">")
                    && !line.contains("<!--")) {
                hasMore = true;
                break;
            }
        }

        reader.close();
        result.setHasMore(hasMore);
        return result;
    }

    /**
     * Maps the image code to a category, with c1 and c2 both giving MOVIE; any unlisted code,
     * including an empty one, gives OTHER.
     */
    private TorrentSite.Category toCategory(String text) {
        switch (text) {
            case ("c1"):
            case ("c2"):
                return TorrentSite.Category.MOVIE;
            case ("c3"):
                return TorrentSite.Category.TV;
            case ("c6"):
                return TorrentSite.Category.MUSIC;
            case ("c4"):
                return TorrentSite.Category.ANIME;
            case ("c7"):
                return TorrentSite.Category.GAME;
            case ("c5"):
                return TorrentSite.Category.XXX;
            case ("c8"):
                return TorrentSite.Category.SOFTWARE;
            case ("c9"):
                return TorrentSite.Category.BOOK;
            default:
                return TorrentSite.Category.OTHER;
        }
    }

    /**
     * Returns the torrent unchanged, because every field, the magnet included, is already filled
     * from the results list.
     */
    @Override
    public Torrent parseDetails(String response, Torrent torrent) {
        return torrent;
    }
}
