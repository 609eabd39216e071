package me.belratro.request;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import me.ads.user.MediaFile;

/**
 * A search by query. Its options (the sort order and, for video, the filters) are stored, so a
 * choice holds for the next search and after a restart.
 */
public class SearchTask<T extends MediaFile> extends LocalListTask<T> {
    public final String sortKey = "sort";
    protected final UrlParams params2 = new UrlParams();
    /**
     * The options' defaults.
     */
    protected final HashMap<String, Integer> sortMap = new HashMap<>();

    public SearchTask(String query, String apiMethod, String siteMethod) {
        super(apiMethod, siteMethod);
        params.addParam("q", query);
        params.addParam(sortKey, getSortOrder());
    }

    public void addParam(String key, Object value) {
        params.addParam(key, value);
    }

    public int getSortOption(String key) {
        Integer defaultValue = sortMap.get(key);
        return options().getInt(method + key, defaultValue != null ? defaultValue : 0);
    }

    public void saveSortOption(String key, int value) {
        options().edit().putInt(method + key, value).apply();
    }

    /**
     * The stored sort order.
     */
    public int getSortOrder() {
        return getSortOption(sortKey);
    }

    private SharedPreferences options() {
        return context.getSharedPreferences("search", Context.MODE_PRIVATE);
    }
}
