/*
 * Reads three tags of one audio source with a MediaMetadataRetriever, which is released even when
 * reading fails. Missing tags become empty strings, and a source with all three empty gives null
 * instead of an object.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * A track's tags; a tag the track lacks is "".
 */
final class TrackInfo
{
	String artist;
	String album;
	String genre;

	/**
	 * Reads the tags of the source, off the main thread, since a remote source is fetched.
	 * Returns null when it has none, and throws a RuntimeException when it can't be read.
	 */
	static TrackInfo read(Context context, String path)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(context, Uri.parse(path));
			TrackInfo info = new TrackInfo();
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			// The joined tags are empty only when all three are. An artist with no album or genre
			// still returns an object.
			return (info.artist + info.album + info.genre).isEmpty() ? null : info;
		} finally
		{
			try
			{
				retriever.release();
			} catch (IOException ignored)
			{
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
