// Stand-in for Vitamio (io.vov.vitamio.utils.OnPlayPauseListener), which no registry serves: told by the controller's play/pause button whether it now plays.
package io.vov.vitamio.utils;

public interface OnPlayPauseListener {

    void setOnClickPlayPauseListener(boolean isPlaying);
}
