/*
 * Fetches user profiles with sex and birth date through CachedListRequest and keeps one profile as
 * a static current user shared by all callers. parseUser turns each JSON item into a UserProfile,
 * and getCurrentUser serves the in-memory copy or reads the saved one back.
 */
package me.ads.info;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

import me.ads.Logger;
import me.ads.user.MediaItem;
import me.ads.user.MediaList;
import me.ads.user.UserProfile;
import me.ads.task.UpdateCheck.UpdateRequiredException;
import me.belratro.request.CachedListRequest;
import me.belratro.request.LoginTask.NoAccountException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersGetRequest extends CachedListRequest {

    private static final String BDATE = "bdate";
    private static final String SEX = "sex";
    private static final String USER = "user";
    /**
     * Null until loadUsers stores a profile or getCurrentUser reads the saved file.
     */
    private static UserProfile currentUser;

    @Override
    protected MediaItem parseItem(JSONObject item) {
        return parseUser(item);
    }

    /**
     * A load of the signed-in user also replaces the cached current user.
     */
    @Override
    public Object compute() throws IOException, NoAccountException, UpdateRequiredException, JSONException {
        return loadUsers();
    }

    public UsersGetRequest() {
        super("users.get");
        // Turned off here; loadUsers returns an empty list untouched.
        failOnEmpty = false;
        params.addParam("fields", SEX + "," + BDATE);
    }

    public UsersGetRequest(long uid) {
        this();
        // With user_ids present, loadUsers leaves the current user alone.
        params.addParam("user_ids", uid);
    }

    /**
     * Without user_ids the result is the signed-in user, who becomes current. It writes that user
     * to a private file so getCurrentUser still works after a restart.
     */
    public MediaList<UserProfile> loadUsers() throws IOException, NoAccountException, UpdateRequiredException, JSONException {
        MediaList<UserProfile> result = (MediaList<UserProfile>) super.compute();
        // An empty list or a lookup of given ids keeps the current user as it was.
        if (result.isEmpty() || params.containsKey("user_ids"))
            return result;
        currentUser = result.get(0);
        // Replaces any earlier file of the same name; UserProfile must be Serializable or
        // writeObject throws.
        FileOutputStream fos = context.openFileOutput(USER, Context.MODE_PRIVATE);
        ObjectOutputStream objOut = new ObjectOutputStream(fos);
        objOut.writeObject(currentUser);
        objOut.close();
        fos.close();
        return result;
    }

    public static UserProfile getCurrentUser() {
        // The file is read only while no user is in memory; a read or class error is logged and
        // null is returned.
        if (currentUser == null) {
            try {
                File load = new File(context.getFilesDir(), USER);
                if (load.exists()) {
                    try (FileInputStream fis = context.openFileInput(USER);
                         ObjectInputStream objIn = new ObjectInputStream(fis)) {
                        currentUser = (UserProfile) objIn.readObject();
                    }
                }
            } catch (ClassNotFoundException | IOException e) {
                Logger.log(e);
            }
        }
        return currentUser;
    }

    @SneakyThrows
    protected UserProfile parseUser(JSONObject data) {
        String bdateText = data.optString(BDATE);
        Date bdate = null;
        if (!bdateText.isEmpty()) {
            // Only day.month.year text is parsed, e.g. 5.3.1990; 5.3 splits into two parts and
            // leaves bdate null.
            if (bdateText.split("\\.").length == 3) {
                SimpleDateFormat inputFormat = new SimpleDateFormat("d.M.y", Locale.US);
                try {
                    bdate = inputFormat.parse(bdateText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // optInt yields 0 when sex is absent, while id, first and last name are required and throw
        // if missing.
        int sex = data.optInt(SEX);

        long id = data.getLong("id");
        String firstName = data.getString("first_name");
        String lastName = data.getString("last_name");
        String deactivated = data.optString("deactivated");
        return new UserProfile(id, firstName, lastName, sex, bdate, deactivated);
    }
}
