package me.belratro.request;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import me.ads.Logger;
import me.ads.user.AudioFile;
import me.ads.user.MediaFile;
import me.ads.user.MediaList;
import me.ads.user.VideoFile;
import me.belratro.activity.Preferences;

import org.json.JSONException;

/**
 * A list of audio or video, fetched a page at a time, whose downloaded items are kept on the
 * device.
 */
public class LocalListTask<T extends MediaFile> extends CachedListRequest<T> {
    private static final int PAGE_SIZE = 20;
    private static final String SAVED = "saved";
    private int nextOffset;
    private int offset;

    {
        params.addParam("count", PAGE_SIZE);
    }

    public LocalListTask() {
        super(null);
    }

    public LocalListTask(String apiMethod, String siteMethod) {
        super(apiMethod, siteMethod);
    }

    public void setOffset(int offset) {
        nextOffset = offset;
    }

    /**
     * A first page replaces the shown items; a later page is added to them.
     */
    public boolean isFirstPage() {
        return offset == 0;
    }

    @Override
    public Object compute() throws IOException, JSONException {
        return loadItems();
    }

    @SuppressWarnings("unchecked")
    public MediaList<T> loadItems() throws IOException, JSONException {
        // An offset is for the next load only, so a refresh starts again from the first page.
        offset = nextOffset;
        nextOffset = 0;
        params.addParam("offset", offset);
        return (MediaList<T>) super.compute();
    }

    /**
     * The downloaded files: the music folder's for audio, the movies folder's for video.
     */
    MediaList<? extends MediaFile> fetchList() {
        boolean video = this instanceof VideoListLoader;
        File folder = video ? Preferences.getMoviesFolder() : Preferences.getMusicFolder();
        String[] names = folder.list();
        Arrays.sort(names);
        List<MediaFile> files = new ArrayList<>();
        for (String name : names)
            if (name.endsWith(video ? ".mp4" : ".mp3"))
                files.add(video ? new VideoFile(new File(folder, name)) : new AudioFile(new File(folder, name)));
        MediaList<MediaFile> list = new MediaList<>(files.size());
        list.addAll(files);
        return list;
    }

    /**
     * Keeps the downloaded ones of the items on the device, replacing their earlier copies.
     */
    public void saveItems(List<T> items) {
        List<MediaFile> saved = readSaved();
        for (T item : items) {
            for (Iterator<MediaFile> i = saved.iterator(); i.hasNext(); )
                if (i.next().getCacheKey().equals(item.getCacheKey()))
                    i.remove();
            if (item.hasFile())
                saved.add(item);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(SAVED, Context.MODE_PRIVATE))) {
            out.writeObject(saved);
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    @SuppressWarnings("unchecked")
    List<MediaFile> readSaved() {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(SAVED))) {
            return (List<MediaFile>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Nothing saved yet.
            return new ArrayList<>();
        }
    }
}
