/*
 * Runs as an IntentService, so download requests queue up and are handled one by one on a single
 * worker thread, while cancel requests take effect at once on the main thread. A request names a
 * source URI and a target path. It may add an Accept header, refused MIME type prefixes and an
 * overwrite flag. The body streams into a sibling .part file that is renamed onto the target only
 * when complete. Every outcome goes out as a local broadcast carrying all of the request's extras.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH on a worker thread, one request at a time, and reports each
 * step as a local broadcast that carries the request's extras back: DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    // URIs whose download was cancelled; written on the main thread, read on the worker thread.
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Set in onCreate, before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because onHandleIntent runs requests one at a time and
        // would see this only after the download it targets.
        if (intent != null && "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI");
            if (fromUri != null)
                cancelled.add(fromUri);
        }
        // Every intent, a cancel included, is passed on, so the superclass queues it for
        // onHandleIntent as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; a queued CANCEL has already acted in onStartCommand.
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH");
        // A cancel that arrived while this request waited in the queue stops it before any file or
        // network work. remove also clears the mark, so a later request for the same URI runs.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        // An existing target counts as already downloaded unless OVERWRITE is true; the extra
        // defaults to false.
        if (file.exists() && !intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // The download goes to a part file first, so TO_PATH only ever holds a whole file.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Any failure from here on, a malformed URI or a dropped connection included, ends in
            // the catch below as an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Any status but 200, a 204 or 206 included,
            // becomes an error such as "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.UNACCEPTABLE_MIME_TYPES");
            // Matching is by prefix, so a refused "text/" rejects "text/html; charset=UTF-8". A
            // response with no Content-Type passes every check.
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    if (type.startsWith(refused)) {
                        error(intent, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
            // on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // The mark is checked after each read and before the chunk is written, so a
                    // cancel takes effect within one chunk and the mark is consumed.
                    if (cancelled.remove(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Sends one PROGRESS per chunk. With full 65536-byte reads, a 1,000,000-byte
                    // body gives 16 broadcasts, the last with 1,000,000 done.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TOTAL_BYTES", total);
                    localBroadcastManager.sendBroadcast(progress);
                }
            }
            // A stopped download leaves no part file and does not touch the target.
            if (stopped) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(file)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException("Unable to move " + part + " to " + file);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The action is the broadcast prefix plus the outcome name, for example one ending in
     * broadcast.DOWNLOADED, with every request extra copied in.
     */
    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(Intent request, String name) {
        localBroadcastManager.sendBroadcast(broadcastIntent(request, name));
    }

    /**
     * ERROR also carries ERROR_MESSAGE, the text built by the caller.
     */
    private void error(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
