/*
 * Streams an HTTP response body into a file. It checks the status and content type before anything
 * is written, and reports the length and periodic progress to a listener that can stop it. The
 * file is deleted whenever the download doesn't run to its end.
 */
package com.bravenix.pop.rezare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, telling a listener of its progress.
 */
final class UrlDownloader {

    interface Listener {
        /** How many bytes apart progress is reported. */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** @return true to stop the download */
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * @throws IOException on a failed connection, a status that is not a success, or a content
     *                     type in the unacceptable list
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, throws before the file is opened.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ";" are dropped and the comparison ignores case, so "Text/HTML;
                // charset=utf-8" matches "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            // The length is -1 when the server sends none, so the listener may be given an unknown
            // total.
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Each report waits until at least one interval of bytes has arrived since the
                    // last one. With an interval of 20000 and full 8192-byte reads, reports come
                    // at 24576 and then at 49152 bytes.
                    if (total - reported >= listener.getProgressInterval()) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            return;
                        }
                    }
                }
                // The final report always comes, even below the interval. If the listener answers
                // true here, the whole file is still discarded.
                complete = !listener.onProgress(total);
            } finally {
                out.close();
                // A download that does not finish, stopped or failed, leaves no file behind.
                if (!complete) {
                    file.delete();
                }
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
