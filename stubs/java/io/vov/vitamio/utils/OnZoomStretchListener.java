// Stand-in for Vitamio (io.vov.vitamio.utils.OnZoomStretchListener), which no registry serves: told when the controller's zoom button is clicked.
package io.vov.vitamio.utils;

public interface OnZoomStretchListener {

    void setOnClickZoomStretchListener();
}
