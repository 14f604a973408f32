package de.fentelix.android.pawserver.media;

import android.hardware.Camera;

/**
 * Holds the camera of a preview, so that the server can release it when it stops.
 */
public class CameraPreview {

    private static CameraPreview instance;
    private Camera camera;

    public static synchronized CameraPreview getInstance() {
        if (instance == null) {
            instance = new CameraPreview();
        }
        return instance;
    }

    /**
     * @return the open camera, or null
     */
    public Camera getCamera() {
        return camera;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
