/*
 * Copies four metadata tags out of a retriever once, at construction, into final fields.
 */
package com.galravik.californiaradio;

import android.media.MediaMetadataRetriever;

/** A track's tags, read with MediaMetadataRetriever (each may be null). */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set; any key the media lacks leaves its
        // field null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
