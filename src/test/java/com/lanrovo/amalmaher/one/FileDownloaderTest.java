/*
 * Tests FileDownloader as driven through AudioCacheService. The cases cover a full download into
 * the current cache with its notification, broadcasts and autoplay intent, skipping an item
 * already on disk, failure on an HTML reply or a 404, refusal when storage is unmounted, and
 * cancelling a downloader destroyed midway. A local server sends a 20000-byte body in two writes
 * of 10000 each, and a latch lets one test hold back the second write. The service is started
 * through its controller, and the downloads it requests run through Device.runNextService or on a
 * thread the test creates.
 */
package com.lanrovo.amalmaher.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = AudioCacheServiceTest.EXTRA;
    private static final String CACHE = AudioCacheServiceTest.CACHE;
    /**
     * The handler and the assertions share this array, which the first test fills so that the
     * saved file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * It is counted down by the slow test and always in tearDown, so a handler waiting on /slow
     * never outlives its test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    /**
     * /html answers text/html, /slow sends part of its bytes and waits for release, /gone is 404;
     * any other path is audio.
     */
    @Before
    public void setUp() throws Exception {
        Device.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        server = Device.serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                boolean html = path.startsWith("/html");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // Even /gone sends a body after its 404, so only the status code tells the
                // downloader to fail.
                exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                body.write(AUDIO, 0, 10000);
                // Flushing lets the first half reach the client before the /slow wait, so a test
                // can see a file that is not yet empty.
                body.flush();
                try {
                    // The wait is capped at 10 seconds, so a test that never releases the latch
                    // still ends.
                    if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the handler returns and leaves the response unfinished.
                    return;
                }
                body.write(AUDIO, 10000, AUDIO.length - 10000);
                body.close();
            }
        });
    }

    @After
    public void tearDown() {
        // Releasing before stop frees any handler still blocked on /slow.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        // (byte) i wraps every 256, giving a pattern that a shifted or truncated copy would not
        // match.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        service.selectCache("downloads", false);
        List<Intent> heard = Device.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED");
        String song = Device.url(server, "/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY_INTENT carries the PendingIntent that is expected to be sent when the download
        // finishes, and the test later finds its test.PLAY broadcast.
        controller.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // The second URI also ends in song.mp3, so both downloads want the same file name.
        assertTrue(service.requestDownload(Device.url(server, "/other/song.mp3")));
        // Running only two queued services lets the test look at the progress notification before
        // the remaining work runs.
        Device.runNextService();
        Device.runNextService();
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        Device.runStartedServices();

        File file = new File(service.getPath(song));
        assertEquals("song.mp3", file.getName());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The second download is saved as song-1.mp3 because the first one already holds song.mp3.
        assertEquals("song-1.mp3", new File(service.getPath(Device.url(server, "/other/song.mp3"))).getName());
        assertEquals(CACHE + "broadcast.DOWNLOADING", heard.get(0).getAction());
        assertEquals(song, heard.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), heard.get(1).getStringExtra(EXTRA + "TO_PATH"));
        // SAVED is the last broadcast heard, so the cache is saved after the downloads it records.
        assertEquals(CACHE + "broadcast.SAVED", heard.get(heard.size() - 1).getAction());
        assertTrue(service.isInCache(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
        // The first broadcast the app sends is the autoplay PendingIntent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void anItemInCacheWithItsFileIsNotDownloadedAgain() throws Exception {
        String song = Device.url(server, "/song.mp3");
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(song, "kept.mp3");
        map.setInCache(song, true);
        map.write(app, "cache");
        service.selectCache("cache", false);
        Device.runStartedServices();
        // The map already marks kept.mp3 as in cache, and creating the empty file makes it present
        // on disk, which is what makes the request skip the download.
        new File(service.getPath(song)).getParentFile().mkdirs();
        new File(service.getPath(song)).createNewFile();
        List<Intent> already = Device.listen(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertTrue(service.requestDownload(song));
        Device.idle();
        assertEquals(service.getPath(song), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // No downloader was started and no foreground notification was shown.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        List<Intent> errors = Device.listen(CACHE + "broadcast.ERROR");
        // /html/page.mp3 answers 200 with text/html, while /gone/song.mp3 answers 404, and each
        // one must end in ERROR.
        for (String path : new String[] {"/html/page.mp3", "/gone/song.mp3"}) {
            String uri = Device.url(server, path);
            service.requestDownload(uri);
            Device.runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // A failed download leaves no file behind, not even the part it wrote.
            assertFalse(new File(service.getPath(uri)).exists());
        }
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, requestDownload returns false and the service leaves the
        // foreground.
        assertFalse(service.requestDownload(Device.url(server, "/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloaderDestroyedMidwayCancels() throws Exception {
        String uri = Device.url(server, "/slow/song.mp3");
        service.requestDownload(uri);
        Device.idle();
        // The downloader is run by hand on its own thread, so the test can destroy it while the
        // /slow response is held back.
        final Intent request = shadowOf(app).getNextStartedService();
        final IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.get().onHandleIntent(request);
            }
        });
        worker.start();
        File file = new File(service.getPath(uri));
        // Waits up to 5 seconds (200 times 25 ms) for the first 10000 bytes to reach the file.
        for (int i = 0; i < 200 && file.length() == 0; i++) Thread.sleep(25);
        assertTrue(file.length() > 0);
        // destroy runs while onHandleIntent is still blocked waiting for the second half.
        downloader.destroy();
        // Releasing the second half lets the blocked read return, so the worker can see that it
        // was cancelled and stop.
        release.countDown();
        worker.join(10000);
        Device.idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        // The cancel is recorded as CANCELLED and the partial file is deleted.
        assertFalse(file.exists());
    }
}
