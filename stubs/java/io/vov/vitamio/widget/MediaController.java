// Stand-in for Vitamio (io.vov.vitamio.widget.MediaController), which no registry serves: a bar with the file name,
// a play/pause button and a zoom button, shown in a popup over its VideoView's window; it hides itself 3 s after
// it is shown and tells its listeners.
package io.vov.vitamio.widget;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.vov.vitamio.utils.OnPlayPauseListener;
import io.vov.vitamio.utils.OnZoomStretchListener;

public class MediaController extends FrameLayout {

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    private final Runnable hideAction = this::hide;
    private final PopupWindow window;
    private final TextView fileNameView;
    private final Button playPauseButton;
    private VideoView videoView;
    private boolean showing;
    private boolean htmlFileName;
    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;
    private OnPlayPauseListener onPlayPauseListener;
    private OnZoomStretchListener onZoomStretchListener;

    public MediaController(Context context, boolean option) { // option: true in the VOD player; the stand-in ignores it
        super(context);
        LinearLayout bar = new LinearLayout(context);
        playPauseButton = new Button(context);
        Button zoomButton = new Button(context);
        zoomButton.setText("Zoom");
        fileNameView = new TextView(context);
        bar.addView(playPauseButton);
        bar.addView(zoomButton);
        bar.addView(fileNameView);
        addView(bar);
        window = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playPauseButton.setOnClickListener(v -> {
            if (videoView == null) return;
            if (videoView.isPlaying()) videoView.pause();
            else videoView.start();
            if (onPlayPauseListener != null) onPlayPauseListener.setOnClickPlayPauseListener(videoView.isPlaying());
            show();
        });
        zoomButton.setOnClickListener(v -> {
            if (onZoomStretchListener != null) onZoomStretchListener.setOnClickZoomStretchListener();
            show();
        });
    }

    void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Unlike Vitamio, whose controller counts as shown and calls onShown only once its anchor is
     * attached to a window, this stub marks itself showing and calls onShown even when the popup
     * could not be placed because there is no VideoView or no window token.
     */
    public void show() {
        playPauseButton.setText(videoView != null && videoView.isPlaying() ? "Pause" : "Play");
        if (!window.isShowing() && videoView != null && videoView.getWindowToken() != null) {
            window.showAtLocation(videoView, Gravity.BOTTOM, 0, 0);
        }
        removeCallbacks(hideAction);
        postDelayed(hideAction, 3000);
        if (!showing) {
            showing = true;
            if (onShownListener != null) onShownListener.onShown();
        }
    }

    public void hide() {
        removeCallbacks(hideAction);
        if (window.isShowing()) window.dismiss();
        if (showing) {
            showing = false;
            if (onHiddenListener != null) onHiddenListener.onHidden();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void setIsHtmlFileName(boolean isHtml) {
        htmlFileName = isHtml;
    }

    public void setFileName(String name) {
        fileNameView.setText(htmlFileName ? Html.fromHtml(name) : name);
    }

    public void setFileNameTextSize(int size) {
        fileNameView.setTextSize(size);
    }

    public void setOnShownListener(OnShownListener listener) {
        onShownListener = listener;
    }

    public void setOnHiddenListener(OnHiddenListener listener) {
        onHiddenListener = listener;
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        onPlayPauseListener = listener;
    }

    public void setOnZoomStretchListener(OnZoomStretchListener listener) {
        onZoomStretchListener = listener;
    }
}
