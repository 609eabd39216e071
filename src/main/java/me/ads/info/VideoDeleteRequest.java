/*
 * Deletes a video with video.delete, identified by video and owner id. compute goes through
 * computeWithTargetId, which adds the current user's id as target_id just before the superclass
 * runs the call.
 */
package me.ads.info;

import java.io.IOException;

import me.ads.user.UserProfile;
import me.ads.user.VideoFile;
import me.ads.task.UpdateCheck.UpdateRequiredException;
import me.belratro.request.ApiRequest;
import me.belratro.request.LoginTask.NoAccountException;

import org.json.JSONException;

public class VideoDeleteRequest extends ApiRequest {

    private static final String TARGET_ID = "target_id";

    @Override
    public Object compute() throws IOException, NoAccountException, UpdateRequiredException, JSONException {
        return computeWithTargetId();
    }

    public VideoDeleteRequest(VideoFile video) {
        super("video.delete");
        params.addParam("video_id", video.getId());
        params.addParam("owner_id", video.getParentId());
    }

    public Void computeWithTargetId() throws IOException, NoAccountException, UpdateRequiredException, JSONException {
        // Relies on UsersGetRequest having a current user in memory or in its saved file.
        UserProfile user = UsersGetRequest.getCurrentUser();
        params.addParam(TARGET_ID, user.getId());
        return (Void) super.compute();
    }
}
