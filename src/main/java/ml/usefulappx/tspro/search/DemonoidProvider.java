/*
 * Builds the search and detail URLs for the site that DemonoidParser reads. The sort field becomes
 * a one-letter code, and descending order is signalled by upper-casing it. The query and page
 * number stay as placeholders in the template.
 */
package ml.usefulappx.tspro.search;

public class DemonoidProvider extends TorrentSite {

	public DemonoidProvider(SortField sortF, SortOrder sortO, String q) {
		super(sortF, sortO, q);
	}

	@Override
	protected String getSearchUrlTemplate() {
		
		String sort = "s";
		
		switch (sortField){
			case SEEDERS:
				sort = "s";
				break;
				
			case DATE:
				// DATE uses an empty code, and upper-casing an empty string leaves it empty, so
				// date sorting sends the same parameter in either order.
				sort = "";
				break;
				
			case LEECHERS:
				sort = "l";
				break;
				
			case FILESIZE:
				sort = "b";
				break;
		}
		
		if (sortOrder == SortOrder.DESC){
			sort = sort.toUpperCase();
		}
		
		String url = this.getBaseUrl() + "files/?category=0&subcategory=All&quality=All&seeded=0&external=2&query=[SEARCH_QUERY]&to=1&tk=0&uid=0&frel=1&sort="+sort+"&page=[PAGE_NUMBER]";
		
		return url;
	}

	@Override
	public String getTorrentUrl(Torrent torrent) {
		// The stored id is the whole query string from the result link, so it is appended directly
		// after the question mark.
		return getBaseUrl() + "genlb.php?" + torrent.getTorrentId();
	}

	@Override
	protected SiteParser getParser() {
		return new DemonoidParser();
	}

	@Override
	protected String getBaseUrl() {
		return "https://www.demonoid.pw/";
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
