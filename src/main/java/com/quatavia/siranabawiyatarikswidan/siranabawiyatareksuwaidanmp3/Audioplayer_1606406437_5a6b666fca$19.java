package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.widget.Toast;

final class Audioplayer_1606406437_5a6b666fca$19 implements Runnable {
	final Audioplayer_1606406437_5a6b666fca this$0;

	Audioplayer_1606406437_5a6b666fca$19(Audioplayer_1606406437_5a6b666fca audioplayer_1606406437_5a6b666fca)
	{
		this$0 = audioplayer_1606406437_5a6b666fca;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.R.string.unable_to_get_track_info, 1).show();
	}
}
