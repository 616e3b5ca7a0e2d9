package com.mivorio.dev641680.app742068;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP requests of the downloader. Blocking: call from a worker thread.
 */
public class ConnectionHelper {
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told about the bytes written so far; returning true from onProgress stops the download.
     */
    interface ProgressCallback {
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    /**
     * Sends a GET request and returns the connection with the response headers read. Redirects
     * are followed, also from http to https and back. Returns null when the URL is not an http or
     * https URL.
     */
    static HttpURLConnection openConnection(String url, String accept, Map<String, String> extraHeaders, int connectTimeout, int readTimeout) throws IOException {
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = location.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(false);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            String target = connection.getHeaderField("Location");
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
            if (!redirect || target == null) {
                return connection;
            }
            connection.disconnect();
            if (redirects == MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + url);
            }
            location = new URL(location, target);
        }
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types.
     * For example, "text/html; charset=utf-8" matches "text/html".
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file and returns the number of bytes written. The callback
     * gets the total size first (0 when unknown), then the bytes written after every
     * getBufferSize() bytes and at the end. When it asks to stop, or the transfer fails, the
     * partial file is deleted. A response code of 400 or more throws, writing nothing.
     */
    static long writeToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + connection.getURL());
            }
            long totalBytes = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                }
            }
            callback.setTotalBytes(totalBytes);

            int reportSize = callback.getBufferSize();
            long bytes = 0;
            long reported = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                // Reads stop at each multiple of reportSize, so progress is told at exactly those.
                while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, reported + reportSize - bytes))) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= reportSize) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                if (!stopped && bytes != reported) {
                    stopped = callback.onProgress(bytes);
                }
            } catch (IOException e) {
                stopped = true;
                throw e;
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                if (stopped) {
                    file.delete();
                }
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
    }
}
