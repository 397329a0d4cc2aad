package com.mivorio.dev872461.app1007508;

final class Audio567502$18 implements Runnable {
    final Audio567502 outer;
    final AudioItem item;

    Audio567502$18(Audio567502 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Used when track info cannot be fetched. It shows dialog 2 with only the title and URL.
        // The other fields are left empty.
        outer.removeDialog(3);
        Audio567502.access$4500(outer);
        Audio567502.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoYear = "";
        outer.infoDescription = "";
        outer.infoUrl = item.uri;
        Audio567502.access$4300(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
