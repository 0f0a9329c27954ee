/*
 * Parses the site's search results and detail pages from raw HTML by scanning for fixed markup
 * markers. parseResults reads the page line by line through a chain of boolean flags. Each row
 * moves from title to category, size, seeders, leechers and time before a new title is accepted,
 * and then the pagination block decides whether another page exists. parseDetails cuts the
 * download link, magnet link and description out of a detail page, then splits the description
 * into image URLs and text with the images removed.
 */
package ml.usefulappx.tspro.search;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ml.usefulappx.tspro.utils.Logger;

public class BtSceneParser implements SiteParser
{
	final String tag = BtSceneParser.class.getSimpleName();
	final String imagePattern = "(http|https)?:/(?:/[^/]+)+\\.(?:jpeg|jpg|gif|png)";
	
	@Override
	public ParseResult parseResults(String html, TorrentSite site) throws IOException {
		Logger.debug(tag, "parseResults()");
		
		TorrentList torrents = new TorrentList();
    	ParseResult result = new ParseResult(torrents, false);
		
		// A page without any result row returns the empty list with hasMore false, before any
		// reader is created.
		int i = html.indexOf("<div class=\"subinfo\">");
		if (i == -1){
			return result;
		}
		
		BufferedReader reader = new BufferedReader(new StringReader(html));

		String line;
		
		int index;
		int startIndex;
		int endIndex;
		
		Torrent torrent = null;
		
		boolean hasMore = false;
		
    	// These flags form a state machine: the else-if chain below tests them in order, so the
    	// first true flag decides how the current line is read.
    	boolean title = true;
    	boolean category = false;
    	boolean size = false;
    	boolean seeders = false;
    	boolean leechers = false;
    	boolean time = false;
    	boolean stats = false;
    	boolean pagination = false;
		
		try {
			while (( line = reader.readLine() ) != null) {
				// A title line carries both the id and the name. For a line containing <a
				// href="/abc.html">Name</a>, the id is the text between the slash and ".html"
				// ("abc"), and the name is what follows up to "</a>".
				if (title && line.contains(("<div class=\"subinfo\">"))){
					
					torrent = new Torrent(site);
					
					String titleTag = "<a href=\"/";
					index = line.indexOf(titleTag);
					startIndex = index + titleTag.length();
					endIndex = line.indexOf(".html\">", index);
					String torrentId = line.substring(startIndex, endIndex);
					
					torrent.setTorrentId(torrentId);
					
					String nameTag = ".html\">";
					// endIndex still points at the start of the ".html" marker, so the name starts
					// that marker's length further on.
					startIndex = endIndex;
					endIndex = line.indexOf("</a>", startIndex);
					startIndex = startIndex + nameTag.length();
					
					String name = line.substring(startIndex, endIndex);
					
					// Decodes HTML entities in the name, e.g. "&amp;" becomes "&".
					name = Html.fromHtml(name).toString();
					
					torrent.setName(name);
					
					// The torrent is listed now, and the later branches fill in its remaining
					// fields on the same object.
					torrents.add(torrent);
					
					title = false;
					category = true;
					// Clearing stats keeps the pagination branch from firing while a row is being
					// read.
					stats = false;
				}
				
				else if (category){
					String categoryTag = "<a href=\"/cat/id/";
					
					index = line.indexOf(categoryTag);
					// Lines without the category link are skipped, and the state stays on category
					// until one appears.
					if (index != -1){
						String categoryEndTag = "/\" ";
						startIndex = index + categoryTag.length();
						endIndex = line.indexOf(categoryEndTag, index);
						
						String categoryId = line.substring(startIndex, endIndex);
						
						torrent.setCategory(parseCategory(categoryId));
						
						// The uploader sits on the same line as the category. If its link is
						// absent the uploader stays unset, but the state still advances.
						String uploaderTag = "/torrents/\">";
						index = line.indexOf(uploaderTag);
						if (index != -1){
							startIndex = index + uploaderTag.length();
							endIndex = line.indexOf("</a>", index);
							String uploader = line.substring(startIndex, endIndex);
							torrent.setUploader(uploader);
						}
						category = false;
						size = true;
					}
				
				}
				
				else if (size){
    				String sizeTag = "<td class=\"tsize\">";
    				
    				index = line.indexOf(sizeTag);
    				if (index != -1)
    				{
    					String sizeEndTag = "</td>";
    					startIndex = index + sizeTag.length();
    					endIndex = line.indexOf(sizeEndTag, index);
    					
    					String sz = line.substring(startIndex, endIndex);
    					torrent.setSize(sz);
    					
    					size = false;
    					seeders = true;
    				}
				}
				
				else if (seeders){
					String seedsTag = "<td class=\"tseeds\">";
					index = line.indexOf(seedsTag);
					if (index != -1){
						String seedsEndTag = "</td>";
						startIndex = index + seedsTag.length();
						endIndex = line.indexOf(seedsEndTag, index);
						
						String seeds = line.substring(startIndex, endIndex);
						torrent.setSeeders(seeds);
						
						seeders = false;
						leechers = true;
					}
				}
				
				else if (leechers){
					String leechesTag = "<td class=\"tpeers\">";
					index = line.indexOf(leechesTag);
					if (index != -1){
						String leechesEndTag = "</td>";
						startIndex = index + leechesTag.length();
						endIndex = line.indexOf(leechesEndTag, index);
						
						String leeches = line.substring(startIndex, endIndex);
						torrent.setLeechers(leeches);
						
						leechers = false;
						time = true;
					}
				}
				
				else if (time){
					String timeTag = "<td class=\"ttime\">";
					index = line.indexOf(timeTag);
					if (index != -1){
						String timeEndTag = "</td>";						
						startIndex = index + timeTag.length();
						endIndex = line.indexOf(timeEndTag, index);
						
						String timeString = line.substring(startIndex, endIndex);
						torrent.setDate(timeString);
						
						// The row is complete: title is re-armed for the next result, and stats
						// lets the pagination block be recognised. Because the title branch is
						// tested first, a further result row takes precedence.
						title = true;
						time = false;
						stats = true;
					}
				}
				
				else if ((stats && line.contains("<div class=\"pagination\">")) || pagination){
					if (line.contains(" id=\"pgright\">") && !line.contains("onclick=\"return false\"")){
						hasMore = true;
						break;
					}
					
					else if (line.contains("<!-- END PAGINATION -->")){
						hasMore = false;
						break;
					}
					
					// Clearing title stops any further rows from being parsed once pagination has
					// started.
					title = false;
					stats = false;
					pagination = true;
				}
			}
			
			reader.close();			
		} 
		
		finally {
			// Set in finally so the flag reflects what was found even if reading throws; the
			// exception still propagates to the caller.
			result.setHasMore(hasMore);
		}
		
		
		return result;
	}

	@Override
	public Torrent parseDetails(String html, Torrent torrent) {
		Logger.debug(tag, torrent.getName() + ": " + torrent.getTorrentId());
		
		int index;
		int startIndex;
		int endIndex = -1;

		
		index = -1;
		
		String dl = "torrentdownload.php";
		
		// The download link runs from "torrentdownload.php" up to the next quote-and-space. It is
		// relative, so the site's base URL is prepended.
		index = html.indexOf(dl, index);
		if (index != -1){
			endIndex = html.indexOf("\" ", index);
			String url = html.substring(index, endIndex);
			url = torrent.getSite().getBaseUrl() + url;
			torrent.setInfo(url);

		}
		
		String uri = "magnet:?xt=urn:btih:";
	
		// The search starts at endIndex, which is still -1 when no download link was found;
		// indexOf treats a negative start as 0, so the whole page is then searched.
		index = html.indexOf(uri, endIndex);
		if (index != -1){
			endIndex = html.indexOf("\">", index);
			String magnet = html.substring(index, endIndex);
			torrent.setMagnet(magnet);
		}
		
		// The description spans from the end of the Description heading to the start of the tab_2
		// div. Both markers are expected to follow the earlier links on the page.
		String descTag = "<h3 class=\"wh3\">Description</h3>";
		index = html.indexOf(descTag, endIndex);
		startIndex = index + descTag.length();
		endIndex = html.indexOf("<div id=\"tab_2\">", index);
		
		String description = html.substring(startIndex, endIndex);
		
		// Image URLs are taken from the raw description before its img tags are stripped, and they
		// are stored through setFiles.
		ArrayList<String> images = extractImageUrls(description);
		String descText = cleanDescription(description);
		
		torrent.setDescription(descText);
		torrent.setFiles(images);
		
		return torrent;
	}
	
	/**
	 * Returns every non-overlapping match of imagePattern in document order, or an empty list when
	 * there is none.
	 */
	private ArrayList<String> extractImageUrls(String html){
		ArrayList<String> urls = new ArrayList<>();
		Pattern pattern = Pattern.compile(imagePattern);
		Matcher matcher = pattern.matcher(html);
		
		while (matcher.find()){
			urls.add(matcher.group());
		}
		
		return urls;
	}
	
	/**
	 * Removes all img tags and collapses a doubled line break into one. Each replaceAll is a
	 * single left-to-right pass, so three breaks in a row become two, not one.
	 */
	private String cleanDescription(String html){
		html = html.replaceAll("<img[^>]*>", "");
		html = html.replaceAll("<br /><br />", "<br />");
		html = html.replaceAll("<br /> <br />", "<br />");
		
		return html;
	}
	
	/**
	 * Maps the site's category id string to a Category. An id not listed, such as "7", falls
	 * through to OTHER.
	 */
	private TorrentSite.Category parseCategory(String value){
		TorrentSite.Category ret = TorrentSite.Category.OTHER;
		
		switch(value){
			case "1":
				ret = TorrentSite.Category.MOVIE;
				break;
				
			case "2":
				ret = TorrentSite.Category.TV;
				break;
				
			case "3":
				ret = TorrentSite.Category.MUSIC;
				break;
				
			case "4":
				ret = TorrentSite.Category.GAME;
				break;
				
			case "5":
				ret = TorrentSite.Category.SOFTWARE;
				break;
				
			case "6":
				ret = TorrentSite.Category.ANIME;
				break;
				
			case "8":
				ret = TorrentSite.Category.XXX;
				break;
				
			case "9":
				ret = TorrentSite.Category.BOOK;
				break;
		}
		
		return ret;
	}
	
}
