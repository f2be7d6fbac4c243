/*
 * Drives the Audio271761 activity under Robolectric. One test checks that the bundled track titles
 * are saved on first start and loaded back on a later start. The other checks that a click shows a
 * progress dialog, then either a details dialog or an error toast. Device.start resets shared
 * static state before each test, and Device.runStartedServices runs the services the activity
 * starts, because Robolectric only records them. Results from background lookups are awaited by
 * polling a flag or the toast while the main looper is idled.
 */
package com.lanrovo.amalmaher.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.format.Formatter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {

    @Before
    public void setUp() throws Exception {
        Device.start();
    }

    /**
     * Reads each list row's item as a String, so it relies on the adapter holding plain titles.
     */
    private static String[] titles(Audio271761 activity) {
        ListView list = activity.findViewById(android.R.id.list);
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = (String) list.getItemAtPosition(i);
        return titles;
    }

    private static AlertDialog details(Audio271761 activity) {
        // Id 2 is the details dialog, while id 3 is the dialog shown during a lookup and gone once
        // it finishes.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Polls up to 400 times at 25 ms, about ten seconds, and idles the main looper each time so
     * that results posted from worker threads get delivered. On timeout it returns quietly and
     * leaves the assertions that follow to fail.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            Device.idle();
        }
    }

    @Test
    public void firstStartSavesTheBundledTracksAndALaterStartLoadsThem() throws Exception {
        ActivityController<Audio271761> first = Robolectric.buildActivity(Audio271761.class).setup();
        Device.runStartedServices();
        String[] bundled = first.get().getResources().getStringArray(R.array.track_titles);
        assertArrayEquals(bundled, titles(first.get()));
        first.destroy();

        // Clearing the in-memory playlist makes the second activity load what the first one saved
        // instead of reusing the object.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        Audio271761 later = Robolectric.buildActivity(Audio271761.class).setup().get();
        Device.runStartedServices();
        // FRESH is the status expected once the saved playlist has been loaded again.
        assertEquals(PlaylistManagerStatus.FRESH, Audio271761_PlaylistManager.getStatus(later));
        assertArrayEquals(bundled, titles(later));
    }

    @Test
    public void aClickShowsTheTracksDetails() throws Exception {
        // This value must match the Last-Modified header sent below, because the expected date
        // text is formatted from it.
        final long modified = 1700000000000L;
        HttpServer server = Device.serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (exchange.getRequestURI().getPath().equals("/known.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.getResponseHeaders().set("Content-Length", "123456");
                    exchange.getResponseHeaders().set("Last-Modified", "Tue, 14 Nov 2023 22:13:20 GMT");
                }
                // Every path answers 200 with no body, since -1 means no content. Only /known.mp3
                // carries type, length and date, so /unknown yields a TrackInfo with all three
                // unknown.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        String known = Device.url(server, "/known.mp3");
        String unknown = Device.url(server, "/unknown");
        // The three tracks are an HTTP track with headers, an HTTP track without headers and a
        // local path that does not exist.
        Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("id", "name").addTracks(
                new String[] {known, unknown, "/no/such/track.mp3"}, new String[] {"Known", "Unknown", "Missing"}, null, null).build());
        final Audio271761 activity = Robolectric.buildActivity(Audio271761.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // detailsReady is an activity field that the test polls, and it is reset by hand before
        // the next click.
        Callable<Boolean> ready = () -> activity.detailsReady;

        list.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(activity).getDialogById(3));
        waitFor(ready);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Known", shadowOf(details(activity)).getTitle());
        // The message holds the type, the formatted size, the formatted date and the path, one per
        // line.
        assertEquals("audio/mpeg\n" + Formatter.formatFileSize(activity, 123456) + "\n"
                + DateFormat.getDateTimeInstance().format(new Date(modified)) + "\n" + known,
                shadowOf(details(activity)).getMessage());

        activity.detailsReady = false;
        list.performItemClick(null, 1, 1);
        waitFor(ready);
        assertEquals("Unknown", shadowOf(details(activity)).getTitle());
        // With no headers only the path is shown, so unknown parts add no lines at all.
        assertEquals(unknown, shadowOf(details(activity)).getMessage());

        list.performItemClick(null, 2, 2);
        // The missing local file makes the lookup fail, which ends in a toast and never in a
        // details dialog.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.lastErrorMessage);
        assertNull(shadowOf(activity).getDialogById(3));
        // stop(0) shuts the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
