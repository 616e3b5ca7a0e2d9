package com.mivorio.dev641680.app742068;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast v1 station's statistics: for the stream URL given to execute, it fetches
 * /7.html on the same host and port and parses the line inside its body,
 * "current,status,peak,max,unique,bitrate,title" (the title may hold commas).
 * <p>
 * The listener always ends with onTrack on the main thread, getting ListenerStats.empty() when
 * there are no statistics. Before that, onStatus(url, code) tells about a station that answered
 * without statistics: the code is the HTTP status when it is not 200, -1 when the answer is not
 * HTTP at all (HttpURLConnection's value for that), and -3 when the page is not the statistics
 * line. -1 and -3 mean that asking the station again is useless. A station that does not answer
 * gets no onStatus. A cancelled task calls back nothing.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ListenerStats> {

    public interface StatusListener {
        void onTrack(ListenerStats stats);

        default void onStatus(String url, int code) {
        }
    }

    private static final String TAG = "ShoutcastInfoTask";
    // SHOUTcast servers answer /7.html only to browsers; other clients get the stream.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    private static final int TIMEOUT_MS = 10000;
    // The page is one short line; a server that sends more (a stream) is not read to its end.
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int NOT_STATS = -3;

    private final StatusListener listener;
    private String url;
    // 0: nothing to report
    private int statusCode;

    public ShoutcastInfoTask(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                statusCode = responseCode;
                return ListenerStats.empty();
            }
            ListenerStats stats = parse(readPage(connection.getInputStream()));
            if (stats == null) {
                statusCode = NOT_STATS;
                return ListenerStats.empty();
            }
            return stats;
        } catch (IOException e) {
            Log.w(TAG, "no statistics for " + url, e);
            return ListenerStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (statusCode != 0) {
            listener.onStatus(url, statusCode);
        }
        listener.onTrack(stats);
    }

    private static String readPage(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The statistics in the page's body, or null when the body is not that line. For example
     * "12,1,40,100,9,128,Artist - Song, live" gives 12 current listeners, online, peak 40, max 100,
     * 9 unique listeners, 128 kbit/s and the title "Artist - Song, live".
     */
    private static ListenerStats parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
