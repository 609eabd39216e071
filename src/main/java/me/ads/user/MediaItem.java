/*
 * Common base of every media entry, with a boxed id and a title that same-package subclasses may
 * rewrite; getId unboxes the id.
 */
package me.ads.user;

import java.io.Serializable;

public abstract class MediaItem implements Serializable {
    private static final long serialVersionUID = 2L;

    private Long id;
    String title;

    public MediaItem(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
