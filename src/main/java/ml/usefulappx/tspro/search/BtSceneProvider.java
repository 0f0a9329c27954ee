/*
 * Supplies the search and detail URLs for one torrent site and hands its pages to BtSceneParser.
 * Sorting is expressed only through the numeric order parameter in the search template.
 */
package ml.usefulappx.tspro.search;

public class BtSceneProvider extends TorrentSite {

	
	public BtSceneProvider(SortField sortF, SortOrder sortO, String q) {
		super(sortF, sortO, q);
	}

	@Override
	protected String getSearchUrlTemplate() {
		
		// Starts as "5", the code used for SEEDERS, so any other sort field gets that same code.
		String sort = "5";
		
		switch (sortField){
			case SEEDERS:
				sort = "5";
				break;
				
			case DATE:
				sort = "1";
				break;
				
			case LEECHERS:
				sort = "6";
				break;
				
			case FILESIZE:
				sort = "4";
				break;
		}
		
		String url = this.getBaseUrl() + "results_.php?q=[SEARCH_QUERY]&order="+sort+"&page=[PAGE_NUMBER]";
		
		return url;
	}

	@Override
	public String getTorrentUrl(Torrent torrent) {
		// Detail pages are addressed by the id taken from the result link, plus ".html".
		return getBaseUrl() + torrent.getTorrentId() + ".html";
	}

	@Override
	protected SiteParser getParser() {
		return new BtSceneParser();
	}

	@Override
	protected String getBaseUrl() {
		return "https://bt-scene.cc/";
	}

	@Override
	protected String getSortFieldName(SortField field) {
		return "";
	}

	@Override
	protected String getSortOrderName(SortOrder order) {
		return "";
	}

}
