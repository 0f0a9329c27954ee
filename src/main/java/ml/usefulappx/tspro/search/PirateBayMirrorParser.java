/*
 * Turns a mirror's search-result HTML into a TorrentList plus a has-more flag, and fills a
 * Torrent's magnet link and description from its detail page. parseResults reads the page line by
 * line through a fixed sequence of states (category, title, upload details, seeders, leechers), so
 * each row's markers must appear in that order. parseCategory maps the category id found there to
 * a TorrentSite.Category. Both parse methods find their values by plain substring search on
 * literal markup.
 */
package ml.usefulappx.tspro.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import ml.usefulappx.tspro.utils.EmailUtils;
import ml.usefulappx.tspro.utils.Logger;

public class PirateBayMirrorParser implements SiteParser{

    final String tag = PirateBayMirrorParser.class.getSimpleName ();

    @Override
    public ParseResult parseResults (String body, TorrentSite site)throws IOException {
        Logger.debug(tag, "parseResults()");
        TorrentList torrents = new TorrentList();
        // The result starts with has-more false and is returned unchanged when no category link
        // exists, so a page without results yields an empty list.
        ParseResult pr = new ParseResult(torrents, false);

        int idx = body.indexOf("(<a href=\"/browse/");
        if (idx == -1)
            return pr;
        // Keeps the text from the first category link up to the end-of-content marker, or to the
        // end without one. The next-page image is only seen if it appears before that marker.
        int contentEnd = body.indexOf ("<!-- //div:content -->", idx);
        body = body.substring (idx, contentEnd == -1 ? body.length () : contentEnd);

        BufferedReader reader = new BufferedReader(new StringReader(body));

        String line;
        int start, end;
        boolean waitCategory = true;
        boolean waitTitle = false;
        boolean waitDate = false;
        boolean waitSeed = false;
        boolean waitLeech = false;
        boolean hasMore = false;
        boolean waitNext = false;
        Torrent currentTorrent = null;
        // Each matched marker advances to the next state and jumps to the following line with
        // continue, so a line never yields two fields.
        while((line = reader.readLine()) != null) {
            if (waitCategory) {
                idx = line.indexOf("(<a href=\"/browse/");
                if (idx != -1) {
                    // The torrent joins the list as soon as its category is read, before its other
                    // fields, so a row whose later markers never match stays in the list with
                    // those fields unset.
                    currentTorrent = new Torrent(site);
                    torrents.add(currentTorrent);
                    int categoryStart = "(<a href=\"/browse/".length() + idx;
                    // The id ends at the first quote followed by a space: (<a href="/browse/208"
                    // title=... gives "208", which parseCategory maps to TV.
                    idx = line.indexOf ("\" ", categoryStart);
                    String categoryId = line.substring(categoryStart, idx);
                    currentTorrent.setCategory(parseCategory(categoryId));
                    waitCategory = false;
                    waitTitle = true;
                    waitNext = false;
                    continue;
                }
            }
            else if (waitTitle){
                // The id is the text after /torrent/ up to the next quote-space, and the name
                // comes from the title attribute after "Details for ", not from the link text.
                if (line.contains ("<div class=\"detName\">")){
                    String text;
                    idx = line.indexOf ("<a href=\"/torrent/");
                    end = line.indexOf ("\" ", idx);
                    text = line.substring(idx + "<a href=\"/torrent/".length(), end);
                    currentTorrent.setTorrentId(text);
                    idx = line.indexOf(" title=\"Details for ", end);
                    end = line.indexOf("\">", idx);
                    text = line.substring(idx + " title=\"Details for ".length(), end);
                    currentTorrent.setName(EmailUtils.fromHtml(text).toString());
                    waitTitle = false;
                    waitDate = true;
                    continue;
                }
            }
            // Expects one line holding the Uploaded, Size and ULed by markers. The date is the
            // text between the first two markers, with &nbsp; turned into spaces and bold tags
            // removed. The size is the text between ", Size " and ", ULed by ", so "1.2&nbsp;GiB"
            // becomes "1.2 GiB".
            if (waitDate){
                start = line.indexOf ("class=\"detDesc\">Uploaded ");
                if (start != -1){
                    end = line.indexOf(", Size ", start);
                    String date = line.substring ("class=\"detDesc\">Uploaded ".length () + start, end);
                    date = date.replaceAll ("&nbsp;", " ").replaceAll ("<b>", "").replaceAll ("</b>", "");
                    currentTorrent.setDate(date.trim ());
                    start = line.indexOf (", ULed by ", end);
                    String size = line.substring (", Size ".length () + end, start).replaceAll("&nbsp;", " ");
                    currentTorrent.setSize (size);
                    // The /user/ search starts at the ULed-by marker, and the name runs to the
                    // next slash-quote-space. Without a user link the uploader is "Anonymous".
                    idx = line.indexOf ("/user/", start);
                    String uploader;
                    if (idx != -1) {
                        end = line.indexOf("/\" ", idx);
                        uploader = line.substring("/user/".length() + idx, end);
                    }
                    else
                        uploader = "Anonymous";
                    currentTorrent.setUploader(uploader);
                    waitSeed = true;
                    waitDate = false;
                    continue;
                }
            }
            // seed
            if (waitSeed){
                // Seeders and leechers are the first and second right-aligned cells after the
                // upload line, kept as raw text. The continue after seeders means the two cells
                // must sit on separate lines.
                idx = line.indexOf ("<td align=\"right\">");
                if (idx != -1){
                    end = line.indexOf ("</td>", idx);
                    String seeds = line.substring ( "<td align=\"right\">".length () + idx, end);
                    currentTorrent.setSeeders (seeds);
                    waitSeed = false;
                    waitLeech = true;
                    continue;
                }
            }
            // leech
            if (waitLeech){
                idx = line.indexOf ("<td align=\"right\">");
                if (idx != -1){
                    end = line.indexOf ("</td>", idx);
                    String leech = line.substring ( "<td align=\"right\">".length () + idx, end);
                    currentTorrent.setLeechers (leech);
                    waitLeech = false;
                    // With both flags set, the next lines either start a new row or show the
                    // next-page image.
                    waitNext = true;
                    waitCategory = true;
                    continue;
                }
            }
            if (waitNext){
                // hasMore becomes true only when the image follows a row's leecher cell and comes
                // before the next category link.
                if (line.contains("/static/img/next.gif")){
                    hasMore = true;
                    break;
                }
            }
        }
        reader.close();
        pr.setHasMore(hasMore);
        return pr;
    }

    @Override
    public Torrent parseDetails (String body, Torrent tor) {
        // Without a magnet link the torrent is returned untouched and no description is read. The
        // link runs up to the next quote-angle-bracket.
        int idx = body.indexOf("magnet:?xt=");
        if (idx == -1)
            return tor;
        String magnet = body.substring(idx, body.indexOf("\">", idx));
        tor.setMagnet(magnet);
        // Only the first pre block is used. Its newlines become <br>, so the line breaks survive
        // when the text is shown as HTML.
        idx = body.indexOf("<pre>");
        if (idx != -1){
            int end = body.indexOf("</pre>", idx);
            String description = body.substring ("<pre>".length () + idx, end );
            tor.setDescription(description.replace ("\n", "<br>"));
        }
        return tor;
    }


    private TorrentSite.Category parseCategory(String idCategory) {
        TorrentSite.Category category;
        // Ids group by their leading digit, except that 205 and 208 become TV while the other
        // listed 2xx ids become MOVIE. Any id not listed becomes OTHER.
        switch (idCategory){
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
                category = TorrentSite.Category.MOVIE;
                break;
            case "205":
            case "208":
                category = TorrentSite.Category.TV;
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

            case "605":
            case "699":
                default:
                    category = TorrentSite.Category.OTHER;
                    break;
            }
        return category;
    }

}
