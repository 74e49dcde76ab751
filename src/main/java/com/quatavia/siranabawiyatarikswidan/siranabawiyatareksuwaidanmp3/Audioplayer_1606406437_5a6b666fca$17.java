package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

final class Audioplayer_1606406437_5a6b666fca$17 implements TrackInfoListener {
	final Audioplayer_1606406437_5a6b666fca this$0;
	final AudioItem item;

	Audioplayer_1606406437_5a6b666fca$17(Audioplayer_1606406437_5a6b666fca audioplayer_1606406437_5a6b666fca, AudioItem audioitem)
	{
		this$0 = audioplayer_1606406437_5a6b666fca;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 opens with the details. A null info blanks artist,
		// album and genre, while title and path always come from the item.
		this$0.removeDialog(3);
		Audioplayer_1606406437_5a6b666fca.access$5300(this$0);
		this$0.infoTitle = item.title;
		if (info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = item.path;
		Audioplayer_1606406437_5a6b666fca.access$5100(this$0);
		this$0.infoReady = true;
		Audioplayer_1606406437_5a6b666fca.access$5500(this$0);
		this$0.showDialog(2);
	}
}
