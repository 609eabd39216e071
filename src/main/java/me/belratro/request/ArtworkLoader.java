package me.belratro.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import me.ads.task.HttpRequest;

/**
 * Loads the image at an address: at once with load, or off the main thread with run, which hands
 * it to onSuccess.
 */
public class ArtworkLoader extends HttpRequest<Bitmap> {
    protected final String url;

    public ArtworkLoader(String url) {
        this.url = url;
    }

    public Bitmap load() throws IOException {
        HttpURLConnection connection = openConnection(url);
        try (InputStream input = connection.getInputStream()) {
            return BitmapFactory.decodeStream(input);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public Bitmap compute() throws IOException {
        return load();
    }

    @Override
    protected BackgroundJob createJob() {
        return newSafeJob();
    }
}
