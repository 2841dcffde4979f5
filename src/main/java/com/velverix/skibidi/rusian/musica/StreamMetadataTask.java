package com.velverix.skibidi.rusian.musica;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Fetches the /7.html status page of the SHOUTcast server behind a stream URL. On success the
 * listener gets the metadata; on failure it gets onError and then StreamMetadata.empty(), so the
 * screen's progress dialog always closes.
 */
final class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {

    /**
     * BAD_URL and NOT_SHOUTCAST are permanent, so callers remember the stream URL and do not ask
     * again; NETWORK is transient.
     */
    static final int ERROR_BAD_URL = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_NOT_SHOUTCAST = -3;

    /** Called on the UI thread. After onError, onMetadata follows with StreamMetadata.empty(). */
    interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        URL statusUrl;
        try {
            URL url = new URL(streamUrl);
            String scheme = url.getProtocol();
            if ((!"http".equals(scheme) && !"https".equals(scheme)) || url.getHost().length() == 0) {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            statusUrl = new URL(scheme, url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status >= 500 ? ERROR_NETWORK
                        : ERROR_NOT_SHOUTCAST;
                return null;
            }
            StreamMetadata metadata = StreamMetadata.parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_NOT_SHOUTCAST;
            }
            return metadata;
        } catch (ConnectException | UnknownHostException e) {
            // no station answers at that address: asking again would not help
            errorCode = ERROR_BAD_URL;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void deliver(StreamMetadata result) {
        if (result != null) {
            listener.onMetadata(result);
        } else {
            listener.onError(streamUrl, errorCode);
            listener.onMetadata(StreamMetadata.empty());
        }
    }
}
