package com.velverix.skibidi.rusian.musica;

import java.util.Locale;

/**
 * Status of a SHOUTcast v1 station as reported by its /7.html page: listener counts, whether the
 * source is on air, the bitrate and the song now playing.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no metadata" instance; callers compare with it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html body: inside body, "current,status,peak,max,unique,bitrate,song title",
     * where the title may itself contain commas. Returns null when the page is not of that form.
     */
    static StreamMetadata parse(String sevenHtml) {
        if (sevenHtml == null) {
            return null;
        }
        String lower = sevenHtml.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag < 0) {
            return null;
        }
        int start = lower.indexOf('>', bodyTag);
        if (start < 0) {
            return null;
        }
        start++;
        int end = lower.indexOf("</body", start);
        if (end < 0) {
            end = sevenHtml.length();
        }
        String[] fields = sevenHtml.substring(start, end).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
