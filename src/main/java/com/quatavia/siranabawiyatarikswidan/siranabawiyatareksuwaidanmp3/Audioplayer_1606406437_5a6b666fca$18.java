package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

final class Audioplayer_1606406437_5a6b666fca$18 implements Runnable {
	final Audioplayer_1606406437_5a6b666fca this$0;
	final AudioItem item;

	Audioplayer_1606406437_5a6b666fca$18(Audioplayer_1606406437_5a6b666fca audioplayer_1606406437_5a6b666fca, AudioItem audioitem)
	{
		this$0 = audioplayer_1606406437_5a6b666fca;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same field set as the track-info listener but with no details, and here access$5500 runs
		// before infoReady is set.
		this$0.removeDialog(3);
		Audioplayer_1606406437_5a6b666fca.access$5300(this$0);
		Audioplayer_1606406437_5a6b666fca.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = item.path;
		Audioplayer_1606406437_5a6b666fca.access$5100(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
