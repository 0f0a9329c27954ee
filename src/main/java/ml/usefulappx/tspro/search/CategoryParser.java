/*
 * Turns one page of search results into a TorrentList by reading the HTML line by line, and fills
 * in one torrent from its detail page. parseResults keeps a set of flags that walk each row
 * through its fields in a fixed order: category link, view link, size cell, date cell, green
 * seeders cell, red leechers cell. Only after a row is complete does a "next" list item end the
 * scan with hasMore set. parseDetails fills the torrent in place with its uploader, magnet,
 * .torrent URL, image URLs and cleaned description. Both search the HTML from the end of the
 * previous match.
 */
package ml.usefulappx.tspro.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import ml.usefulappx.tspro.search.TorrentSite.Category;
import ml.usefulappx.tspro.utils.Logger;

public class CategoryParser implements SiteParser {

    final String tag = CategoryParser.class.getSimpleName();
    /**
     * Matches an optional http or https scheme, then ":/" and one or more "/segment" parts ending
     * in .jpeg, .jpg, .gif or .png. The same pattern drives extractImageUrls and cleanDescription,
     * so the URLs listed as files are the same ones removed from the description.
     */
    final String imageRegex = "(http|https)?:/(?:/[^/]+)+\\.(?:jpeg|jpg|gif|png)";

    @Override
    public ParseResult parseResults(String response, TorrentSite site) throws IOException {
        Logger.debug(tag, "parseResults()");

        String delimiter;
        int start, end;

        TorrentList results = new TorrentList();
        ParseResult parseResult = new ParseResult(results, false);

        String anchor = "<a href=\"/?c=";
        String titleAttribute = "\" title=\"";
        // Without a single category link the page holds no rows, and the result stays empty with
        // hasMore false.
        int searchPosition = response.indexOf(anchor);
        if (searchPosition == -1) {
            return parseResult;
        }

        BufferedReader reader = new BufferedReader(new StringReader(response));
        // Starts reading at the first category link, so nothing before the first row can match any
        // of the patterns below.
        reader.skip(searchPosition);
        String line;

        // Stays null until the first category line; the other branches only run after that line
        // has set nameID, so they always have a torrent.
        Torrent torrent = null;
        Category category;

        // Line based state machine: each flag marks the next field expected for the current torrent
        boolean cat = true, nameID = false, size = false, date = false, seeds = false, leeches = false, rowDone = false;
        boolean hasMore;

        while (true) {
            line = reader.readLine();
            if (line == null) {
                hasMore = false;
                break;
            }

            // A new category link also clears rowDone, so a next-page link only counts after a row
            // is complete.
            if(cat){
                delimiter = anchor;
                start = line.indexOf(delimiter);
                if (start != -1) {
                    end = line.indexOf(titleAttribute, start);

                    // The code is the text between the anchor and the title attribute, e.g.
                    // "/?c=4_2" gives "4_2", which parseCategory maps to MOVIE.
                    category = parseCategory(line.substring(start + delimiter.length(), end));

                    torrent = new Torrent(site);
                    torrent.setCategory(category);
                    // The torrent is added at once; the branches below set fields on this same
                    // object as their lines arrive.
                    results.add(torrent);

                    cat = false;
                    nameID = true;
                    rowDone = false;
                    continue;
                }
            }
            if(nameID){
                delimiter = "<a href=\"/view/";
                start = line.indexOf(delimiter);
                if(start != -1) {
                    // A /view/ line that contains #comments is skipped while nameID stays set, so
                    // the next /view/ line supplies the id and name.
                    if(line.contains("#comments")){
                        continue;
                    }
                    end = line.indexOf(titleAttribute, start);
                    // For a line holding "/view/123" followed by title="Foo"> the id is "123" and
                    // the name is "Foo".
                    torrent.setTorrentId(line.substring(start + delimiter.length(), end));

                    start = end + titleAttribute.length();
                    end = line.indexOf("\">", start);
                    torrent.setName(line.substring(start, end));

                    nameID = false;
                    size = true;
                    continue;
                }
            }
            if(size){
                // The first text-center cell after the name line is taken as the size.
                delimiter = "<td class=\"text-center\">";
                start = line.indexOf(delimiter);
                if(start != -1){
                    end = line.indexOf("</td>", start);
                    torrent.setSize(line.substring(start + delimiter.length(), end));

                    size = false;
                    date = true;
                    continue;
                }
            }
            if(date){
                // The date line is recognised by its data-timestamp attribute, and its text is cut
                // from the first "\">" on the line up to "</td>".
                delimiter = "\" data-timestamp=\"";
                if (line.contains(delimiter)) {
                    delimiter = "\">";
                    start = line.indexOf(delimiter);
                    end = line.indexOf("</td>", start);

                    torrent.setDate(line.substring(start + delimiter.length(), end));

                    date = false;
                    seeds = true;
                    continue;
                }
            }
            if(seeds){
                delimiter = "style=\"color: green;\">";
                start = line.indexOf(delimiter);
                if (start != -1) {
                    end = line.indexOf("</td>", start);

                    torrent.setSeeders(line.substring(start + delimiter.length(), end));

                    seeds = false;
                    leeches= true;
                    continue;
                }
            }
            if(leeches){
                delimiter = "style=\"color: red;\">";
                start = line.indexOf(delimiter);
                if (start != -1) {
                    end = line.indexOf("</td>", start);
                    torrent.setLeechers(line.substring(start + delimiter.length(), end));

                    // Going back to the category state lets the next row start, and rowDone lets
                    // the check below end the scan.
                    cat = true;
                    leeches= false;
                    rowDone = true;
                    continue;
                }
            }
            // Reached only on lines that do not start a new row, so a "next" item between rows
            // stops the loop before any further row is read.
            if(rowDone && line.contains("<li class=\"next\">")){
                hasMore = true;
                break;
            }
        }

        reader.close();
        parseResult.setHasMore(hasMore);
        return parseResult;
    }

    @Override
    public Torrent parseDetails(String response, Torrent torrent) {
        // The uploader name is the text between "/user/" and the data-toggle attribute.
        String delimiter = "\" href=\"/user/";
        int start = response.indexOf(delimiter);
        int end = 0;
        // An anonymous upload has no uploader link; the magnet is then searched from the start.
        if (start != -1) {
            end = response.indexOf("\" data-toggle=", start);
            torrent.setUploader(response.substring(start + delimiter.length(), end));
        }

        // Starts after the uploader link when there is one. The magnet runs up to the closing
        // quote before class=.
        start = response.indexOf("magnet:?xt=", end);
        end = response.indexOf("\" class=\"", start);
        torrent.setMagnet(response.substring(start, end));

        // A torrent with id "123" gets the site's base URL followed by "download/123.torrent".
        torrent.setInfo(torrent.getSite().getBaseUrl() + "download/" + torrent.getTorrentId() + ".torrent");

        delimiter = " id=\"torrent-description\">";
        start = response.indexOf(delimiter, end);
        end = response.indexOf("</div>", start);
        String description = response.substring(start + delimiter.length(), end);

        // Image URLs must be read before cleanDescription removes them from the text.
        torrent.setFiles(extractImageUrls(description));
        torrent.setDescription(cleanDescription(description));

        return torrent;
    }

    /**
     * Removes every image URL that imageRegex matches and turns each &#10; line-feed entity into a
     * <p/> break.
     */
    private String cleanDescription(String description) {
        String noImg = description.replaceAll(imageRegex, "");
        String cleaned = noImg.replaceAll("&#10;", "<p/>");
        return cleaned;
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

    /**
     * Maps the category code from a row link to a Category. Any unlisted code, e.g. "7_1", becomes
     * OTHER.
     */
    private Category parseCategory(String category) {
        Category cat;
        switch (category) {
            case "1_0":
            case "1_1":
            case "1_2":
            case "1_3":
            case "1_4":
                cat = Category.TV;
                break;
            case "2_0":
            case "2_1":
            case "2_2":
                cat = Category.MUSIC;
                break;
            case "3_0":
            case "3_1":
            case "3_2":
            case "3_3":
                cat = Category.BOOK;
                break;
            case "4_0":
            case "4_1":
            case "4_2":
            case "4_3":
            case "4_4":
                cat = Category.MOVIE;
                break;
            case "5_0":
            case "5_1":
            case "5_2":
                cat = Category.PICTURE;
                break;
            case "6_0":
            case "6_1":
            case "6_2":
                cat = Category.SOFTWARE;
                break;
            default:
                cat = Category.OTHER;
                break;
        }
        return cat;
    }
}
