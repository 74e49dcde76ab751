/*
 * Static helpers that AudioPlayerTest and PlaylistManagerTest share. Call reset before a test
 * registers receivers, runStarted only after the app has queued a service start, and waitFor
 * whenever another thread must post back to the main thread. Nothing here keeps state of its own;
 * the server and recorders belong to the tests that create them.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app in a test: runs IntentServices on their worker threads, delivers
 * what was posted to the main thread, records local broadcasts, and serves files over HTTP.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Static state outlives a test: the local broadcast manager, with the receivers of earlier
     * tests' components, and the registry of cache maps.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "registry", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and starts the IntentService as Android does and waits until its worker is done. */
    static <T extends IntentService> T run(Class<T> type, Intent intent) {
        // Start id 1 and no flags; startCommand hands the intent to the IntentService's worker
        // queue.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // The worker looper is a private field of IntentService; idling it runs the queued job,
        // and idling the main looper afterwards delivers what the job posted.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        idle();
        return service;
    }

    /** Runs the IntentService that the app started last. */
    @SuppressWarnings("unchecked")
    static <T extends IntentService> T runStarted(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        // getNextStartedService has already taken the intent off the queue; the check fails when
        // nothing was queued or the queued start is for another class.
        assertTrue("no started " + type.getSimpleName(), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return run(type, intent);
    }

    /** Waits for work on other threads, delivering what they post to the main thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls 10 ms apart, about five seconds, idling the main looper each time so
        // posts from other threads can make the condition true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Makes a timeout fail the test instead of falling through.
        assertTrue(condition.getAsBoolean());
    }

    /** Records the local broadcasts whose actions start with the prefix. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String prefix, String... names) {
            IntentFilter filter = new IntentFilter();
            for (String name : names)
                filter.addAction(prefix + name);
            // An intent's categories must all appear in the filter, so this lets broadcasts that
            // carry the default category match too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent last(String name) {
            // Searches newest first and returns null when none matches. The leading dot keeps
            // "LOADED" from matching "PLAYLIST_LOADED".
            for (int i = received.size() - 1; i >= 0; i--)
                if (received.get(i).getAction().endsWith("." + name))
                    return received.get(i);
            return null;
        }
    }

    /** Serves each path's body with its content type on 127.0.0.1; other paths are 404. */
    static HttpServer serve(Map<String, String[]> files) throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String[] file = files.get(exchange.getRequestURI().getPath());
            // Bodies are sent as UTF-8; a missing path gets an empty body.
            byte[] body = file == null ? new byte[0] : file[1].getBytes("UTF-8");
            if (file != null)
                exchange.getResponseHeaders().add("Content-Type", file[0]);
            // A length of -1 tells the server no body follows the 404; a 200 declares the exact
            // byte count.
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Host() {
    }
}
