/*
 * Points searches and detail pages of the TV site at EztvParser. The search template carries only
 * the query placeholder, with no page or sort parameter.
 */
package ml.usefulappx.tspro.search;

public class EztvProvider extends TorrentSite {

	public EztvProvider(SortField sortF, SortOrder sortO, String q) {
		super(sortF, sortO, q);
	}

	@Override
	protected String getSearchUrlTemplate() {
		// The base URL has no trailing slash, so the paths here and the ids from EztvParser, which
		// begin with a slash, supply it.
		String url = getBaseUrl() + "/search/[SEARCH_QUERY]";
		
		return url;
	}

	@Override
	public String getTorrentUrl(Torrent torrent) {
		return getBaseUrl() + torrent.getTorrentId();
	}

	@Override
	protected SiteParser getParser() {
		return new EztvParser();
	}

	@Override
	protected String getBaseUrl() {
		return "https://eztv.ag";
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
