package me.belratro.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent search queries, in the "suggestions" table with the columns "query" and "date".
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "me.belratro.provider.MySuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
