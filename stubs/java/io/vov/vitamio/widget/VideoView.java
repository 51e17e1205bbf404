// Stand-in for Vitamio (io.vov.vitamio.widget.VideoView), which no registry serves: a view that renders nothing.
// setVideoURI opens the link on a background thread (HTTP with the given "headers" lines, or a local file), then,
// on the main looper, calls onPrepared and onBufferingUpdate(100), or onError when it cannot be read.
// The position runs with the clock while playing; the duration is known for an HLS playlist that ends
// (#EXT-X-ENDLIST, the sum of its #EXTINF), else it is -1.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer mediaPlayer;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private int generation;
    private boolean prepared;
    private boolean playing;
    private long duration = -1;
    private long position;
    private long startedAt;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mediaPlayer = new MediaPlayer(context);
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    public void setVideoURI(final Uri uri, final Map<String, String> headers) {
        stopPlayback();
        final int current = generation;
        new Thread(() -> {
            try {
                long length = open(uri, headers);
                handler.post(() -> onOpened(current, length));
            } catch (Exception e) {
                Log.w("VideoView", "cannot open " + uri, e);
                handler.post(() -> {
                    if (current == generation && onErrorListener != null) {
                        onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                });
            }
        }).start();
    }

    private void onOpened(int current, long length) {
        if (current != generation) return;
        prepared = true;
        duration = length;
        if (onPreparedListener != null) onPreparedListener.onPrepared(mediaPlayer);
        if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(mediaPlayer, 100);
    }

    private static long open(Uri uri, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        if (uri.getScheme() == null || uri.getScheme().equals("file")) {
            in = new FileInputStream(uri.getPath());
        } else {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (headers != null && headers.get("headers") != null) {
                for (String line : headers.get("headers").split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) connection.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new IOException("HTTP " + status + " for " + uri);
            in = connection.getInputStream();
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            char[] head = new char[7];
            if (reader.read(head, 0, 7) < 7 || !new String(head).equals("#EXTM3U")) return -1;
            double seconds = 0;
            boolean ends = false;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                if (line.startsWith("#EXT-X-ENDLIST")) ends = true;
            }
            return ends ? (long) (seconds * 1000) : -1;
        } finally {
            in.close();
            if (connection != null) connection.disconnect();
        }
    }

    public void stopPlayback() {
        generation++;
        prepared = false;
        playing = false;
        position = 0;
        duration = -1;
    }

    public void start() {
        // This stub ignores start() before onPrepared. Vitamio's VideoView, like Android's,
        // remembers the request and starts playing once it is prepared.
        if (prepared && !playing) {
            playing = true;
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        long now = position + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * This stub only moves its clock, clamped to 0..duration when a duration is known, and stays
     * playing or paused as it was. Vitamio seeks in the stream itself.
     */
    public void seekTo(long msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        startedAt = SystemClock.uptimeMillis();
    }

    /**
     * Layout and aspect ratio are ignored because nothing is drawn. Vitamio's VideoView resizes
     * its surface by them.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
    }

    /**
     * The quality is ignored here. Vitamio hands it to its player.
     */
    public void setVideoQuality(int quality) {
    }

    public void setMediaController(MediaController controller) {
        if (controller != null) controller.setVideoView(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // the stand-in never reaches an end
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        // the stand-in reports its buffering through onBufferingUpdate only
    }
}
