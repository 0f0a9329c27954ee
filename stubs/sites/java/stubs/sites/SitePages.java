/*
 * Serves the imitated torrent-site pages. route picks a handler by host. Each handler either turns
 * a search path or query into a SiteServer.page call and renders its rows as HTML, or looks up an
 * entry by id or hash through SiteServer.byId and returns a detail page or a .torrent reply. A
 * null from any handler passes out unchanged as the null reply. The helpers at the end turn sizes,
 * dates, ages and category codes into text and wrap each body in a full HTML document.
 */
package stubs.sites;

import static stubs.sites.SiteServer.byId;
import static stubs.sites.SiteServer.decode;
import static stubs.sites.SiteServer.encode;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.sites.SiteServer.Entry;
import stubs.sites.SiteServer.Page;
import stubs.sites.SiteServer.Reply;

/**
 * Each site's search, detail, .torrent and image URLs, answered in the markup its parser in
 * ml.usefulappx.tspro.search reads. A null reply means 404.
 */
final class SitePages {

    private SitePages() {
    }

    static Reply route(String host, String path, Map<String, String> q) {
        // Image paths are tested before the host switch because eztv() returns null for anything
        // but /search/ and /ep/ paths, so an eztv.ag /ezimg/ picture would otherwise never be
        // answered.
        if (host.equals("ezimg.ch") && path.matches("/i/[\\w-]+\\.jpg")
                || host.equals("eztv.ag") && path.matches("/ezimg/i/[\\w-]+\\.jpg")) {
            return SiteServer.jpeg(path);
        }
        switch (host) {
            case "1337x.to":
                return leet(path);
            case "eztv.ag":
                return eztv(path);
            case "thepiratebay.org":
            case "piratebaymirror.eu":
                return pirateBay(path, q, host.equals("piratebaymirror.eu"));
            case "nyaa.si":
                return nyaa(path, q);
            case "www.demonoid.pw":
                return demonoid(path, q);
            case "www.torlock.com":
                return torlock(path, q);
            case "bt-scene.cc":
                return btScene(path, q);
            case "idope.se":
                return idope(path, q);
            case "itorrents.org":
                Matcher m = match("/torrent/([0-9A-Fa-f]{40})\\.torrent", path);
                return m == null ? null : SiteServer.torrent(byId(m.group(1)));
            default:
                return null;
        }
    }

    // ---- 1337x.to: Parser1337x, line based ----

    private static Reply leet(String path) {
        Matcher m = match("/sort-search/([^/]+)/([a-z]+)/(asc|desc)/(\\d+)/", path);
        if (m != null) {
            // Page numbers in these URLs start at 1 and SiteServer.page counts from 0, so
            // /sort-search/foo/seeders/desc/2/ asks for page 1. A sort name of time maps to date,
            // and an unknown name maps to seeders.
            int number = Integer.parseInt(m.group(4));
            Page p = SiteServer.page(decode(m.group(1)),
                    pick(m.group(2), "seeders:seeders,leechers:leechers,time:date,size:size", "seeders"),
                    m.group(3).equals("asc"), number - 1);
            if (p.rows.isEmpty()) {
                return doc("1337x", "<div class=\"box-info-detail inner-table\">\n"
                        + "<p>No results were returned. Please refine your search.</p>\n</div>\n");
            }
            StringBuilder b = new StringBuilder("<div class=\"table-list-wrap\">\n<table class=\"table-list\">\n"
                    + "<thead>\n<tr><th class=\"coll-1 name\">name</th><th class=\"coll-2\">se</th><th class=\"coll-3\">le</th>"
                    + "<th class=\"coll-date\">time</th><th class=\"coll-4\">size</th><th class=\"coll-5\">uploader</th></tr>\n"
                    + "</thead>\n<tbody>\n");
            for (Entry e : p.rows) {
                b.append(String.format("<tr>\n<td class=\"coll-1 name\"><a href=\"/sub/%s/0/\" class=\"icon\"><i class=\"flaticon-%s\"></i></a>"
                        + "<a href=\"/torrent/%d/%s/\">%s</a></td>\n"
                        + "<td class=\"coll-2 seeds\">%d</td>\n<td class=\"coll-3 leeches\">%d</td>\n<td class=\"coll-date\">%s</td>\n"
                        + "<td class=\"coll-4 size mob-uploader\">%s<span class=\"seeds\">%d</span></td>\n"
                        + "<td class=\"coll-5 uploader\"><a href=\"/user/%s/\">%s</a></td>\n</tr>\n",
                        code(e, "movie:1,tv:5,music:22,game:10,book:36,software:18,anime:28,picture:37,other:33"), e.cat,
                        e.id, e.slug(), e.name, e.seeders, e.leechers, date(e, "MMM. d ''yy"),
                        size(e.size, 1, false), e.seeders, e.uploader, e.uploader));
            }
            String at = "/sort-search/" + m.group(1) + "/" + m.group(2) + "/" + m.group(3) + "/";
            b.append("</tbody>\n</table>\n</div>\n<div class=\"pagination\">\n<ul>\n<li class=\"active\"><a href=\"")
                    .append(at).append(number).append("/\">").append(number).append("</a></li>\n");
            if (p.more) {
                b.append("<li><a href=\"").append(at).append(number + 1).append("/\">").append(number + 1).append("</a></li>\n")
                        .append("<li class=\"last\"><a href=\"").append(at).append(p.pages).append("/\">Last</a></li>\n");
            }
            return doc("1337x", b.append("</ul>\n</div>\n").toString());
        }
        Entry e = entry("/torrent/(\\d+)/[^/]+/", path);
        if (e == null) {
            return null;
        }
        StringBuilder d = new StringBuilder();
        for (String line : e.description) {
            d.append("<p>").append(line).append("</p>\n");
        }
        for (String img : e.images) {
            d.append("<p><img class=\"descrimg\" data-original=\"").append(img).append("\" alt=\"\" /></p>\n");
        }
        return doc(e.name, String.format("<div class=\"box-info torrent-detail-page\">\n<div class=\"box-info-heading\"><h1>%s</h1></div>\n"
                + "<ul class=\"download-links-dontblock\">\n"
                + "<li><a class=\"torrentdown1\" href=\"%s\" onclick=\"return true;\">Magnet Download</a></li>\n"
                + "<li><a class=\"torrentdown2\" href=\"http://itorrents.org/torrent/%s.torrent\">ITORRENTS MIRROR</a></li>\n</ul>\n"
                + "<ul class=\"list\">\n<li><strong>Uploaded By</strong> <span><a href=\"/user/%s/\">%s</a></span></li>\n"
                + "<li><strong>Seeders</strong> <span class=\"seeds\">%d</span></li>\n"
                + "<li><strong>Leechers</strong> <span class=\"leeches\">%d</span></li>\n</ul>\n"
                + "<div class=\"torrent-detail-page\" id=\"description\">\n%s</div>\n</div>\n",
                e.name, e.magnet(), e.hash.toUpperCase(Locale.ROOT), e.uploader, e.uploader, e.seeders, e.leechers, d));
    }

    // ---- eztv.ag: EztvParser, line based; one unsorted page ----

    private static Reply eztv(String path) {
        Matcher m = match("/search/(.*)", path);
        if (m != null) {
            List<Entry> rows = SiteServer.matching(decode(m.group(1)), null, false);
            StringBuilder b = new StringBuilder("<table width=\"100%\" class=\"forum_header_border\">\n"
                    + "<tr><td class=\"section_post_header\" colspan=\"5\"><b>Search results</b></td></tr>\n");
            if (rows.isEmpty()) {
                b.append("<tr><td class=\"forum_thread_post\" colspan=\"5\">No results found.</td></tr>\n");
            }
            for (Entry e : rows) {
                b.append(String.format("<tr name=\"hover\" class=\"forum_header_border\">\n"
                        + "<td class=\"forum_thread_post\"><a href=\"/ep/%d/%s/\" title=\"%s\" alt=\"%s\" class=\"epinfo\">%s</a></td>\n"
                        + "<td align=\"center\" class=\"forum_thread_post\"><a href=\"%s\" class=\"magnet\" title=\"%s Magnet Link\"></a>\n"
                        + "<a href=\"https://itorrents.org/torrent/%s.torrent\" rel=\"nofollow\" class=\"download_1\" title=\"%s Torrent: Download Mirror #1\"></a></td>\n"
                        + "<td align=\"center\" class=\"forum_thread_post\">%s</td>\n"
                        + "<td align=\"center\" class=\"forum_thread_post\">%s</td>\n"
                        + "<td align=\"center\" class=\"forum_thread_post\"><font color=\"green\">%d</font></td>\n</tr>\n",
                        e.id, e.slug(), e.name, e.name, e.name, e.magnet(), e.name, e.hash.toUpperCase(Locale.ROOT), e.name,
                        size(e.size, 2, false), age(e, true), e.seeders));
            }
            return doc("EZTV", b.append("</table>\n").toString());
        }
        Entry e = entry("/ep/(\\d+)/[^/]+/", path);
        if (e == null) {
            return null;
        }
        // The second image is moved from the ezimg.ch host to this host's /ezimg/ path, which
        // route answers with a generated jpeg. With fewer than two images the screenshot src is
        // left empty.
        String screenshot = e.images.size() > 1 ? e.images.get(1).replaceFirst("^https://ezimg\\.ch/", "/ezimg/") : "";
        return doc(e.name, String.format("<table class=\"forum_header_border_normal\">\n"
                + "<tr><td class=\"section_post_header\" colspan=\"2\"><h1><span>%s</span></h1></td></tr>\n<tr>\n"
                + "<td class=\"episode_left_column\"><img src=\"%s\" alt=\"poster\" class=\"show_poster\" /></td>\n"
                + "<td class=\"episode_middle_column\">\n<a href=\"%s\" title=\"Magnet Link\" class=\"magnet\"></a>\n"
                + "<a href=\"https://itorrents.org/torrent/%s.torrent\" title=\"Download Torrent\" class=\"download_1\"></a><br/>\n"
                + "Filesize: %s<br/>\nReleased: %s<br/>\nSeeds: <span class=\"stat_green\">%d</span><br/>\n"
                + "Peers: <span class=\"stat_red\">%d</span><br/>\n</td>\n</tr>\n</table>\n"
                + "<table class=\"forum_header_noborder\">\n<tr>\n<td style=\"padding: 5px;\">\n%s<br/>\n</td>\n</tr>\n"
                + "<tr><td align=\"center\"><img src=\"%s\" alt=\"screenshot\" class=\"screenshot\" /></td></tr>\n</table>\n"
                + "<div class=\"episode_breakdown\">\n<b>Episode Breakdown</b><br/>\nShow: %s<br/>\nSize: %s<br/>\n</div>\n",
                e.name, e.images.get(0), e.magnet(), e.hash.toUpperCase(Locale.ROOT), size(e.size, 2, false),
                date(e, "d MMM yyyy"), e.seeders, e.leechers, String.join("<br/>\n", e.description), screenshot,
                e.name, size(e.size, 2, false)));
    }

    // ---- thepiratebay.org (TorrentListParser) and piratebaymirror.eu (PirateBayMirrorParser): same markup ----

    private static Reply pirateBay(String path, Map<String, String> q, boolean mirror) {
        String query = null;
        String next = null;
        String code = null;
        int index = 0;
        Matcher m = match("/search/([^/]+)/(\\d+)/(\\d+)/0", path);
        if (!mirror && m != null) {
            query = decode(m.group(1));
            index = Integer.parseInt(m.group(2));
            code = m.group(3);
            next = "/search/" + m.group(1) + "/" + (index + 1) + "/" + code + "/0";
        } else if (mirror && path.equals("/s/") && q.containsKey("q")) {
            query = q.get("q");
            index = number(q.get("page"), 0);
            code = q.containsKey("orderby") ? q.get("orderby") : "7";
            next = "/s/?q=" + encode(query.trim()) + "&category=0&page=" + (index + 1) + "&orderby=" + code;
        }
        if (query != null) {
            // codes: 3 date, 5 size, 7 seeders, 9 leechers; each plus one sorts ascending
            int c = number(code, 7);
            boolean asc = c % 2 == 0;
            String field = pick(String.valueOf(asc ? c - 1 : c), "3:date,5:size,7:seeders,9:leechers", "seeders");
            Page p = SiteServer.page(query, field, asc, index);
            if (p.rows.isEmpty()) {
                return doc("Search", "<div id=\"main-content\">\n<h2>No hits. Try adding an asterisk in your search phrase.</h2>\n"
                        + "</div>\n<!-- //div:content -->\n");
            }
            StringBuilder b = new StringBuilder("<div id=\"main-content\">\n<table id=\"searchResult\">\n"
                    + "<thead id=\"tableHead\"><tr class=\"header\"><th>Type</th><th>Name</th><th>SE</th><th>LE</th></tr></thead>\n");
            for (Entry e : p.rows) {
                b.append(String.format("<tr>\n<td class=\"vertTh\"><center>(<a href=\"/browse/%s\" title=\"More from this category\">%s</a>)</center></td>\n"
                        + "<td>\n<div class=\"detName\"><a href=\"/torrent/%d/%s\" class=\"detLink\" title=\"Details for %s\">%s</a></div>\n"
                        + "<a href=\"%s\" title=\"Download this torrent using magnet\"><img src=\"/static/img/icon-magnet.gif\" alt=\"Magnet link\" /></a>\n"
                        + "<font class=\"detDesc\">Uploaded %s, Size %s, ULed by <a class=\"detDesc\" href=\"/user/%s/\" title=\"Browse %s\">%s</a></font>\n"
                        + "</td>\n<td align=\"right\">%d</td>\n<td align=\"right\">%d</td>\n</tr>\n",
                        code(e, "movie:201,tv:205,music:101,game:401,book:601,software:301,anime:299,picture:603,other:699"),
                        e.cat, e.id, e.slug(), e.name, e.name, e.magnet(), date(e, "MM-dd'&nbsp;'yyyy"),
                        size(e.size, 2, true).replace(" ", "&nbsp;"), e.uploader, e.uploader, e.uploader, e.seeders, e.leechers));
            }
            b.append("</table>\n");
            if (p.more) {
                b.append("<div align=\"center\"><a href=\"").append(next)
                        .append("\"><img src=\"/static/img/next.gif\" border=\"0\" alt=\"Next\"/></a></div>\n");
            }
            return doc("Search", b.append("</div>\n<!-- //div:content -->\n").toString());
        }
        Entry e = entry("/torrent/(\\d+)(/[^/]*)?", path);
        if (e == null) {
            return null;
        }
        return doc(e.name, String.format("<div id=\"detailsouterframe\">\n<div id=\"title\">%s</div>\n<dl class=\"col1\">\n"
                + "<dt>Size:</dt><dd>%s</dd>\n<dt>Uploaded:</dt><dd>%s</dd>\n"
                + "<dt>By:</dt><dd><a href=\"/user/%s/\" title=\"Browse %s\">%s</a></dd>\n"
                + "<dt>Seeders:</dt><dd>%d</dd>\n<dt>Leechers:</dt><dd>%d</dd>\n<dt>Info Hash:</dt><dd>%s</dd>\n</dl>\n"
                + "<div class=\"download\"><a href=\"%s\">Get this torrent</a></div>\n"
                + "<div class=\"nfo\"><pre>%s\n</pre></div>\n</div>\n",
                e.name, size(e.size, 2, true).replace(" ", "&nbsp;"), date(e, "yyyy-MM-dd HH:mm"), e.uploader, e.uploader,
                e.uploader, e.seeders, e.leechers, e.hash.toUpperCase(Locale.ROOT), e.magnet(), String.join("\n", e.description)));
    }

    // ---- nyaa.si: CategoryParser, line based ----

    private static Reply nyaa(String path, Map<String, String> q) {
        if (path.equals("/") && q.containsKey("q")) {
            int number = number(q.get("p"), 1);
            // A missing or unknown s sorts by date. The next link then writes id, because its
            // table maps only seeders, leechers and size to themselves.
            Page p = SiteServer.page(q.get("q"), pick(q.get("s"), "seeders:seeders,leechers:leechers,id:date,size:size", "date"),
                    "asc".equals(q.get("o")), number - 1);
            if (p.rows.isEmpty()) {
                return doc("Nyaa", "<h3>No results found</h3>\n");
            }
            StringBuilder b = new StringBuilder("<table class=\"table table-bordered table-hover table-striped torrent-list\">\n"
                    + "<thead>\n<tr><th>Category</th><th>Name</th><th>Link</th><th>Size</th><th>Date</th>"
                    + "<th>Seeders</th><th>Leechers</th><th>Completed</th></tr>\n</thead>\n<tbody>\n");
            for (Entry e : p.rows) {
                String c = code(e, "movie:4_1,tv:1_4,anime:1_2,music:2_2,book:3_1,picture:5_1,software:6_1,game:6_2,other:0_0");
                b.append(String.format("<tr class=\"default\">\n<td>\n<a href=\"/?c=%s\" title=\"%s\">\n"
                        + "<img src=\"/static/img/icons/nyaa/%s.png\" alt=\"%s\" class=\"category-icon\">\n</a>\n</td>\n"
                        + "<td colspan=\"2\">\n<a href=\"/view/%d\" title=\"%s\">%s</a>\n</td>\n"
                        + "<td class=\"text-center\" style=\"white-space: nowrap;\">\n"
                        + "<a href=\"/download/%d.torrent\"><i class=\"fa fa-fw fa-download\"></i></a>\n"
                        + "<a href=\"%s\"><i class=\"fa fa-fw fa-magnet\"></i></a>\n</td>\n"
                        + "<td class=\"text-center\">%s</td>\n<td class=\"text-center\" data-timestamp=\"%d\">%s</td>\n"
                        + "<td class=\"text-center\" style=\"color: green;\">%d</td>\n<td class=\"text-center\" style=\"color: red;\">%d</td>\n"
                        + "<td class=\"text-center\">%d</td>\n</tr>\n",
                        c, e.cat, c, e.cat, e.id, e.name, e.name, e.id, e.magnet(), size(e.size, 1, true),
                        e.date.toEpochSecond(ZoneOffset.UTC), date(e, "yyyy-MM-dd HH:mm"), e.seeders, e.leechers, e.seeders * 3));
            }
            b.append("</tbody>\n</table>\n<div class=\"center\">\n<ul class=\"pagination\">\n");
            if (p.more) {
                b.append(String.format("<li class=\"next\"><a rel=\"next\" href=\"/?f=0&amp;c=0_0&amp;q=%s&amp;s=%s&amp;o=%s&amp;p=%d\">&raquo;</a></li>\n",
                        encode(q.get("q")), pick(q.get("s"), "seeders:seeders,leechers:leechers,size:size", "id"),
                        "asc".equals(q.get("o")) ? "asc" : "desc", number + 1));
            } else {
                b.append("<li class=\"next disabled\"><a rel=\"next\" href=\"#\">&raquo;</a></li>\n");
            }
            return doc("Nyaa", b.append("</ul>\n</div>\n").toString());
        }
        Matcher m = match("/download/(\\d+)\\.torrent", path);
        if (m != null) {
            return SiteServer.torrent(byId(m.group(1)));
        }
        Entry e = entry("/view/(\\d+)", path);
        if (e == null) {
            return null;
        }
        String d = description(e, "&#10;", "&#10;", "&#10;", "");
        return doc(e.name, String.format("<div class=\"panel panel-default\">\n"
                + "<div class=\"panel-heading\"><h3 class=\"panel-title\">%s</h3></div>\n<div class=\"panel-body\">\n"
                + "<div class=\"row\"><div class=\"col-md-1\">Submitter:</div><div class=\"col-md-5\">%s</div></div>\n"
                + "<div class=\"row\"><div class=\"col-md-1\">Info hash:</div><div class=\"col-md-5\"><kbd>%s</kbd></div></div>\n</div>\n"
                + "<div class=\"panel-footer clearfix\">\n<a href=\"/download/%d.torrent\"><i class=\"fa fa-download fa-fw\"></i>Download Torrent</a> or "
                + "<a href=\"%s\" class=\"card-footer-item\"><i class=\"fa fa-magnet fa-fw\"></i>Magnet</a>\n</div>\n</div>\n"
                + "<div class=\"panel panel-default\">\n<div markdown-text class=\"panel-body\" id=\"torrent-description\">%s</div>\n</div>\n",
                e.name, userLink(e, "<a class=\"text-default\" href=\"/user/%1$s\" data-toggle=\"tooltip\" title=\"User\">%1$s</a>"),
                e.hash, e.id, e.magnet(), d));
    }

    // ---- www.demonoid.pw: DemonoidParser, line based; a date header before each day's rows ----

    private static Reply demonoid(String path, Map<String, String> q) {
        if (path.equals("/files/") && q.containsKey("query")) {
            // sort letters s seeders, l leechers, b size, upper case descending; none is newest first
            String s = q.containsKey("sort") ? q.get("sort") : "";
            int number = number(q.get("page"), 1);
            Page p = SiteServer.page(q.get("query"), s.isEmpty() ? "date" : pick(s.toLowerCase(Locale.ROOT), "s:seeders,l:leechers,b:size", "seeders"),
                    !s.isEmpty() && s.equals(s.toLowerCase(Locale.ROOT)), number - 1);
            if (p.rows.isEmpty()) {
                return doc("Demonoid", "<p><b>No torrents found</b></p>\n");
            }
            StringBuilder b = new StringBuilder("<table class=\"font_12px\" width=\"100%\">\n");
            String day = "";
            for (Entry e : p.rows) {
                String c = code(e, "movie:1,tv:3,music:2,book:11,picture:8,software:5,game:4,anime:9,other:6");
                String added = date(e, "EEEE, MMM d, yyyy");
                // A header is written only when the formatted day differs from the previous row's.
                // Rows of one day therefore share a header only while they are adjacent, so seeder
                // or size order can repeat a day.
                if (!day.equals(added)) {
                    day = added;
                    b.append(String.format("<tr>\n<td colspan=\"10\" class=\"added_today\">Added on %s</td>\n</tr>\n", day));
                }
                b.append(String.format("<tr>\n"
                        + "<td rowspan=\"2\" class=\"tone_1_pad\" align=\"center\"><a href=\"/files/?uid=0&category=%s&subcategory=All&query=\">"
                        + "<img src=\"/images/cats/%s.gif\" alt=\"%s\" border=\"0\" width=\"32\" height=\"32\" /></a></td>\n"
                        + "<td colspan=\"9\" class=\"tone_1_pad\"><a href=\"/genlb.php?genid=%d\">%s</a></td>\n</tr>\n<tr>\n"
                        + "<td class=\"tone_1_pad\"><a href=\"/users/%s\" class=\"user\">%s</a></td>\n"
                        + "<td class=\"tone_1_pad\" align=\"right\">%s</td>\n"
                        + "<td class=\"tone_3\" align=\"center\"><font class=\"green\">%d</font></td>\n"
                        + "<td class=\"tone_1\" align=\"center\"><font class=\"red\">%d</font></td>\n</tr>\n",
                        c, e.cat, e.cat, e.id, e.name, e.uploader, e.uploader,
                        size(e.size, 2, false), e.seeders, e.leechers));
            }
            b.append("</table>\n");
            if (p.more) {
                b.append(String.format("<p align=\"center\"><a href=\"/files/?category=0&query=%s&sort=%s&page=%d\">Next &gt;&gt;</a></p>\n",
                        encode(q.get("query")), s, number + 1));
            }
            return doc("Demonoid", b.toString());
        }
        Matcher m = match("/files/download/(\\d+)/", path);
        if (m != null) {
            return SiteServer.torrent(byId(m.group(1)));
        }
        Entry e = path.equals("/genlb.php") ? byId(q.get("genid")) : null;
        if (e == null) {
            return null;
        }
        String d = description(e, "<br />\n", "<br />\n", "<img src=\"", "\" alt=\"\" /><br />\n");
        return doc(e.name, String.format("<table class=\"ctable_content\">\n<tr><td class=\"ctable_header\">%s</td></tr>\n"
                + "<tr><td colspan=\"2\" class=\"tone_3_bl\">%s</td></tr>\n</table>\n"
                + "<p>Uploaded by <a href=\"/users/%s\" class=\"user\">%s</a>, %s, %s</p>\n"
                + "<p><a href=\"/tzr.php\">What is a torrent?</a> | <a href=\"https://www.demonoid.pw/files/download/%d/\">Download torrent</a>"
                + " | <a href=\"%s\">Magnet link</a></p>\n",
                e.name, d, e.uploader, e.uploader, size(e.size, 2, false), date(e, "MMM d, yyyy"), e.id, e.magnet()));
    }

    // ---- www.torlock.com: TableParser, whole document; sorted descending only ----

    private static Reply torlock(String path, Map<String, String> q) {
        Matcher m = match("/all/torrents/([^/]+)\\.html", path);
        if (m != null) {
            int number = number(q.get("page"), 1);
            String sort = q.containsKey("sort") ? q.get("sort") : "seeds";
            Page p = SiteServer.page(decode(m.group(1)), pick(sort, "seeds:seeders,peers:leechers,added:date,size:size", "seeders"),
                    false, number - 1);
            if (p.rows.isEmpty()) {
                return doc("Torlock", "<h2>No torrents found</h2>\n");
            }
            StringBuilder b = new StringBuilder("<table class=\"table table-striped table-bordered table-hover table-condensed\">\n"
                    + "<thead><tr><th>NAME</th><th class=th2>ADDED</th><th class=th3>SIZE</th><th class=th4>SEEDS</th>"
                    + "<th class=th4>PEERS</th><th class=th5>HEALTH</th></tr></thead>\n");
            for (Entry e : p.rows) {
                b.append(String.format("<tr><td><div style=float:left><span class=\"%s\"></span></div><div style=float:left>"
                        + "<a href=/torrent/%d/%s.html><b>%s</b></a></div></td><td class=td>%s</td><td class=ts>%s</td>"
                        + "<td class=tul>%d</td><td class=tdl>%d</td><td class=th></td></tr>\n",
                        code(e, "movie:tv1,tv:tv3,music:tv2,game:tv4,software:tv5,book:tv8,picture:tv9,anime:tv6,other:tv11"),
                        e.id, e.slug(), e.name, date(e, "M/d/yyyy"), size(e.size, 1, false), e.seeders, e.leechers));
            }
            b.append("</table>\n");
            if (p.more) {
                b.append(String.format("<ul class=\"pagination\"><li><a href=\"/all/torrents/%s.html?sort=%s&page=%d\" aria-label=\"Next\">"
                        + "<span aria-hidden=\"true\">&raquo;</span></a></li></ul>\n", m.group(1), sort, number + 1));
            }
            return doc("Torlock", b.toString());
        }
        m = match("/tor/(\\d+)\\.torrent", path);
        if (m != null) {
            return SiteServer.torrent(byId(m.group(1)));
        }
        Entry e = entry("/torrent/(\\d+)/[^/]+\\.html", path);
        if (e == null) {
            return null;
        }
        String d = description(e, "<br>", "<br>", "<img src=\"", "\"><br>");
        return doc(e.name, String.format("<div class=\"panel\">\n<h1>%s</h1>\n<p><a href=\"%s\">Magnet link</a></p>\n"
                + "<p><a href=\"/tor/%d.torrent\">Torrent download</a></p>\n<p>Uploader: %s, seeds %d, peers %d</p>\n"
                + "<div class=description><blockquote>%s</blockquote></div>\n</div>\n",
                e.name, e.magnet(), e.id, e.uploader, e.seeders, e.leechers, d));
    }

    // ---- bt-scene.cc: BtSceneParser, line based; sorted descending only ----

    private static Reply btScene(String path, Map<String, String> q) {
        if (path.equals("/results_.php") && q.containsKey("q")) {
            int number = number(q.get("page"), 1);
            String order = q.containsKey("order") ? q.get("order") : "5";
            Page p = SiteServer.page(q.get("q"), pick(order, "5:seeders,6:leechers,1:date,4:size", "seeders"), false, number - 1);
            if (p.rows.isEmpty()) {
                return doc("BT-Scene", "<p class=\"noresults\">Nothing found.</p>\n");
            }
            StringBuilder b = new StringBuilder("<table class=\"tor\">\n<tr><th>Name</th><th>Size</th><th>Seeds</th><th>Peers</th><th>Age</th></tr>\n");
            for (Entry e : p.rows) {
                b.append(String.format("<tr>\n<td class=\"tname\"><div class=\"subinfo\"><a href=\"/t/%d/%s.html\">%s</a></div>\n"
                        + "<div class=\"cat\"><a href=\"/cat/id/%s/\" title=\"%s\">%s</a> by %s</div></td>\n"
                        + "<td class=\"tsize\">%s</td>\n<td class=\"tseeds\">%d</td>\n<td class=\"tpeers\">%d</td>\n"
                        + "<td class=\"ttime\">%s</td>\n</tr>\n",
                        e.id, e.slug(), e.name, code(e, "movie:1,tv:2,music:3,game:4,software:5,anime:6,book:9,picture:7,other:7"),
                        e.cat, e.cat, userLink(e, "<a href=\"/user/%1$s/torrents/\">%1$s</a>"), size(e.size, 1, false), e.seeders,
                        e.leechers, date(e, "yyyy-MM-dd")));
            }
            String right = p.more
                    ? String.format("<a href=\"/results_.php?q=%s&order=%s&page=%d\" id=\"pgright\">&gt;</a>", encode(q.get("q")), order, number + 1)
                    : "<a href=\"#\" onclick=\"return false\" id=\"pgright\">&gt;</a>";
            return doc("BT-Scene", b.append("</table>\n<div class=\"pagination\">\n<span class=\"current\">").append(number)
                    .append("</span>\n").append(right).append("\n<!-- END PAGINATION -->\n</div>\n").toString());
        }
        if (path.equals("/torrentdownload.php")) {
            return SiteServer.torrent(byId(q.get("id")));
        }
        Entry e = entry("/t/(\\d+)/[^/]+\\.html", path);
        if (e == null) {
            return null;
        }
        String d = description(e, "<br />\n", "<br /><br />\n", "<img src=\"", "\" alt=\"\" /><br />\n");
        return doc(e.name, String.format("<h1>%s</h1>\n<p>Uploaded by <a href=\"/user/%s/torrents/\">%s</a></p>\n"
                + "<div class=\"dltorrent\"><a href=\"/torrentdownload.php?id=%d\" class=\"btn\">Download torrent</a></div>\n"
                + "<div class=\"dlmagnet\"><a href=\"%s\">Magnet link</a></div>\n"
                + "<div id=\"tab_1\">\n<h3 class=\"wh3\">Description</h3>\n%s</div>\n"
                + "<div id=\"tab_2\">\n<h3 class=\"wh3\">Files</h3>\n<p>%s (%s)</p>\n</div>\n",
                e.name, e.uploader, e.uploader, e.id, e.magnet(), d, e.name, size(e.size, 1, false)));
    }

    // ---- idope.se: IdopeParser, line based ----

    private static Reply idope(String path, Map<String, String> q) {
        Matcher m = match("/torrent-list/([^/]+)/", path);
        if (m != null) {
            // o: 1 seeders, 2 size, 3 date; negative descending
            int o = number(q.get("o"), -1);
            int number = number(q.get("p"), 1);
            // The default o of -1 gives seeders, descending. For example o = 3 gives date
            // ascending. o = 0 falls back to seeders, and because 0 > 0 is false it sorts
            // descending.
            Page p = SiteServer.page(decode(m.group(1)), pick(String.valueOf(Math.abs(o)), "1:seeders,2:size,3:date", "seeders"),
                    o > 0, number - 1);
            if (p.rows.isEmpty()) {
                return doc("iDope", "<div id=\"div2child\">\n<p>No torrents found.</p>\n</div>\n");
            }
            StringBuilder b = new StringBuilder("<div id=\"div2child\">\n");
            int i = 0;
            for (Entry e : p.rows) {
                b.append(String.format("<div class=\"resultdiv\">\n<div class=\"resultdivtop\">\n"
                        + "<img class=\"resultdivtopimg\" src=\"/static/img/%s.png\">\n"
                        + "<div class=\"resultdivtopname\"><a href=\"/torrent/%s/%s/\" title=\"%s\">%s</a></div>\n</div>\n"
                        + "<div class=\"resultdivbotton\">\n<div class=\"resultdivbottontime\">%s</div>\n"
                        + "<div class=\"resultdivbottonlength\">%s</div>\n<div class=\"resultdivbottonseed\">%d</div>\n"
                        + "<div id=\"hideinfohash%d\" class=\"hideinfohash\">%s</div>\n"
                        + "<div id=\"hidename%d\" class=\"hideinfohash\">%s</div>\n</div>\n</div>\n",
                        code(e, "movie:c1,tv:c3,music:c6,anime:c4,game:c7,software:c8,book:c9,picture:c10,other:c0"),
                        e.slug(), e.hash, e.name, e.name, age(e, false), size(e.size, 2, false), e.seeders, i, e.hash, i, e.name));
                // The hideinfohash and hidename ids restart at 0 on every page, so they number
                // rows within one page only.
                i++;
            }
            b.append("</div>\n");
            if (p.more) {
                b.append(String.format("<div id=\"next\"><a href=\"/torrent-list/%s/?p=%d&o=%d\">Next</a></div>\n", m.group(1), number + 1, o));
            }
            return doc("iDope", b.toString());
        }
        Entry e = entry("/torrent/[^/]+/([0-9a-fA-F]{40})/?", path);
        if (e == null) {
            return null;
        }
        StringBuilder d = new StringBuilder();
        for (String img : e.images) {
            d.append("<img src=\"").append(img).append("\" alt=\"\"><br>\n");
        }
        return doc(e.name, String.format("<div id=\"hidename\">%s</div>\n<div id=\"deteinfohash\">%s</div>\n"
                + "<p><a href=\"%s\">Magnet link</a></p>\n<p>Size %s, seeders %d, leechers %d, added %s</p>\n<p>%s</p>\n%s",
                e.name, e.hash, e.magnet(), size(e.size, 2, false), e.seeders, e.leechers, date(e, "yyyy-MM-dd"),
                String.join("<br>\n", e.description), d));
    }

    // ---- helpers ----

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** The uploader in that link markup, or the plain word for an anonymous upload. */
    private static String userLink(Entry e, String link) {
        return e.uploader.equals("Anonymous") ? "Anonymous" : String.format(link, e.uploader);
    }

    /** The description lines joined by sep and closed by end, then each image between before and after. */
    private static String description(Entry e, String sep, String end, String before, String after) {
        StringBuilder d = new StringBuilder(String.join(sep, e.description)).append(end);
        for (String img : e.images) {
            d.append(before).append(img).append(after);
        }
        return d.toString();
    }

    /** The entry named by group 1 of the path pattern, or null. */
    private static Entry entry(String regex, String path) {
        Matcher m = match(regex, path);
        return m == null ? null : byId(m.group(1));
    }

    private static Reply doc(String title, String body) {
        return Reply.html("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title + "</title>\n</head>\n<body>\n"
                + body + "</body>\n</html>\n");
    }

    /** Looks key up in "key:value,key:value"; dflt when absent. */
    private static String pick(String key, String table, String dflt) {
        for (String kv : table.split(",")) {
            // A null key equals no table key, so a missing query parameter yields dflt.
            if (kv.substring(0, kv.indexOf(':')).equals(key)) {
                return kv.substring(kv.indexOf(':') + 1);
            }
        }
        return dflt;
    }

    /** The site's code for the entry's category; every table has an "other" key. */
    private static String code(Entry e, String table) {
        // A category not in the table takes the value of the other key. For example, an unlisted
        // category in the 1337x table gives 33.
        return pick(e.cat, table, pick("other", table, ""));
    }

    private static int number(String s, int dflt) {
        try {
            // The text is trimmed before parsing. Null, empty or non-numeric text yields dflt.
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String date(Entry e, String pattern) {
        return e.date.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    /** Age at SiteServer.TODAY, e.g. "3 days", "2 weeks", "5 months" ("5 mo" when short), "2 years". */
    private static String age(Entry e, boolean shortMonths) {
        // Whole days are floored at each step. For example, 45 days gives 45 / 7 = 6 weeks, and
        // 100 days gives 100 / 30 = 3 months, shown as "3 mo" when short. 13 days still reads as
        // days.
        long days = Duration.between(e.date, SiteServer.TODAY).toDays();
        long n;
        String unit;
        if (days < 14) {
            n = days;
            unit = "day";
        } else if (days < 60) {
            n = days / 7;
            unit = "week";
        } else if (days < 365) {
            n = days / 30;
            unit = "month";
        } else {
            n = days / 365;
            unit = "year";
        }
        if (unit.equals("month") && shortMonths) {
            return n + " mo";
        }
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    /** Binary multiples labelled KB, MB, GB (or KiB, MiB, GiB). */
    private static String size(long bytes, int decimals, boolean iec) {
        String[] units = iec ? new String[] {"B", "KiB", "MiB", "GiB"} : new String[] {"B", "KB", "MB", "GB"};
        double v = bytes;
        int u = 0;
        // Division stops at GB, so larger sizes keep growing in GB. Worked example: 1536000 bytes
        // becomes 1500 KB and then 1.46 MB with two decimals.
        while (v >= 1024 && u < 3) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.ROOT, "%." + decimals + "f %s", v, units[u]);
    }
}
