/*
 * Parses the search results and episode detail pages of a TV torrent site. parseResults steps
 * through each result row with boolean flags: the episode link gives the id and name, followed by
 * the magnet link, an optional mirror download link, and three info cells read in turn as size,
 * age and seeders. Each result is tagged as TV, with a fixed uploader and a dash for leechers.
 * parseDetails collects a cover image, seeders, the description, a screenshot and the episode
 * breakdown.
 */
package ml.usefulappx.tspro.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import ml.usefulappx.tspro.utils.Logger;

public class EztvParser implements SiteParser {

	final String tag = EztvParser.class.getSimpleName();
	
	@Override
	public ParseResult parseResults(String html, TorrentSite site) throws IOException {
		Logger.debug(tag, "parseResults()");
		TorrentList torrents = new TorrentList();
    	ParseResult result = new ParseResult(torrents, false);
		
		String headerTag = "<tr name=\"hover\" class=\"forum_header_border\">";
		int startIndex = html.indexOf(headerTag);
		if (startIndex == -1){
			return result;
		}
		
		BufferedReader reader = new BufferedReader(new StringReader(html));
		// Reading starts at the first result row, so nothing above it is taken as a result.
		reader.skip(startIndex);
		
		String line;
		
		int index;
		String subString;
		int qIndex;
		
		Torrent torrent = null;
		
		// size acts as a sub-state of info: a row's first info cell is the size, the second the
		// age and the third the seeders. After that the flags reset for the next row.
		boolean newPost = true;
		boolean magnet = false;
		boolean mirror = false;
		boolean info = false;
		boolean stats = false;
		boolean size = true;
		boolean uploadedOn = false;
		
		while (( line = reader.readLine() ) != null) {
			if (newPost){
				
				String postTag = "/ep/";

				index = line.indexOf(postTag);

				if (index != -1){
					
					torrent = new Torrent(site);
					
					// The id is the relative path starting at "/ep/" up to the closing quote,
					// which the provider appends to its base URL. The title is the text between
					// the next ">" and "<".
					qIndex = line.indexOf("\" ", index);
					subString = line.substring(index, qIndex);
					torrent.setTorrentId(subString);
					torrent.setCategory(TorrentSite.Category.TV);
					torrent.setUploader("EZTV");
					
					int startIndex2 = qIndex;
					int endIndex2 = line.indexOf(">", startIndex2);
					startIndex2 = endIndex2;
					endIndex2 = line.indexOf("<", startIndex2);
					
					String title = line.substring(startIndex2 + ">".length(), endIndex2);
					
					torrent.setName(title);
					
					torrents.add(torrent);
					
					newPost = false;
					magnet = true;
				}
				
				
			} 
			
			else if (magnet){
				String magnetTag = "magnet:?xt=urn:btih:";
				index = line.indexOf(magnetTag);
				if (index != -1){
					qIndex = line.indexOf("\" ", index);
					subString = line.substring(index, qIndex);
					torrent.setMagnet(subString);
					
					magnet = false;
					mirror = true;
					// info is raised together with mirror. Because the mirror branch comes first
					// in the chain, a mirror line is consumed there and clears mirror.
					info = true;
					
					
				}
			} 
			
			else if (mirror && line.contains("Torrent: Download Mirror #")){
				String torrentTag = "href=\"";
				int index2 = line.indexOf(torrentTag);
				qIndex = line.indexOf("\" ", index2);
				String url = line.substring(index2 + torrentTag.length(), qIndex);
				torrent.setInfo(url);
				
				mirror = false;
				
				
			} 
			
			else if (info){
				String infoTag = "class=\"forum_thread_post\">";
				index = line.indexOf(infoTag);
				if (index != -1){
					int endIndex2 = line.indexOf("</td>", index);
					String infoText = line.substring(index + infoTag.length(), endIndex2);
					
					if (size){
						torrent.setSize(infoText);
						// Clearing mirror here stops the mirror search once the info cells begin,
						// so a row without a mirror link still proceeds.
						mirror = false;
						size = false;
						uploadedOn = true;
					}
					
					else if (uploadedOn){
						// Short month forms are spelled out before the age is stored as the date.
						infoText = formatDuration(infoText);
						torrent.setDate(infoText);
						
						uploadedOn = false;
						stats = true;
					}
					
					else if (stats){
						infoText = infoText.replace("<font color=\"green\">", "");
						infoText = infoText.replace("</font>", "");
						
						torrent.setSeeders(infoText);
						
						// Leechers are shown as an em dash.
						torrent.setLeechers("\u2014");
						
						info = false;
						stats = false;
						size = true;
						newPost = true;
						
					}
					
				}
			}
		}

		// hasMore keeps the false value it was built with.
		reader.close();			
		
		return result;
	}

	@Override
	public Torrent parseDetails(String html, Torrent torrent) {
		ArrayList<String> images = new ArrayList<>();
		
		BufferedReader reader = new BufferedReader(new StringReader(html));
		String line;
		
		int index;
		
		boolean image = true;
		boolean seeders = false;
		boolean banner = false;
		boolean description = false;
		boolean screenshot = false;
		boolean breakdown = false;
		boolean done = false;
		
		String descriptionText = "";
		
		try {
			while (( line = reader.readLine() ) != null) {
				if (image){
					String ezImg = "ezimg.ch";
					index = line.indexOf(ezImg);
					if (index != -1){
						int index2 = line.indexOf("\" ", index);
						String imgUrl = "https://" + line.substring(index, index2);
						images.add(imgUrl);
						
						image = false;
						seeders = true;
					}					
				}
				
				else if (seeders){
					String seedersTag = "<span class=\"stat_green\">";
					index = line.indexOf(seedersTag);
					if (index != -1){
						String seedersEndTag = "</span>";
						int startIndex = index + seedersTag.length();
						int endIndex = line.indexOf(seedersEndTag, index);
						
						String seeds = line.substring(startIndex, endIndex);
						torrent.setSeeders(seeds);
						
						seeders = false;
						banner = true;
					}
				}
				
				else if (banner && line.contains("<td style=\"padding: 5px;\">")){
					banner = false;
					description = true;
				}
				
				else if (description){
					// Description lines are joined without separators until a line that is exactly
					// "</td>" (case ignored), after which two breaks are added.
					if (line.equalsIgnoreCase("</td>")){
						descriptionText += "<br/><br/>";
						description = false;
						screenshot = true;
					}
					
					else {
						descriptionText += line;
					}
				} 
				
				else if (screenshot){
					String ezimg = "/ezimg/";
					index = line.indexOf(ezimg);
					if (index != -1){
						int index2 = line.indexOf("\" ", index);
						String imgUrl = line.substring(index, index2);
						// Screenshot paths are relative, so the site's base URL is prepended.
						imgUrl = torrent.getSite().getBaseUrl() + imgUrl;
						images.add(imgUrl);
						
						screenshot = false;
						breakdown = true;
					}
				}
				
				else if (breakdown && (line.contains("<b>Episode Breakdown</b>") || done)){
					if (line.equalsIgnoreCase("</div>")){
						break;
					} else {
						descriptionText += line;
						done = true;
					}
					
					
				}
			}
			reader.close();
		} catch (IOException e) {
			Logger.error(tag, e.getMessage());
			Logger.recordException(e);
		} catch (Exception e){
			Logger.error(tag, e.getMessage());
			Logger.recordException(e);
		}
		
		torrent.setDescription(descriptionText);
		
		// When both images were found, reversing puts the screenshot ahead of the cover image.
		Collections.reverse(images);
		torrent.setFiles(images);
		
		return torrent;
	}
	
	/**
	 * "1 mo" becomes "1 month". Otherwise every "mo" is replaced by "months", so "2 mo" becomes "2
	 * months".
	 */
	private String formatDuration(String string){
		if (string.equals("1 mo")){
			string = "1 month";
		} else {
			string = string.replace("mo", "months");
		}
		
		return string;
	}

}
