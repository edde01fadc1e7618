/*
 * Works on the worker thread: it builds the status page URL from the stream URL, fetches the page
 * with a browser User-Agent and time limits, and parses it. TrackInfoTask's callback then gets the
 * result on the main thread.
 */
package com.NorsaVel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html on the host and port of a live stream. A SHOUTcast v1 server
 * only answers it to a browser-like User-Agent. Any failure gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String>
{
    private static final int TIMEOUT_MILLIS = 15000;

    public ShoutcastInfoTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try
        {
            // Example: "http://host:8000/stream" gives "http://host:8000/7.html"
            URL stream = new URL(params[0]);
            // The path, query and fragment of the stream URL are dropped. A URL with no port gives
            // getPort -1, which keeps the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // readText closes the stream. An HTTP error status of 400 or more makes getInputStream
            // throw IOException, which gives empty info.
            return ShoutcastInfo.parse(StorageUtils.readText(connection.getInputStream()));
        }
        catch (IOException | RuntimeException e)
        {
            // Covers a malformed URL, a timeout, a missing parameter and a failed read alike.
            return ShoutcastInfo.empty();
        }
        finally
        {
            // Null when the URL could not be built or opened.
            if (connection != null)
                connection.disconnect();
        }
    }
}
