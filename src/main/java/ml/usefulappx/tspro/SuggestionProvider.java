package ml.usefulappx.tspro;

import android.content.SearchRecentSuggestionsProvider;

//provides the recent search queries as suggestions
public class SuggestionProvider extends SearchRecentSuggestionsProvider
{
    public SuggestionProvider()
    {
        // Authority and mode must match the values MainActivity uses when saving queries.
        setupSuggestions("ml.usefulappx.tspro.SuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
