/*
 * Parses another site's search results and detail pages from raw HTML. Results are grouped under
 * date headers. parseResults takes the date from a header, then reads each row's category icon,
 * title link, uploader, size, seeders and leechers in that order through boolean flags, stamping
 * each torrent with the latest header date. After a row it waits for another row, a new date
 * header, or a Next link that marks further pages. parseDetails takes the description cell and the
 * download link after it, separating image URLs from the text.
 */
package ml.usefulappx.tspro.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ml.usefulappx.tspro.utils.Logger;

public class DemonoidParser implements SiteParser {

	final String tag = DemonoidParser.class.getSimpleName();
	
	final String imagePattern = "(http|https)?:/(?:/[^/]+)+\\.(?:jpeg|jpg|gif|png)";
	
	@Override
	public ParseResult parseResults(String html, TorrentSite site) throws IOException {
		Logger.debug(tag, "parseResults()");
		
		TorrentList torrents = new TorrentList();
    	ParseResult result = new ParseResult(torrents, false);
    	
		// Without any date header there are no result rows, so an empty result is returned.
		String addedOnTag = " class=\"added_today\">Added on ";
		int startIndex = html.indexOf(addedOnTag);
		if (startIndex == -1){
			return result;
		}
	
		BufferedReader reader = new BufferedReader(new StringReader(html));
		// Skipping to the first header makes the first line read start at that header, so nothing
		// above it is examined.
		reader.skip(startIndex);
		
		String line;
		
		int index;
		int endIndex;
		
    	boolean dateAdded = true;
    	boolean imgCat = false;
    	boolean title = false;
    	boolean uploader = false;
    	boolean size = false;
    	boolean seeders = false;
    	boolean leechers = false;
    	// set once a row is complete, cleared when the next row's category icon is read
    	boolean rowDone = false;
    	
    	String addedOn = "";
    	
    	Torrent torrent = null;
    	
    	boolean hasMore = false;

		try {
			while (( line = reader.readLine() ) != null) {
				// After a row both dateAdded and imgCat are true. A new header updates addedOn;
				// otherwise control falls through to the category check on the same line.
				if (dateAdded){
					String addedTag = " class=\"added_today\">Added on ";
					int startIndex2 = line.indexOf(addedTag);
					if (startIndex2 != -1){
						int endIndex2 = line.indexOf("</td>", startIndex2);
						addedOn = line.substring(startIndex2 + addedTag.length(), endIndex2);
						dateAdded = false;
						imgCat = true;
						continue;
					}
				}
				
				// The category id is the text between "&category=" and "&subcategory=" in the
				// icon's link. For example "&category=3&subcategory=" gives "3", which
				// parseCategory maps to TV.
				if (imgCat){
					String catTag = "<img src=\"/images/cats/";
					if (line.contains(catTag)){
						torrent = new Torrent(site);
						
						String idTag = "&category=";
						
						int index2 = line.indexOf(idTag);
						int index3 = line.indexOf("&subcategory=", index2);
						int startIndex2 = index2 + idTag.length();
						String catId = line.substring(startIndex2, index3);
						torrent.setCategory(parseCategory(catId));
						
						// Rows take the date of the most recent header, since addedOn keeps its
						// value across rows.
						torrent.setDate(addedOn);
						
						torrents.add(torrent);
						
						imgCat = false;
						title = true;
						dateAdded = false;
						rowDone = false;
						// Each matched step ends with continue, so one line advances the state by
						// at most one step.
						continue;
					}
					
				}
				
				if (title){
					String linkTag = " href=\"/genlb.php?";
				
					// The id is the query string after "genlb.php?" up to the closing quote, and
					// the name is the link text up to "</a></td>". The provider's getTorrentUrl
					// rebuilds the detail URL from this id.
					int index2 = line.indexOf(linkTag);
					if (index2 != -1){
						int endTagIndex = line.indexOf("\">", index2);
						
						String torrentId = line.substring(index2+linkTag.length(), endTagIndex);
						torrent.setTorrentId(torrentId);
						
						startIndex = endTagIndex + "\">".length();
						endIndex = line.indexOf("</a></td>", startIndex);
						String name = line.substring(startIndex, endIndex);
						
						torrent.setName(name);
						
						title = false;
						uploader = true;
						continue;
					}
				}
	
				if (uploader){
					String uploaderTag = "<a href=\"/users/";
					int index2 = line.indexOf(uploaderTag);
					
					
					if (index2 != -1){
						startIndex = index2 + uploaderTag.length();
						// The uploader is the path segment after "/users/" up to the quote before
						// the class attribute.
						endIndex = line.indexOf("\" class=", index2);
	
						String uploaderString = line.substring(startIndex, endIndex);
						torrent.setUploader(uploaderString);	
						uploader = false;
						size = true;
						continue;
					}
	
				}
				
				if (size){
					// The first right-aligned cell after the uploader is taken as the size, so
					// this depends on the column order.
					String sizeTag = " align=\"right\">";	
					index = line.indexOf(sizeTag);
					if (index != -1){
						String sizeEndTag = "</td>";
						startIndex = index + sizeTag.length();
						endIndex = line.indexOf(sizeEndTag, index);
						
						String sz = line.substring(startIndex, endIndex);
						torrent.setSize(sz);
						
						size = false;
						seeders = true;
						continue;
					}
					
				}
				
				if (seeders){
					String seedsTag = "<font class=\"green\">";
					index = line.indexOf(seedsTag);
					if (index != -1){
						String seedsEndTag = "</font>";
						startIndex = index + seedsTag.length();
						endIndex = line.indexOf(seedsEndTag, index);
						
						String seeds = line.substring(startIndex, endIndex);
						torrent.setSeeders(seeds);
						
						seeders = false;
						leechers = true;
						continue;
					}
					
				}
				
				if (leechers){
					String leechesTag = "<font class=\"red\">";
					index = line.indexOf(leechesTag);
					if (index != -1){
						String leechesEndTag = "</font>";
						startIndex = index + leechesTag.length();
						endIndex = line.indexOf(leechesEndTag, index);
						
						String leeches = line.substring(startIndex, endIndex);
						torrent.setLeechers(leeches);
						
						leechers = false;
						// After a row comes either the next row of the same day, with its
						// category icon, or the next date header.
						dateAdded = true;
						imgCat = true;
						rowDone = true;
						continue;
					}
					
				}
				
				// Tested only between rows, after one row's leechers have been read and before the
				// next row's icon is found.
				if (rowDone && line.contains(">Next &gt;&gt;</a>")){
					hasMore = true;
					break;
				}
	
			}
			reader.close();			
		} finally {
			// Set in finally so the flag is recorded even if reading throws.
			result.setHasMore(hasMore);
		}
		
		return result;
	}

	@Override
	public Torrent parseDetails(String html, Torrent torrent) {
		// Without the description cell, the torrent is returned unchanged.
		String tag = "<td colspan=\"2\" class=\"tone_3_bl\">";
		int startIndex = html.indexOf(tag);
		if (startIndex == -1){
			return torrent;
		}
		
		int start;
		int endTag = html.indexOf("</td>", startIndex);
		
		// details starts at the opening td tag itself rather than after it, so that tag stays in
		// the description text.
		String details = html.substring(startIndex, endTag);
		
		String torrentUrl = "<a href=\"/tzr.php\">";
		
		// The download link is the first href after the "/tzr.php" anchor that follows the
		// description cell, taken up to the closing quote and bracket. It is stored as found,
		// without the base URL.
		start = html.indexOf(torrentUrl, endTag) + torrentUrl.length();
		String downloadTag = "<a href=\"";
		
		start = html.indexOf(downloadTag, start);
		endTag = html.indexOf("\">", start);
		
		String downloadUrl = html.substring(start + downloadTag.length(), endTag);
		
		torrent.setInfo(downloadUrl);
		
		ArrayList<String> files = extractImageUrls(details);
		String description = stripImages(details);
		torrent.setFiles(files);
		torrent.setDescription(description);
		
		return torrent;
	}
	
	/**
	 * Removes whole anchors that wrap an image first, so their link markup goes too, then removes
	 * any remaining bare img tags.
	 */
	private String stripImages(String html){
		String imageLinkPattern = "(<a[^>]*)(href=)([^>]*?)(><img[^>]*>(.*?)(</img>)?</a>)";
		html = html.replaceAll(imageLinkPattern, "");
		
		html = html.replaceAll("<img[^>]*>", "");
		return html;
	}
	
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
	 * Several site ids share a Category, for example both "13" and "1" give MOVIE; any unlisted id
	 * gives OTHER.
	 */
	private TorrentSite.Category parseCategory(String value){
		TorrentSite.Category ret = TorrentSite.Category.OTHER;
		
		switch(value){
		
			case "9":
			case "3":
				ret = TorrentSite.Category.TV;
				break;
				
			case "17":
			case "2":
				ret = TorrentSite.Category.MUSIC;
				break;
				
			case "10":
			case "11":
				ret = TorrentSite.Category.BOOK;
				break;
				
			case "13":
			case "1":
				ret = TorrentSite.Category.MOVIE;
				break;
				
			case "8":
				ret = TorrentSite.Category.PICTURE;
				break;
				
			case "5":
				ret = TorrentSite.Category.SOFTWARE;
				break;
				
			case "4":
				ret = TorrentSite.Category.GAME;
				break;
				
				
		}
		
		return ret;
	}
}
