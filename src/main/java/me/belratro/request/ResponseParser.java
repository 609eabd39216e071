/*
 * Turns page HTML and section-split API responses into media lists, choosing the parser by the
 * request's class. parseForRequest sends search, recommendation and popular pages to the Jsoup
 * scrapers. parseApiResponse reads tracks and albums from fixed sections of a "<!>"-separated
 * response. Every scraper first removes each "<!--" opener, so markup the page wraps in comments
 * is parsed as well. The scrapers expect each row to contain every child element they read.
 */
package me.belratro.request;

import android.net.Uri;

import java.util.ArrayList;

import me.ads.Logger;
import me.ads.info.AudioAlbumsRequest;
import me.ads.info.AudioRecommendationsRequest;
import me.ads.info.AudioSearchRequest;
import me.ads.info.VideoSearchRequest;
import me.ads.user.AudioFile;
import me.ads.user.MediaFile;
import me.ads.user.MediaList;
import me.ads.user.Playlist;
import me.ads.user.VideoFile;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class ResponseParser {
    /**
     * For each videos_row, the ids come from the image link's href. For example, /video-12_345?x
     * is cut at "?", "video" is removed, and the rest splits on "_" into owner -12 and video 345.
     */
    private static MediaList<VideoFile> parseVideoPage(String html) {
        Logger.log("start");
        long time = System.currentTimeMillis();

        html = html.replace("<!--", "");

        MediaList<VideoFile> list = new MediaList<>();

        Document document = Jsoup.parse(html);

        for (Element row : document.getElementsByClass("videos_row")) {
            Element imageBlock = row.getElementsByClass("img").first();
            Element imageLink = imageBlock.getElementsByClass("image_div").first();
            String href = imageLink.attr("href");
            // The href must contain "?", since indexOf returns -1 otherwise and substring then
            // throws.
            href = href.substring(0, href.indexOf("?"));
            href = href.replace("video", "");
            String ids[] = href.split("_");
            String ownerId = ids[0];
            String videoId = ids[1];
            String thumbnailUrl = imageLink.getElementsByTag("img").first().attr("src");
            thumbnailUrl = absoluteUrl(thumbnailUrl);
            String duration = imageBlock.getElementsByClass("duration").first().text();
            Element info = row.getElementsByClass("info").first();
            Element titleLink = info.getElementsByClass("title").first().getElementsByTag("a").first();
            String title = titleLink.text();
            // Jsoup text() already decodes one layer of entities, and unescapeHtml4 decodes a
            // second. For example, "&amp;amp;" in the markup ends as "&".
            title = StringEscapeUtils.unescapeHtml4(title);

            VideoFile video = new VideoFile(Long.parseLong(videoId), Long.parseLong(ownerId), title, null, MediaFile.parseDuration(duration), thumbnailUrl, null);
            list.add(video);
        }
        Logger.log(System.currentTimeMillis() - time);
        return list;
    }

    /**
     * Fills in only what is missing. //host/x.jpg keeps its host and gains http, while /x.jpg gets
     * host vk.com and scheme http.
     */
    private static String absoluteUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null)
            uri = uri.buildUpon().authority(BaseRequest.VKCOM).build();
        if (uri.getScheme() == null)
            uri = uri.buildUpon().scheme("http").build();
        return uri.toString();
    }

    /**
     * Each .audio row's first input value is cut at the first comma. For example, "5_7,abc" gives
     * "5_7", which becomes the owner id, and its String hashCode becomes the numeric audio id, so
     * rows with equal id strings get equal ids.
     */
    private static MediaList<AudioFile> parseAudioPage(String html) {
        Logger.log("start");
        long time = System.currentTimeMillis();

        MediaList<AudioFile> tracks = new MediaList<>();
        html = html.replace("<!--", "");
        Document document = Jsoup.parse(html);

        for (Element audioRowDiv : document.getElementsByClass("audio")) {
            long audioId;
            String ownerId;

            Element fullIdInput = audioRowDiv.getElementsByTag("input").first();
            String auid = fullIdInput.attr("value");
            auid = auid.split(",")[0];
            audioId = auid.hashCode();
            ownerId = auid;

            String durationString = audioRowDiv.getElementsByClass("duration").first().text();

            Element content = audioRowDiv.getElementsByClass("title_wrap").first();
            Element artistElement = content.getElementsByTag("b").first();
            String artist = artistElement.text();
            artist = StringEscapeUtils.unescapeHtml4(artist);
            String title = content.getElementsByAttributeValueStarting("id", "title").first().text();
            title = StringEscapeUtils.unescapeHtml4(title);

            AudioFile audio = new AudioFile(audioId, null, artist, title, MediaFile.parseDuration(durationString), ownerId, 0L);
            tracks.add(audio);
        }

        Logger.log("time: " + (System.currentTimeMillis() - time));
        Logger.log("size: " + tracks.size());
        return tracks;
    }

    /**
     * Same row handling as parseAudioPage, except the title comes from the "title" class instead
     * of an id starting with "title".
     */
    private static MediaList<AudioFile> parseAudioPageByClass(String html) {
        Logger.log("start");
        long time = System.currentTimeMillis();

        MediaList<AudioFile> tracks = new MediaList<>();
        html = html.replace("<!--", "");
        Document document = Jsoup.parse(html);

        for (Element audioRowDiv : document.getElementsByClass("audio")) {
            long audioId;
            String ownerId;

            Element fullIdInput = audioRowDiv.getElementsByTag("input").first();
            String auid = fullIdInput.attr("value");
            auid = auid.split(",")[0];
            audioId = auid.hashCode();
            ownerId = auid;

            String durationString = audioRowDiv.getElementsByClass("duration").first().text();

            Element content = audioRowDiv.getElementsByClass("title_wrap").first();
            Element artistElement = content.getElementsByTag("b").first();
            String artist = artistElement.text();
            artist = StringEscapeUtils.unescapeHtml4(artist);
            String title = content.getElementsByClass("title").first().text();
            title = StringEscapeUtils.unescapeHtml4(title);

            AudioFile audio = new AudioFile(audioId, null, artist, title, MediaFile.parseDuration(durationString), ownerId, 0L);
            tracks.add(audio);
        }

        Logger.log("time: " + (System.currentTimeMillis() - time));
        Logger.log("size: " + tracks.size());
        return tracks;
    }

    /**
     * The request class decides which sections are read. PlainRequest and AlbumRequest read tracks
     * from section 5's "all" array, and AudioAlbumsRequest and AlbumRequest read albums from
     * section 6. The result is the tracks for PlainRequest, the album list for AudioAlbumsRequest,
     * and the matching tracks for AlbumRequest. Any other class gets null, and a response with
     * fewer sections throws ArrayIndexOutOfBoundsException.
     */
    static Object parseApiResponse(AuthRequest<?> request, String html) throws JSONException {
        Logger.log("start");
        long time = System.currentTimeMillis();
        String sections[] = html.split("<!>");
        Object result = null;
        MediaList<AudioFile> audioList = new MediaList<>();
        if (request instanceof PlainRequest || request instanceof AlbumRequest) {
            JSONObject audioJson = new JSONObject(sections[5]);
            JSONArray entries = audioJson.getJSONArray("all");
            for (int i = 0; i < entries.length(); ++i) {
                JSONArray entry = entries.getJSONArray(i);
                // Entries are positional arrays: 1 id, 2 owner, 4 duration, 5 artist, 6 title.
                // Index 8 is parsed as a long and passed last; AlbumRequest results are later
                // filtered by getAlbumId().
                AudioFile audio = new AudioFile(entry.getLong(1), StringEscapeUtils.unescapeHtml4(entry.getString(5)), StringEscapeUtils.unescapeHtml4(entry.getString(6)), MediaFile.parseDuration(entry.getString(4)), entry.getString(2), 0L, Long.parseLong(entry.getString(8)));
                audioList.add(audio);
            }
        }

        ArrayList<Playlist> playlists = new ArrayList<>();
        if (request instanceof AudioAlbumsRequest || request instanceof AlbumRequest) {
            // optJSONObject gives null when "albums" is absent, which leaves the list empty. Each
            // album is looked up by its key name, and its id is read as an int.
            JSONObject albums = new JSONObject(sections[6]).optJSONObject("albums");
            if (albums != null) {
                JSONArray names = albums.names();
                for (int i = 0; i < names.length(); ++i) {
                    JSONObject albumJson = albums.getJSONObject(names.getString(i));
                    Playlist album = new Playlist(albumJson.getInt("id"), albumJson.getString("title"));
                    playlists.add(album);
                }
            }
        }

        if (request instanceof PlainRequest) {
            result = audioList;
        } else if (request instanceof AudioAlbumsRequest) {
            result = playlists;
        } else if (request instanceof AlbumRequest) {
            ArrayList<AudioFile> albumTracks = new ArrayList<>();
            // album_id must be a numeric string in the params. For example, album_id 77 keeps only
            // the tracks whose getAlbumId() is 77.
            long albumId = Long.parseLong((String) request.params.get("album_id"));
            for (AudioFile audio : audioList)
                if (audio.getAlbumId() == albumId)
                    albumTracks.add(audio);
            result = albumTracks;
        }
        Logger.log("time: " + (System.currentTimeMillis() - time));
        return result;
    }

    /**
     * Checks the classes in order, so the first match wins. Recommendations and popular pages both
     * use the class-based title parser, and any other request gets null.
     */
    public static MediaList<? extends MediaFile> parseForRequest(String content, AuthRequest<?> request) {
        if (request instanceof AudioSearchRequest) {
            return parseAudioPage(content);
        } else if (request instanceof VideoSearchRequest) {
            return parseVideoPage(content);
        } else if (request instanceof AudioRecommendationsRequest) {
            return parseAudioPageByClass(content);
        } else if (request instanceof PopularAudioRequest) {
            return parseAudioPageByClass(content);
        }

        return null;
    }
}
