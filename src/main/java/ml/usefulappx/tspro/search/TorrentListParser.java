/*
 * Turns the HTML of a torrent search page into a list of torrents plus a flag saying whether
 * another page exists, and pulls a description out of a details page. parseResults cuts the page
 * from the first category link to the content-end marker and reads that slice line by line. Each
 * category link creates a new Torrent, and the lines after it fill that torrent's id, name,
 * magnet, date, size, uploader, seeders and leechers. Only the current torrent and a
 * seeders/leechers toggle carry over from line to line, so a row's field lines must come after its
 * category link.
 */
package ml.usefulappx.tspro.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import ml.usefulappx.tspro.utils.EmailUtils;
import ml.usefulappx.tspro.utils.Logger;

public class TorrentListParser implements SiteParser {

    /**
     * Log tag, which is the class's simple name.
     */
    final String tag = TorrentListParser.class.getSimpleName();

    @Override
    public ParseResult parseResults(String html, TorrentSite site) throws IOException {
        Logger.debug(tag, "parseResults()");

        TorrentList torrentList = new TorrentList();
        // The result starts empty with hasMore false and is returned as is when no category link
        // exists. Torrents added to torrentList later still show up in it, because it holds that
        // same list.
        ParseResult result = new ParseResult(torrentList, false);
        // The first category link marks the start of the results, so nothing earlier on the page
        // is read.
        int start = html.indexOf("(<a href=\"/browse/");
        int end;
        if (start == -1) {
            return result;
        } else {
            // The end marker is searched for after start. If it is absent, end is -1 and the
            // substring below throws.
            end = html.indexOf("<!-- //div:content -->", start);
        }

        // The slice begins at a category link, so its first line creates a torrent before any
        // other field line is handled.
        final String card = html.substring(start, end);

        BufferedReader br = new BufferedReader(new StringReader(card));

        String line;

        boolean hasMore = false;
        Torrent torrent = null;
        // the first right-aligned cell of a row holds the seeders, the second the leechers
        boolean expectSeeders = true;
        boolean expectLeechers = false;
        while ((line = br.readLine()) != null) {

            // A category link begins a new result row, and all later field lines write into this
            // torrent.
            int indexCategory = line.indexOf("(<a href=\"/browse/");
            if (indexCategory != -1) {
                torrent = new Torrent(site);
                torrentList.add(torrent);
                int indexCategoryEnd = line.indexOf("\" ", indexCategory);
                // For example, "(<a href=\"/browse/201\" title=..." gives "201", which
                // parseCategory maps to MOVIE.
                String categoryStr = line.substring(indexCategory + "(<a href=\"/browse/".length(), indexCategoryEnd);
                torrent.setCategory(parseCategory(categoryStr));
                // Each matching branch ends with continue, so a line fills at most one kind of
                // field, and the checks run in this order.
                continue;
            }

            // The torrent id is the link's href value. The name is the text after "Details for "
            // up to the closing quote and bracket, passed through EmailUtils.fromHtml.
            if (line.contains("<div class=\"detName\">")) {
                int indexUrl = line.indexOf("<a href=\"");
                int indexUrlEnd = line.indexOf("\" ", indexUrl);
                torrent.setTorrentId(line.substring(indexUrl + "<a href=\"".length(), indexUrlEnd));
                int indexTitle = line.indexOf(" title=\"Details for ", indexUrlEnd);
                int indexTitleEnd = line.indexOf("\">", indexTitle);
                String name = line.substring(indexTitle + " title=\"Details for ".length(), indexTitleEnd);
                torrent.setName(EmailUtils.fromHtml(name).toString());
                continue;
            }

            int indexMagnet = line.indexOf("magnet:?xt=urn:btih:");
            if (indexMagnet != -1) {
                int indexMagnetEnd = line.indexOf("\" ", indexMagnet);
                // The stored magnet keeps its "magnet:?xt=urn:btih:" prefix and ends just before
                // the next quote that is followed by a space.
                torrent.setMagnet(line.substring(indexMagnet, indexMagnetEnd));
                continue;
            }

            int indexDetDesc = line.indexOf("class=\"detDesc\">Uploaded ");
            if (indexDetDesc != -1) {
                // Date, size and uploader appear in that order, and each is searched for after the
                // previous one. E.g. "Size 700&nbsp;MiB, ULed by " yields size "700 MiB".
                int indexSize = line.indexOf(", Size ", indexDetDesc);
                // The date text has &nbsp; turned into spaces and bold tags removed before it is
                // trimmed.
                torrent.setDate(line.substring(indexDetDesc + "class=\"detDesc\">Uploaded ".length(), indexSize)
                    .replaceAll("&nbsp;", " ")
                    .replaceAll("<b>", "")
                    .replaceAll("</b>", "")
                    .trim());
                int indexUploader = line.indexOf(", ULed by ", indexSize);
                String size = line.substring(indexSize + ", Size ".length(), indexUploader).replaceAll("&nbsp;", " ");
                torrent.setSize(size);
                // The uploader link is searched for from the start of the line. A line with no
                // "/user/" link keeps "Anonymous".
                int indexUser = line.indexOf("/user/");
                String uploader = "Anonymous";
                if (indexUser != -1) {
                    // The user name runs up to the "/\" " that closes the profile link.
                    int indexUserEnd = line.indexOf("/\" ", indexUser);
                    uploader = line.substring(indexUser + "/user/".length(), indexUserEnd);
                }
                torrent.setUploader(uploader);
                continue;
            }

            int indexAlignRight = line.indexOf("<td align=\"right\">");
            if (indexAlignRight != -1) {
                int indexAlignRightEnd = line.indexOf("</td>", indexAlignRight);
                String s = line.substring(indexAlignRight + "<td align=\"right\">".length(), indexAlignRightEnd);
                // Right-aligned cells are assigned by order rather than by column. Cells "12" then
                // "3" set seeders 12 and leechers 3, and the toggle then expects the next row's
                // seeders.
                if (expectSeeders) {
                    torrent.setSeeders(s);
                    expectSeeders = false;
                    expectLeechers = true;
                } else if (expectLeechers) {
                    torrent.setLeechers(s);
                    expectSeeders = true;
                    expectLeechers = false;
                }
                continue;
            }

            // a next-page link means there are more results
            if (line.contains(" alt=\"Next\"/>")) {
                hasMore = true;
                // Parsing stops at the next-page link, so lines after it are not read.
                break;
            }
        }
        br.close();
        // hasMore stays false unless the loop broke on a next-page link.
        result.setHasMore(hasMore);
        return result;
    }

    @Override
    public Torrent parseDetails(String html, Torrent currentTorrent) {
        // The description stays empty when the page has no <pre> block.
        String description = "";
        int start = html.indexOf("<pre>");
        if (start != -1) {
            int end = html.indexOf("</pre>", start);
            description = html.substring(start + "<pre>".length(), end);
        }
        // Line breaks become <br> tags. The same torrent object is updated and returned.
        currentTorrent.setDescription(description.replace("\n", "<br>"));
        return currentTorrent;
    }

    /**
     * Maps the category id of a browse link to a category.
     */
    private TorrentSite.Category parseCategory(String str) {
        TorrentSite.Category category;
        // The id is matched as text, so "0201" or a trailing space falls through to OTHER.
        switch (str) {
            case "101":
            case "102":
            case "103":
            case "104":
            case "199":
                category = TorrentSite.Category.MUSIC;
                break;
            case "201":
            case "202":
            case "203":
            case "204":
            case "206":
            case "207":
            case "209":
            case "299":
            case "208":
            case "205":
                // 205 and 208 share the 2xx case group but map to TV. Every other id in the group
                // maps to MOVIE.
                category = str.equals("205") || str.equals("208") ? TorrentSite.Category.TV : TorrentSite.Category.MOVIE;
                break;
            case "301":
            case "302":
            case "303":
            case "304":
            case "305":
            case "306":
            case "399":
                category = TorrentSite.Category.SOFTWARE;
                break;
            case "401":
            case "402":
            case "403":
            case "404":
            case "405":
            case "406":
            case "407":
            case "408":
            case "499":
                category = TorrentSite.Category.GAME;
                break;
            case "501":
            case "502":
            case "503":
            case "504":
            case "505":
            case "506":
            case "599":
                category = TorrentSite.Category.XXX;
                break;
            case "601":
            case "602":
                category = TorrentSite.Category.BOOK;
                break;
            case "603":
            case "604":
                category = TorrentSite.Category.PICTURE;
                break;
            // Any id not listed, such as "699", gives OTHER.
            default:
                category = TorrentSite.Category.OTHER;
        }
        return category;
    }
}
