/*
 * Parses a table-style result page by scanning the whole response with indexOf. Each field is
 * searched from the end of the one before it, so the order category, id, name, date, size,
 * seeders, leechers must match the page. Rows are read until no further category span follows. A
 * "Next" label after the last row sets hasMore. parseDetails fills a torrent in place with its
 * magnet, a site-relative info link, image URLs and the description with its img tags removed.
 */
package ml.usefulappx.tspro.search;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import ml.usefulappx.tspro.search.TorrentSite.Category;
import ml.usefulappx.tspro.utils.Logger;

public class TableParser implements SiteParser {

    final String tag = TableParser.class.getSimpleName();
    final String imageRegex = "(http|https)?:/(?:/[^/]+)+\\.(?:jpeg|jpg|gif|png)";

    @Override
    public ParseResult parseResults(String response, TorrentSite site) {
        Logger.debug(tag, "parseResults()");

        String anchor, next;
        int start, end = -1;

        TorrentList results = new TorrentList();
        // Starts true, so only a missing Next label can clear it.
        boolean hasMore = true;
        ParseResult parseResult = new ParseResult(results, false);

        // The HEALTH column header marks the start of the table. If it is missing, the result is
        // empty with hasMore false.
        next = "<th class=th5>HEALTH</th>";
        start = response.indexOf(next);
        if (start == -1) {
            return parseResult;
        }

        while (true) {
            Torrent torrent = new Torrent(site);

            anchor = "<div style=float:left><span class=\"";
            start = response.indexOf(anchor, start);
            if (start == -1) {
                break;
            }
            end = response.indexOf("\"></span>", start);
            // The span class gives the category, e.g. "tv1" maps to MOVIE.
            String category = response.substring(start + anchor.length(), end);
            torrent.setCategory(parseCategory(category));

            anchor = "<a href=/torrent/";
            start = response.indexOf(anchor, end);
            // The href is unquoted, so the id is everything from "/torrent/" up to the first ">",
            // e.g. "123/name.html".
            end = response.indexOf(">", start);
            torrent.setTorrentId(response.substring(start + anchor.length(), end));

            start = end + ">".length();
            end = response.indexOf("</b></a>", start);
            String name = response.substring(start, end);
            // the name may contain inline tags
            name = name.replaceAll("\\<[^>]*>", "");
            torrent.setName(name);

            anchor = "<td class=td>";
            start = response.indexOf(anchor, end);
            end = response.indexOf("</td>", start);
            torrent.setDate(response.substring(start + anchor.length(), end));

            anchor = "<td class=ts>";
            start = response.indexOf(anchor, end);
            end = response.indexOf("</td>", start);
            torrent.setSize(response.substring(start + anchor.length(), end));

            anchor = "<td class=tul>";
            start = response.indexOf(anchor, end);
            end = response.indexOf("</td>", start);
            torrent.setSeeders(response.substring(start + anchor.length(), end));

            anchor = "<td class=tdl>";
            start = response.indexOf(anchor, end);
            end = response.indexOf("</td>", start);
            torrent.setLeechers(response.substring(start + anchor.length(), end));

            results.add(torrent);
            // The next row is searched from the end of this row's leechers cell.
            start = end;
        }

        String lastResult = " aria-label=\"Next\">";
        // If no row was read, end is still -1, which indexOf treats as 0, so the whole page is
        // searched for the label.
        end = response.indexOf(lastResult, end);
        if (end == -1) {
            hasMore = false;
        }

        parseResult.setHasMore(hasMore);
        return parseResult;
    }

    @Override
    public Torrent parseDetails(String response, Torrent torrent) {
        String anchor, delimiter;
        int start, end;

        anchor = "magnet:?xt=";
        start = response.indexOf(anchor);
        // A page without a magnet leaves the torrent unchanged.
        if (start == -1) {
            return torrent;
        }
        end = response.indexOf("\">", start);
        torrent.setMagnet(response.substring(start, end));

        // The first root-relative link after the magnet is appended to the base URL and stored as
        // the info link.
        delimiter = "<a href=\"/";
        start = response.indexOf(delimiter, end);
        end = response.indexOf("\">", start);

        torrent.setInfo(torrent.getSite().getBaseUrl() + response.substring(start + delimiter.length(), end));

        delimiter = "<div class=description><blockquote>";
        start = response.indexOf(delimiter, end);
        end = response.indexOf("</blockquote></div>", start);

        String description = response.substring(start + delimiter.length(), end);
        torrent.setFiles(extractImageUrls(description));
        // Only <img> tags are removed here; other markup in the description stays.
        torrent.setDescription(stripHtmlTags(description));
        return torrent;
    }

    private ArrayList<String> extractImageUrls(String text) {
        ArrayList<String> containedUrls = new ArrayList<>();
        Pattern pattern = Pattern.compile(imageRegex);
        Matcher urlMatcher = pattern.matcher(text);

        while (urlMatcher.find()) {
            containedUrls.add(urlMatcher.group());
        }

        return containedUrls;
    }

    private String stripHtmlTags(String noTags) {
        return noTags.replaceAll("<img[^>]*>", "");
    }

    /**
     * Maps the category span class to a Category. Unlisted classes, e.g. "tv10", become OTHER.
     */
    private Category parseCategory(String category) {
        Category cat;
        switch (category) {
            case "tv6":
            case "tv3":
                cat = Category.TV;
                break;
            case "tv12":
            case "tv2":
                cat = Category.MUSIC;
                break;
            case "tv8":
                cat = Category.BOOK;
                break;
            case "tv1":
                cat = Category.MOVIE;
                break;
            case "tv9":
                cat = Category.PICTURE;
                break;
            case "tv5":
                cat = Category.SOFTWARE;
                break;
            case "tv4":
                cat = Category.GAME;
                break;
            case "tv7":
                cat = Category.XXX;
                break;
            default:
                cat = Category.OTHER;
                break;
        }
        return cat;
    }
}
