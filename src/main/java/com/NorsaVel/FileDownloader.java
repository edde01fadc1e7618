/*
 * Downloads each request on the service's single worker thread. Every request gets local
 * broadcasts: DOWNLOADING, then throttled PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. An
 * existing file is refused unless OVERWRITE is set. A 200 response whose type is listed as
 * unacceptable is refused too. cancelledUris is shared between the main thread, which marks a
 * cancel on arrival, and the worker thread, which checks it before starting and after each read. A
 * partly written file is always deleted before the final broadcast goes out.
 */
package com.NorsaVel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one download at a time, and reports each step
 * as a local broadcast that echoes the request's uri, path, cache filename and autoplay extras.
 * CANCEL is acted on in onStartCommand, so it reaches a download that runs or waits in the queue.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.exampleapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.exampleapp.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.exampleapp.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.exampleapp.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.exampleapp.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.exampleapp.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.exampleapp.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.exampleapp.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.exampleapp.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.exampleapp.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.exampleapp.extra.OVERWRITE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.exampleapp.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.exampleapp.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.exampleapp.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.exampleapp.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.exampleapp.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.exampleapp.extra.ERROR_MESSAGE";
    /** Least time between two PROGRESS broadcasts after the first. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** URIs whose CANCEL has arrived but not yet left the queue; read by the worker thread. */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
        // only runs after every earlier request has finished, so the mark must be set here to
        // reach a running or waiting download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                cancelledUris.add(uri);
        }
        // The CANCEL is queued too, behind the downloads it must reach, and clears its mark there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // When CANCEL reaches the front of the queue, every earlier download of that URI has
            // already seen the mark. Clearing it lets later downloads of the same URI run.
            cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        download(intent);
    }

    private void download(Intent request)
    {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        String path = request.getStringExtra(EXTRA_TO_PATH);
        // A download cancelled while it waited in the queue is not started.
        if (cancelledUris.contains(uri))
        {
            send(createResult(BROADCAST_CANCELLED, request));
            return;
        }
        File file = new File(path);
        // OVERWRITE defaults to false. An existing file then ends the request with ERROR and no
        // DOWNLOADING broadcast.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists())
        {
            send(createError(request, getString(R.string.download_file_exists, path)));
            return;
        }
        send(createResult(BROADCAST_DOWNLOADING, request));

        Intent result;
        HttpURLConnection connection = null;
        OutputStream out = null;
        boolean written = false;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request and reads the status. The body is only opened in
            // the success branch.
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            if (mimeType != null)
            {
                // Parameters such as "; charset=UTF-8" are not part of the type.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            }
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status other than 200, including another 2xx code, ends in ERROR, and nothing is
            // written.
            if (code != HttpURLConnection.HTTP_OK)
            {
                result = createError(request, getString(R.string.download_http_error, code, connection.getResponseMessage()));
            }
            else if (mimeType != null && unacceptableTypes != null && unacceptableTypes.contains(mimeType))
            {
                result = createError(request, getString(R.string.download_unacceptable_type, mimeType));
            }
            else
            {
                // getContentLength gives -1 when the length is unknown, so total becomes 0.
                // Receivers must treat a total of 0 as unknown.
                long total = Math.max(connection.getContentLength(), 0);
                InputStream in = connection.getInputStream();
                out = new FileOutputStream(file);
                // The flag is set as soon as the file is opened. A failure or cancel at any later
                // point then deletes the file.
                written = true;
                byte[] buffer = new byte[8192];
                long done = 0;
                // A value of -1 makes the first chunk always broadcast.
                long lastProgress = -1;
                boolean cancelled = false;
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // The check comes before the write, so a cancel seen here leaves the current
                    // chunk unwritten. A cancel that arrives after the last read still ends in
                    // DOWNLOADED.
                    if (cancelledUris.contains(uri))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // With chunks at 0, 200 and 600 ms, PROGRESS goes out at 0 and at 600.
                    if (lastProgress < 0 || now - lastProgress >= PROGRESS_INTERVAL_MS)
                    {
                        lastProgress = now;
                        Intent progress = createResult(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
                // Closing inside the try turns a failed close into an IOException, so the result
                // is ERROR and the file is deleted. Setting out to null keeps finally from closing
                // the stream again.
                out.close();
                out = null;
                if (cancelled)
                {
                    result = createResult(BROADCAST_CANCELLED, request);
                }
                else
                {
                    // Only a full read followed by a clean close keeps the file.
                    written = false;
                    result = createResult(BROADCAST_DOWNLOADED, request);
                }
            }
        }
        catch (IOException e)
        {
            // This also covers a malformed URL, since MalformedURLException is an IOException.
            // toString gives the exception class and its message.
            result = createError(request, e.toString());
        }
        finally
        {
            // The stream is still open here only when an exception was thrown between opening and
            // closing it.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // The file is deleted below.
                }
            }
            if (connection != null)
                connection.disconnect();
        }
        // A file that was not finished is not left in the cache folder.
        if (written)
            file.delete();
        // The result goes out after any deletion, so a CANCELLED or ERROR receiver never finds a
        // partial file.
        send(result);
    }

    /**
     * Copies the request's uri, path, cache filename and autoplay flag into the broadcast, so
     * receivers can match it to their request. The autoplay PendingIntent is added only when the
     * request had one.
     */
    private Intent createResult(String action, Intent request)
    {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        result.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null)
            result.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        return result;
    }

    private Intent createError(Intent request, String message)
    {
        Intent result = createResult(BROADCAST_ERROR, request);
        result.putExtra(EXTRA_ERROR_MESSAGE, message);
        return result;
    }

    private void send(Intent intent)
    {
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
