/*
 * Keeps every download only in static memory, which reset empties between tests, where the device
 * keeps them in its downloads database across restarts of the app.
 */
package standin;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's DownloadManager, a Robolectric shadow registered in
 * robolectric.properties: Robolectric's own never downloads and answers few columns. enqueue
 * fetches the link (through the sites stand-in) to the request's destination on a thread of its
 * own, moving through pending, running and successful or failed; query answers every column the
 * app reads; remove cancels and deletes the file. Each change is notified on
 * content://downloads/my_downloads, as the device does.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager {

    private static final Uri MY_DOWNLOADS = Uri.parse("content://downloads/my_downloads");
    /**
     * Fewer columns than the device's cursor: COLUMN_MEDIAPROVIDER_URI and the others the app
     * doesn't read are absent, so getColumnIndexOrThrow on them throws IllegalArgumentException.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
            DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP};

    private static final Map<Long, Download> downloads = new LinkedHashMap<>();
    private static long lastId;

    /**
     * While true, downloads stand still, as on a stalled network: new ones wait, pending, and
     * running ones get no further.
     */
    public static volatile boolean hold;

    /**
     * While true, running downloads past half their size go on a byte at a time, as on a slow
     * network.
     */
    public static volatile boolean slow;

    static class Download {
        long id;
        String title, description, uri, localUri, mediaType;
        File file;
        /**
         * No download here ever reaches STATUS_PAUSED: a held one stays pending or running, where
         * the device would report it paused while waiting for a network.
         */
        volatile int status = DownloadManager.STATUS_PENDING, reason;
        volatile long total = -1, bytes, modified;
        volatile boolean removed;
        int notificationVisibility;

        Object[] row() {
            return new Object[]{id, title, description, uri, localUri, mediaType, status, reason, total, bytes, modified};
        }
    }

    @Resetter
    public static void reset() {
        synchronized (downloads) {
            for (Download download : downloads.values()) download.removed = true;
            downloads.clear();
        }
        hold = false;
        slow = false;
    }

    /**
     * Notification visibility the app asked for on download id.
     */
    public static int notificationVisibility(long id) {
        synchronized (downloads) {
            return downloads.get(id).notificationVisibility;
        }
    }

    /**
     * Downloads not yet at an end.
     */
    public static int active() {
        int active = 0;
        synchronized (downloads) {
            for (Download download : downloads.values()) {
                if (download.status == DownloadManager.STATUS_PENDING || download.status == DownloadManager.STATUS_RUNNING) active++;
            }
        }
        return active;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        final Download download = new Download();
        synchronized (downloads) {
            download.id = ++lastId;
            downloads.put(download.id, download);
        }
        download.title = String.valueOf(shadow.getTitle());
        // A request without a description has none on the device either.
        download.description = shadow.getDescription() == null ? null : shadow.getDescription().toString();
        download.uri = shadow.getUri().toString();
        // The request must carry a destination, where the device puts a request without one in its
        // own download cache.
        download.file = new File(shadow.getDestination().getPath());
        download.localUri = Uri.fromFile(download.file).toString();
        download.notificationVisibility = shadow.getNotificationVisibility();
        download.modified = System.currentTimeMillis();
        Thread thread = new Thread(() -> fetch(download), "download-" + download.id);
        thread.setDaemon(true);
        thread.start();
        return download.id;
    }

    private static void fetch(Download download) {
        notifyChange(download);
        HttpURLConnection connection = null;
        try {
            while (hold && !download.removed) Thread.sleep(20);
            if (download.removed) return;
            connection = (HttpURLConnection) new URL(download.uri).openConnection();
            int code = connection.getResponseCode();
            if (code >= 400) {
                end(download, DownloadManager.STATUS_FAILED, code);
                return;
            }
            download.total = connection.getContentLengthLong();
            // Always the server's type, even when the request set one with setMimeType, which the
            // device reports instead.
            download.mediaType = connection.getContentType();
            download.status = DownloadManager.STATUS_RUNNING;
            notifyChange(download);
            download.file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
                byte[] buffer = new byte[512];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Held past half its size, a download goes on a byte at a time.
                    for (int done = 0; done < n; ) {
                        while (hold && !download.removed) Thread.sleep(20);
                        if (download.removed) return;
                        int step = slow && download.bytes * 2 >= download.total ? 1 : n - done;
                        out.write(buffer, done, step);
                        done += step;
                        download.bytes += step;
                        download.modified = System.currentTimeMillis();
                        notifyChange(download);
                        if (step == 1) Thread.sleep(50);
                    }
                }
            }
            if (download.removed) return;
            end(download, DownloadManager.STATUS_SUCCESSFUL, 0);
        } catch (Exception e) {
            // Every exception, from the network or from writing the file, gives
            // ERROR_HTTP_DATA_ERROR, where the device reports file faults with other reasons such
            // as ERROR_FILE_ERROR.
            end(download, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static void end(Download download, int status, int reason) {
        if (download.removed) return;
        download.reason = reason;
        download.status = status;
        download.modified = System.currentTimeMillis();
        notifyChange(download);
    }

    /**
     * One change at a time, as the device's one-way calls reach an observer.
     */
    private static synchronized void notifyChange(Download download) {
        if (download.removed) return;
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Uri.withAppendedPath(MY_DOWNLOADS, String.valueOf(download.id)), null);
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        List<Download> gone = new ArrayList<>();
        synchronized (downloads) {
            for (long id : ids) {
                Download download = downloads.remove(id);
                if (download != null) gone.add(download);
            }
        }
        for (Download download : gone) {
            download.file.delete();
            removed++;
            notifyChange(download);
            download.removed = true;
        }
        return removed;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        List<Download> all;
        synchronized (downloads) {
            all = new ArrayList<>(downloads.values());
        }
        // The newest change first, the order a query has by default on the device.
        all.sort((a, b) -> a.modified != b.modified ? Long.compare(b.modified, a.modified) : Long.compare(b.id, a.id));
        synchronized (downloads) {
            for (Download download : all) {
                if (ids != null && !contains(ids, download.id)) continue;
                if (statusFlags != null && (statusFlags & download.status) == 0) continue;
                cursor.addRow(download.row());
            }
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long one : ids) {
            if (one == id) return true;
        }
        return false;
    }
}
