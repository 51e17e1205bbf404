// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory), which no registry serves:
// opens an HTTP link with the given User-Agent and fails on a status other than 2xx.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    private final String userAgent;

    /**
     * The bandwidth meter is ignored; unlike ExoPlayer, no transfer is measured.
     */
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return uri -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (userAgent != null && !userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            try {
                int status = connection.getResponseCode();
                // Throws a plain IOException where ExoPlayer throws its
                // InvalidResponseCodeException.
                if (status / 100 != 2) throw new IOException("HTTP " + status + " for " + uri);
                connection.getInputStream().read();
            } finally {
                connection.disconnect();
            }
        };
    }
}
