/*
 * Configures a video search on SearchTask, keeping HD, adult and duration settings in sortMap and
 * mapping them onto request parameters. The duration setting is an index into DURATIONS, sent
 * under the filters key.
 */
package me.ads.info;

import me.ads.user.VideoFile;
import me.belratro.request.SearchTask;

public class VideoSearchRequest extends SearchTask<VideoFile> {

    public static final String ADULT = "adult";
    public static final String HD = "hd";
    private static final String FILTERS = "filters";
    private static final String[] DURATIONS = {"", "short", "long"};
    private static final byte DURATION_DEFAULT = 0;

    public VideoSearchRequest(String query) {
        // An empty query is replaced by "*".
        super(query.equals("") ? "*" : query, "video.search", "search");
        // Defaults are HD on, adult off and duration index 0, which maps to an empty filter.
        sortMap.put(HD, 1);
        sortMap.put(ADULT, 0);
        sortMap.put("duration", 0);
        if (allowRedirect) {
            params.addParam(HD, isHd() ? 1 : 0);
            params.addParam(ADULT, isAdult() ? 1 : 0);
            params.addParam(FILTERS, durationFilter());
        } else {
            // Without redirect only the section and a boolean quality flag are sent.
            params.addParam("c[section]", "video");
            params2.addParam("c[section]", "video");
            params.addParam("c[quality]", isHd());
        }
    }

    public VideoSearchRequest() {
        this("");
    }

    @Override
    public void addParam(String key, Object value) {
        String tag = key;
        Object actualValue = value;
        // A duration key becomes filters with its name, e.g. (duration, 2) sends filters=long; the
        // value must be an Integer from 0 to 2.
        if (tag.equals("duration")) {
            tag = FILTERS;
            actualValue = DURATIONS[(int) actualValue];
        }
        super.addParam(tag, actualValue);
    }

    private String durationFilter() {
        return DURATIONS[getDuration()];
    }

    /**
     * Settings are read through getSortOption, which is seeded by the sortMap defaults.
     */
    public int getDuration() {return getSortOption("duration");}

    public boolean isHd() {return getSortOption(HD) == 1;}

    public boolean isAdult() {return getSortOption(ADULT) == 1;}
}
