package me.ads.user;

import java.util.ArrayList;

public class MediaList<T extends MediaItem> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Lists built without a count all share this value, Integer.MAX_VALUE minus 5, which is
     * 2147483642.
     */
    public static final Long UNKNOWN_COUNT = Integer.MAX_VALUE - 5L;
    private long totalCount;

    public MediaList() {
        this(UNKNOWN_COUNT);
    }

    public MediaList(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
