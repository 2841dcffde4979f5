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

    private static final int TIMEOUT_MS = 10000;

    private final MetadataTask2.onTrack listener;
    private String streamUrl;
    private int errorCode;

    StreamMetadataTask(MetadataTask2.onTrack listener) {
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
                errorCode = MetadataTask2.ERROR_BAD_URL;
                return null;
            }
            statusUrl = new URL(scheme, url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = MetadataTask2.ERROR_BAD_URL;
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
                errorCode = status >= 500 ? MetadataTask2.ERROR_NETWORK
                        : MetadataTask2.ERROR_NOT_SHOUTCAST;
                return null;
            }
            StreamMetadata metadata = StreamMetadata.parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                errorCode = MetadataTask2.ERROR_NOT_SHOUTCAST;
            }
            return metadata;
        } catch (ConnectException | UnknownHostException e) {
            // no station answers at that address: asking again would not help
            errorCode = MetadataTask2.ERROR_BAD_URL;
            return null;
        } catch (IOException e) {
            errorCode = MetadataTask2.ERROR_NETWORK;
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
