package me.belratro.request;

import java.io.IOException;

import me.ads.App;
import me.ads.user.VideoFile;
import me.belratro.activity.Preferences;

import com.georgiy.hardon.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for one video's files and sets on it the file of the chosen quality, the best it has up to
 * that one; a video hosted elsewhere gets only its page address.
 */
public class VideoRequest extends ApiRequest<VideoFile> {
    public static final String[] qualityNames = App.getContext().getResources().getStringArray(R.array.video_qualities);

    private final VideoFile video;

    public VideoRequest(VideoFile video) {
        super("video.get");
        this.video = video;
        params.addParam("videos", video.getCacheKey());
    }

    @Override
    protected void performRequest() throws IOException, JSONException {
        super.performRequest();
        JSONObject files = response.getJSONObject("response").getJSONArray("items").getJSONObject(0).getJSONObject("files");
        for (int i = Preferences.getVideoQualityIndex(activity); i >= 0 && !video.hasUriString(); i--)
            video.setUriString(files.optString("mp4_" + qualityNames[i].replace("p", ""), null));
        if (files.has("external"))
            video.setUrl(files.getString("external"));
        result = video;
    }
}
