/*
 * Callback for delivering a TrackInfo once it has been read.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

/**
 * Given a track's tags once they are read, or null when the track has none.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
