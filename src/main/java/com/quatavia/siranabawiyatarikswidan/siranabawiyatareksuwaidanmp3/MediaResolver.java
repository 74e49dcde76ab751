/*
 * Starts a new thread for each resolve call and works out the tracks there. It then posts exactly
 * one callback, result or error, through a Handler on the main looper. The playlist check reads
 * the extension of the URI's path, ignoring case. fetch reads the whole playlist as UTF-8 text,
 * and entries turns its lines into absolute URIs.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a track's path into what to play, on a worker thread, and answers on the main thread.
 * A playlist file (.m3u or .pls) is fetched and read into its entries; any other path resolves
 * to itself. Error codes: -1 the source can't be fetched or read, -3 it holds nothing playable,
 * -2 anything else that fails.
 */
final class MediaResolver
{
	interface Callback
	{
		void onResult(MediaResult result);

		void onError(String message, int code);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	MediaResolver(Context context)
	{
		// Only the application context is held, so the worker thread keeps no shorter-lived
		// context alive.
		this.context = context.getApplicationContext();
	}

	void resolve(final String path, final Callback callback)
	{
		new Thread(() -> {
			// The path itself is the answer for any path that isn't a playlist; code 0 means
			// success.
			List<String> tracks = Collections.singletonList(path);
			String message = null;
			int code = 0;
			try
			{
				String name = String.valueOf(Uri.parse(path).getPath()).toLowerCase(Locale.ROOT);
				if (name.endsWith(".m3u") || name.endsWith(".pls"))
				{
					tracks = entries(path, fetch(path), name.endsWith(".pls"));
					// An empty playlist is reported as an error, so onResult never gets an empty
					// list.
					if (tracks.isEmpty())
					{
						message = "Nothing to play in " + path;
						code = -3;
					}
				}
			} catch (IOException e)
			{
				// getMessage can be null, so onError may receive a null message with code -1.
				message = e.getMessage();
				code = -1;
			} catch (RuntimeException e)
			{
				message = e.toString();
				code = -2;
			}
			// Copied into final locals so the posted lambda can capture them.
			final List<String> result = tracks;
			final String error = message;
			final int errorCode = code;
			handler.post(() -> {
				if (errorCode == 0)
					callback.onResult(new MediaResult(result));
				else
					callback.onError(error, errorCode);
			});
		}).start();
	}

	/**
	 * Reads the whole source into memory. For http and https, a non-200 status becomes an
	 * IOException, which resolve reports as -1. Any other scheme goes through the content
	 * resolver.
	 */
	private String fetch(String path) throws IOException
	{
		InputStream in;
		if (path.startsWith("http://") || path.startsWith("https://"))
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
			in = connection.getInputStream();
		} else
			in = context.getContentResolver().openInputStream(Uri.parse(path));
		try (InputStream stream = in)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) > 0)
				bytes.write(buffer, 0, count);
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The entries of an .m3u (every line that is not a comment) or a .pls (every FileN= line),
	 * relative ones taken against the playlist's own path.
	 */
	private static List<String> entries(String path, String text, boolean pls)
	{
		List<String> entries = new ArrayList<>();
		// Splits on LF or CRLF and trims each line. In a .pls only FileN= lines survive, ignoring
		// case: "File1=song.mp3" yields "song.mp3", while "Title1=x" becomes empty and is skipped.
		for (String line : text.split("\r?\n"))
		{
			line = line.trim();
			if (pls)
				line = line.matches("(?i)file\\d+=.*") ? line.substring(line.indexOf('=') + 1).trim() : "";
			if (!line.isEmpty() && !line.startsWith("#"))
				entries.add(URI.create(path).resolve(line).toString());
		}
		return entries;
	}
}
