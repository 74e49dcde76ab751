/*
 * Plain holder for one track; the player service and the player screen read its path and title.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

/**
 * One track of a playlist. The path is the URI the player plays, and the type says how that
 * file is reached.
 */
public class AudioItem {
	public String title;
	public String path;
	public String description;
	public String type;
}
