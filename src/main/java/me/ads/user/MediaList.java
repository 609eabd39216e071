package me.ads.user;

import java.util.ArrayList;

public class MediaList<T extends MediaItem> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Lists built without an id all share this value, Integer.MAX_VALUE minus 5, which is
     * 2147483642.
     */
    public static final Long DEFAULT_ID = Integer.MAX_VALUE - 5L;
    private long listId;

    public MediaList() {
        this(DEFAULT_ID);
    }

    public MediaList(long listId) {
        this.listId = listId;
    }

    public long getListId() {
        return listId;
    }
}
