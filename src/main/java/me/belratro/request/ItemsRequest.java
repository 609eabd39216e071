/*
 * Audio request whose loading is replaced by readSavedItems, so both compute and loadItems return
 * what that method reads instead of the inherited fetch.
 */
package me.belratro.request;

import java.io.IOException;

import me.ads.info.AudioGetRequest;
import me.ads.user.AudioFile;
import me.ads.user.MediaList;

import org.json.JSONException;

public class ItemsRequest extends AudioGetRequest {

    @Override
    public Object compute() throws IOException, JSONException {
        // compute and loadItems both return the list from readSavedItems().
        return loadItems();
    }

    @Override
    public MediaList<AudioFile> loadItems() throws IOException, JSONException {
        return readSavedItems();
    }
}
