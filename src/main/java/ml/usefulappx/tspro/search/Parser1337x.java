/*
 * Reads search result rows and torrent detail pages line by line by string matching. parseResults
 * works on the text between the first name cell and the following "</ul>". It moves through each
 * row's cells in order: name, seeds, leeches, date, size, uploader. After a full row, the
 * pagination block decides hasMore. parseDetails pulls the magnet, an optional torrent-file link,
 * the description and any lazy-loaded image URLs from a single torrent page.
 */
package ml.usefulappx.tspro.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import ml.usefulappx.tspro.utils.Logger;

public class Parser1337x implements SiteParser {
    /**
     * Tag passed to Logger for this parser's debug output.
     */
    final String tag = Parser1337x.class.getSimpleName();

    /**
     * Returns a ParseResult that gains each torrent as its name cell is read, so later cells fill
     * in an object already in the list.
     */
    @Override
    public ParseResult parseResults(String response, TorrentSite site)
            throws IOException {
        Logger.debug(tag, "parseResults()");
        TorrentList torrentList = new TorrentList();
        ParseResult result = new ParseResult(torrentList, false);

        int indexStart = response.indexOf(
                "<td class=\"coll-1 name\">");
        if (indexStart == -1)
            return result;

        // The working text stops just before the first "</ul>" after the first row; if that tag is
        // absent, indexEnd is -1 and substring throws.
        int indexEnd = response.indexOf("</ul>", indexStart);
        String text = response.substring(indexStart, indexEnd);

        BufferedReader reader = new BufferedReader(new StringReader(text));
        boolean hasMore = false;
        String line;

        Torrent torrent = null;
        boolean lookingForName = true;
        boolean lookingForSeed = false;
        boolean lookingForLeech = false;
        boolean lookingForDate = false;
        boolean lookingForSize = false;
        boolean lookingForUploader = false;
        boolean rowDone = false;

        // Set once the pagination block is reached, so the lines after the pagination div line are
        // still checked for the last-page item.
        boolean paginated = false;
        while ((line = reader.readLine()) != null) {
            if (lookingForName) {
                int i = line.indexOf(
                        "<td class=\"coll-1 name\"><a href=\"");
                if (i != -1) {
                    // The category link ends at the quote followed by a space, e.g. "/sub/1/0/",
                    // and toCategory then gives MOVIE.
                    int j = line.indexOf("\" ", i);

                    String categoryUrl = line.substring(i + "<td class=\"coll-1 name\"><a href=\"".length(), j);

                    TorrentSite.Category category = toCategory(categoryUrl);

                    torrent = new Torrent(site);
                    torrent.setCategory(category);

                    //get torrent id and url
                    i = line.indexOf("<a href=\"/torrent/");
                    // The id is everything between "/torrent/" and the first slash-quote-bracket,
                    // e.g. "/torrent/123/some-name/\">" gives "123/some-name".
                    j = line.indexOf("/\">", i);
                    String id = line.substring(i + "<a href=\"/torrent/".length(), j);
                    j = j + "/\">".length();
                    torrent.setTorrentId(id);

                    // The name normally ends at "</a></td>"; rows with extra markup after the link
                    // end at "</a><span " instead.
                    int k = line.indexOf("</a></td>", j);
                    if (k == -1)
                        k = line.indexOf("</a><span ", j);

                    String name = line.substring(j, k);

                    //remove email protection markup
                    int n = name.indexOf("<span class=\"__cf_email__\" ");
                    // The whole Cloudflare email span, from its opening tag through its first
                    // "</span>", is cut out; replace also drops identical copies elsewhere in the
                    // name.
                    if (n != -1) {
                        int m = name.indexOf("</span>", n) + "</span>".length();
                        String emailMarkup = name.substring(n, m);
                        name = name.replace(emailMarkup, "");
                    }

                    torrent.setName(name);

                    torrentList.add(torrent);

                    lookingForName = false;
                    lookingForSeed = true;
                    rowDone = false;
                    continue;
                }
            }

            if (lookingForSeed) {
                int i = line.indexOf("<td class=\"coll-2 seeds\">");
                if (i != -1) {
                    int j = line.indexOf("</td>", i);

                    String seeders = line.substring(i + "<td class=\"coll-2 seeds\">".length(), j);

                    torrent.setSeeders(seeders);

                    lookingForSeed = false;
                    lookingForLeech = true;
                    continue;
                }
            }

            if (lookingForLeech) {
                int i = line.indexOf("<td class=\"coll-3 leeches\">");
                if (i != -1) {
                    int j = line.indexOf("</td>", i);

                    String leechers = line.substring(i + "<td class=\"coll-3 leeches\">".length(), j);

                    torrent.setLeechers(leechers);

                    lookingForLeech = false;
                    lookingForDate = true;
                    continue;
                }
            }

            if (lookingForDate) {
                int i = line.indexOf("<td class=\"coll-date\">");
                if (i != -1) {
                    int j = line.indexOf("</td>", i);

                    String date = line.substring(i + "<td class=\"coll-date\">".length(), j);

                    torrent.setDate(date);

                    lookingForDate = false;
                    lookingForSize = true;
                    continue;
                }
            }

            if (lookingForSize) {
                if (line.contains("<td class=\"coll-4 size ")) {
                    // The size is the text from the first quote-bracket on the line up to "<span
                    // ", which assumes no earlier attribute closes there.
                    int i = line.indexOf("\">");
                    int j = line.indexOf("<span ", i);

                    String size = line.substring(i + "\">".length(), j);

                    torrent.setSize(size);

                    lookingForSize = false;
                    lookingForUploader = true;
                    continue;
                }
            }

            if (lookingForUploader) { //last item of row, sets rowDone for the pagination check
                int i = line.indexOf("<a href=\"/user/");
                if (i != -1) {
                    int j = line.indexOf("/\">", i);

                    // The uploader is the path segment after "/user/", up to the slash before the
                    // closing quote.
                    String uploader = line.substring(i + "<a href=\"/user/".length(), j);

                    torrent.setUploader(uploader);

                    lookingForUploader = false;
                    lookingForName = true;

                    rowDone = true;
                    continue;
                }
            }

            //pagination
            if (rowDone && (paginated || line.contains("<div class=\"pagination\">"))) {
                //check for next page
                if (line.contains("<li class=\"last\">")) {
                    // A "last" item in the pagination list means more pages exist.
                    hasMore = true;
                    break;
                } else if (line.contains("</ul>")) {
                    // Reaching the list end without a last item leaves hasMore false.
                    break;
                }
                paginated = true;
                // Turning off name matching stops pagination lines from being read as new rows.
                lookingForName = false;
            }
        }

        reader.close();
        result.setHasMore(hasMore);
        return result;
    }

    /**
     * Maps a category link path to a category; several sub-ids share one category, and unlisted
     * paths give OTHER.
     */
    private TorrentSite.Category toCategory(String categoryString) {
        switch (categoryString) {
            case ("/sub/1/0/"):
            case ("/sub/54/0/"):
            case ("/sub/42/0/"):
            case ("/sub/2/0/"):
            case ("/sub/4/0/"):
            case ("/sub/9/0/"):
            case ("/sub/3/0/"):
            case ("/sub/66/0/"):
            case ("/sub/55/0/"):
                return TorrentSite.Category.MOVIE;
            case ("/sub/6/0/"):
            case ("/sub/5/0/"):
            case ("/sub/41/0/"):
            case ("/sub/7/0/"):
                return TorrentSite.Category.TV;
            case ("/sub/24/0/"):
            case ("/sub/35/0/"):
            case ("/sub/25/0/"):
            case ("/sub/60/0/"):
            case ("/sub/26/0/"):
            case ("/sub/27/0/"):
            case ("/sub/22/0/"):
            case ("/sub/23/0/"):
            case ("/sub/58/0/"):
            case ("/sub/59/0/"):
            case ("/sub/68/0/"):
            case ("/sub/52/0/"):
            case ("/sub/53/0/"):
            case ("/sub/69/0/"):
                return TorrentSite.Category.MUSIC;
            case ("/sub/10/0/"):
            case ("/sub/15/0/"):
            case ("/sub/13/0/"):
            case ("/sub/43/0/"):
            case ("/sub/12/0/"):
            case ("/sub/44/0/"):
            case ("/sub/11/0/"):
            case ("/sub/46/0/"):
            case ("/sub/45/0/"):
            case ("/sub/16/0/"):
            case ("/sub/17/0/"):
            case ("/sub/14/0/"):
                return TorrentSite.Category.GAME;
            case ("/sub/18/0/"):
            case ("/sub/57/0/"):
            case ("/sub/56/0/"):
            case ("/sub/21/0/"):
            case ("/sub/20/0/"):
            case ("/sub/19/0/"):
                return TorrentSite.Category.SOFTWARE;
            case ("/sub/28/0/"):
                return TorrentSite.Category.ANIME;
            case ("/sub/48/0/"):
            case ("/sub/49/0/"):
            case ("/sub/50/0/"):
            case ("/sub/51/0/"):
            case ("/sub/67/0/"):
                return TorrentSite.Category.XXX;
            case ("/sub/36/0/"):
            case ("/sub/39/0/"):
                return TorrentSite.Category.BOOK;
            case ("/sub/37/0/"):
                return TorrentSite.Category.PICTURE;
            default:
                return TorrentSite.Category.OTHER;
        }
    }

    /**
     * Fills in the given torrent from its detail page and returns that same object.
     */
    @Override
    public Torrent parseDetails(String response, Torrent torrent) {
        Logger.debug(tag, "parseDetails()");

        //magnet
        int indexStart = response.indexOf("magnet:?xt=urn:btih:");
        // The magnet URI runs from its prefix to the next quote followed by a space.
        int indexEnd = response.indexOf("\" ", indexStart);
        String magnet = response.substring(indexStart, indexEnd);

        //torrent file link
        indexStart = response.indexOf("http://itorrents.org", indexStart);
        indexEnd = response.indexOf("\">", indexStart);
        String torrentUrl = indexStart == -1 ? null : response.substring(indexStart, indexEnd);

        //description
        String startSearch = " id=\"description\">\n";
        // The description is searched for after the torrent link; if the link was not found,
        // indexOf treats the -1 start as 0 and searches the whole page.
        indexStart = response.indexOf(startSearch, indexStart);
        indexEnd = response.indexOf("</div>", indexStart);
        String description = response.substring(indexStart + startSearch.length(), indexEnd);

        //get files
        ArrayList<String> urls = extractImageUrls(description);

        //remove email protection markup
        int i = description.indexOf("<a href=\"/cdn-cgi/l/email-protection\"");
        // Image URLs are taken before any markup is removed, because tag stripping would drop the
        // data-original attributes.
        if (i != -1) {
            int j = description.indexOf("</a>", i) + "</a>".length();
            String emailMarkup = description.substring(i, j);
            description = description.replace(emailMarkup, "");
        }
        //remove html tags
        description = description.replaceAll("</*[a[img]][^>]*>", "");

        // Magnet, description and files are always set; info is set only when a torrent-file link
        // was found.
        torrent.setMagnet(magnet);
        if (torrentUrl != null) {
            torrent.setInfo(torrentUrl);
        }
        torrent.setDescription(description);
        torrent.setFiles(urls);

        return torrent;
    }

    /**
     * Checks every position for the data-original attribute and collects each quoted value, e.g. '
     * data-original="a.jpg"' adds "a.jpg"; the loop bound skips an attribute that ends exactly at
     * the text's end.
     */
    private ArrayList<String> extractImageUrls(String text) {
        ArrayList<String> urls = new ArrayList<>();

        //iterate through text
        for (int i = 0; i < text.length() - " data-original=\"".length(); i++) {
            String check = text.substring(i, i + " data-original=\"".length());

            if (check.equals(" data-original=\"")) {
                //closing quote of the attribute value
                int j = text.indexOf("\"", i + " data-original=\"".length());

                if (j != -1) {
                    //found url
                    String url = text.substring(i + " data-original=\"".length(), j);
                    urls.add(url);
                } else {
                    //no closing quote, add the matched text itself
                    urls.add(check);
                }
            }
        }
        return urls;
    }
}
