/*
 * Runs one metadata lookup per thread object: the caller builds it with a path and a listener,
 * then starts it. Every listener call happens on whichever thread runs run(), so with start() that
 * is the lookup thread and never the UI thread.
 */
package com.lanrovo.amalmaher.one;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks a track up on its own thread. It opens the path (a URL; a path with no scheme is a local
 * file; http(s) with a HEAD request) and reports a TrackInfo of what it got. On a failure it calls
 * onError, with -3 when the file is not there and -1 otherwise, and then onTrackInfo(null).
 */
final class TrackInfoProvider extends Thread
{

	interface ResultListener
	{
		void onTrackInfo(TrackInfo track);

		void onError(String errorMessage, int status);
	}

	@Override
	public final void run()
	{
		try
		{
			URL url = (Uri.parse(path).getScheme() != null) ? new URL(path) : new File(path).toURI().toURL();
			URLConnection connection = url.openConnection();
			if(connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection) connection;
				// HEAD asks only for headers, so the type, length and date arrive without the
				// audio body.
				http.setRequestMethod("HEAD");
				int code = http.getResponseCode();
				// A 404 is singled out so that the listener gets status -3, as it does for a
				// missing local file, while every other code from 400 up gets -1.
				if(code == HttpURLConnection.HTTP_NOT_FOUND)
				{
					throw new FileNotFoundException(path);
				}
				if(code >= 400)
				{
					throw new IOException("HTTP " + code + " " + http.getResponseMessage());
				}
			} else
			{
				// Throws FileNotFoundException for a missing file.
				connection.getInputStream().close();
			}
			// All three values come from the same connection, so for HTTP they are the HEAD
			// reply's headers.
			listener.onTrackInfo(new TrackInfo(connection.getContentType(), connection.getContentLength(), connection.getLastModified()));
		} catch(FileNotFoundException e)
		{
			listener.onError(e.getMessage(), -3);
			// onTrackInfo(null) follows every onError, so a listener that waits only on
			// onTrackInfo still learns that the lookup ended.
			listener.onTrackInfo(null);
		} catch(IOException e)
		{
			listener.onError(e.toString(), -1);
			listener.onTrackInfo(null);
		}
	}

	TrackInfoProvider(String trackPath, ResultListener resultListener)
	{
		// The fixed name marks these threads in thread listings.
		super("TrackInfoProvider");
		path = trackPath;
		listener = resultListener;
	}

	final String path;
	final ResultListener listener;
}
