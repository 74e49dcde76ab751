/*
 * Holds the list MediaResolver passes to onResult, stored by reference as given.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import java.util.List;

/**
 * What a track's path resolved to: the URIs to play, in order, never none.
 */
final class MediaResult
{
	final List<String> tracks;

	MediaResult(List<String> tracks)
	{
		this.tracks = tracks;
	}
}
