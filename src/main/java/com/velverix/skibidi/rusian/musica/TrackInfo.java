package com.velverix.skibidi.rusian.musica;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of one audio file, as shown in the track-info dialog.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the data source already set on the retriever. Returns null when the file
     * has none of them. The year falls back to the first four digits of the date tag.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (isEmpty(year)) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.length() >= 4 && date.substring(0, 4).matches("[0-9]{4}")) {
                year = date.substring(0, 4);
            }
        }
        if (isEmpty(artist) && isEmpty(album) && isEmpty(year)) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
