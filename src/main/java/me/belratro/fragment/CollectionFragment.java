/*
 * ListHostFragment for one media type that adds no behavior of its own.
 */
package me.belratro.fragment;

import me.ads.user.MediaFile;

public class CollectionFragment<T extends MediaFile> extends ListHostFragment<T> {

}
