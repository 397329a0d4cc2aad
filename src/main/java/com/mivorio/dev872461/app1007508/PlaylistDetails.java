package com.mivorio.dev872461.app1007508;

/**
 * What a playlist carries besides its tracks: the asset folder of its tracks, its modes, and the
 * fields of its source that the playlist managers copy and the saved file keeps. A playlist and
 * the expander that builds it both hold them.
 */
class PlaylistDetails {
    String folder;
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    String author;
    String imageUrl;
    String description;
    String websiteUrl;
    String enclosure;
    String link;
    String type;
    int clickCount;
    String assetBase;
    String assetExtension;
    String imageBase;
    String imageExtension;

    void copyDetails(PlaylistDetails from) {
        folder = from.folder;
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
        author = from.author;
        imageUrl = from.imageUrl;
        description = from.description;
        websiteUrl = from.websiteUrl;
        enclosure = from.enclosure;
        link = from.link;
        type = from.type;
        clickCount = from.clickCount;
        assetBase = from.assetBase;
        assetExtension = from.assetExtension;
        imageBase = from.imageBase;
        imageExtension = from.imageExtension;
    }
}
