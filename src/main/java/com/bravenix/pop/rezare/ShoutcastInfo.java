/*
 * Turns the comma-separated line of a stream server's status page into a status object. parse
 * strips the markup and fills a fresh instance, while empty() hands out one shared instance to
 * callers with nothing to show.
 */
package com.bravenix.pop.rezare;

import java.util.regex.Pattern;

/**
 * The status of a SHOUTcast stream, as its server's status page (/7.html) gives it: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and song
 * title, comma-separated.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    /**
     * Matches any markup tag, so "<body>3,1</body>" is read as "3,1".
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared instance for no information. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** @return the status the page holds, or null for a page that isn't one */
    static ShoutcastInfo parse(String page) {
        // The limit of 7 keeps commas inside the song title: "3,1,10,100,2,128,A, B" gives a
        // seventh field of "A, B".
        String[] fields = TAG.matcher(page).replaceAll("").trim().split(",", 7);
        // A line with fewer than seven fields, or with a number below that doesn't parse, is not a
        // status line.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
