package com.mivorio.dev872461.app1007508;

final class Audio567502$17 implements TrackMetadataListener {
    final Audio567502 outer;
    final AudioItem item;

    Audio567502$17(Audio567502 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata info)
    {
        // Dialog 3 is removed before the info fields are filled.
        outer.removeDialog(3);
        Audio567502.access$4500(outer);
        outer.infoTitle = item.title;
        // When info is null, album, artist and year are set to empty strings, never null.
        if (info != null)
        {
            outer.infoAlbum = info.album;
            outer.infoArtist = info.artist;
            outer.infoYear = info.year;
        } else
        {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoYear = "";
        }
        outer.infoDescription = "";
        outer.infoUrl = item.uri;
        Audio567502.access$4300(outer);
        // showDialog(2) is called last, after every info field and the loaded flag are set.
        outer.trackInfoLoaded = true;
        Audio567502.access$4700(outer);
        outer.showDialog(2);
    }
}
