/*
 * Provides test helpers that stand in for the parts of a device Robolectric leaves out. start
 * resets static singletons by reflection so that state from one test cannot leak into the next.
 * runStartedServices turns each recorded startService intent into a real IntentService run, and
 * repeats while those runs start more. listen gives tests a log of broadcasts and serve gives them
 * a local HTTP endpoint. Tests call start first, then idle or run services after each action
 * before asserting.
 */
package com.lanrovo.amalmaher.one;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's part under Robolectric: storage mounted, each service that the app starts
 * run from its recorded intent, local broadcasts delivered on the main looper.
 */
final class Device {

    /**
     * A new test's device: the process-wide state of the last test is let go.
     */
    static void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing mInstance makes the next getInstance build a new manager, which drops the
        // receivers registered by earlier tests.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // The static caches field of AudioCacheService is cleared for the same reason.
        clearStatic(AudioCacheService.class, "caches");
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The null target is ignored because both fields are static.
        field.set(null, null);
    }

    static void idle() {
        // Runs every task queued on the main looper, including posted broadcasts and results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each started service, in a new instance, until none is left.
     */
    static void runStartedServices() throws Exception {
        while (runNextService()) ;
    }

    /**
     * Runs the next started service, in a new instance: false when none is left.
     */
    static boolean runNextService() throws Exception {
        // Idling first delivers any pending work that may itself start a service.
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return false;
        // The class is found from the intent's component name, and asSubclass throws if it is not
        // an IntentService.
        Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // handleIntent runs onHandleIntent on this thread, so the service's work is finished
        // before the next line runs.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        idle();
        return true;
    }

    /**
     * The local broadcasts of these actions, as they are delivered.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The filter includes CATEGORY_DEFAULT so that broadcasts sent with that category still
        // match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered, so callers read it only after idling or
        // running services.
        return heard;
    }

    /**
     * A local HTTP server on 127.0.0.1; its URLs are url(server, path).
     */
    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 asks the system for a free port, and url reads back which one it chose.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
