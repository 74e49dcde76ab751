package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

final class Audioplayer_1606406437_5a6b666fca$16 implements MediaResolver.Callback {
	final Audioplayer_1606406437_5a6b666fca this$0;
	final AudioItem item;

	Audioplayer_1606406437_5a6b666fca$16(
	 Audioplayer_1606406437_5a6b666fca audioplayer_1606406437_5a6b666fca, AudioItem audioitem)
	{
		this$0 = audioplayer_1606406437_5a6b666fca;
		item = audioitem;
	}

	@Override
	public final void onResult(MediaResult tracks)
	{
		Audioplayer_1606406437_5a6b666fca.access$3300(this$0, item, tracks);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 record the message; any other code leaves lastErrorMessage
		// unchanged.
		if (i == -3 || i == -1)
		{
			this$0.lastErrorMessage = s;
		}
	}
}
