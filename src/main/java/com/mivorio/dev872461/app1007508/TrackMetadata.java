/*
 * Holds one track's artist, album and year as fixed values set by the constructor.
 */
package com.mivorio.dev872461.app1007508;

/**
 * Tags of one track.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
