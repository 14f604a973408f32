package de.fentelix.android.pawserver;

import android.content.ServiceConnection;

/**
 * Android services that the server's scripts bind, released when the server service stops.
 */
public class AndroidInterface {

    /** The media player service bound by a script, or null. */
    public static ServiceConnection mediaPlayerService = null;

    /**
     * Unbinds the services that scripts bound.
     */
    public static void shutdownListenersAndServices() {
        PawServerService service = PawServerService.getService();
        if (mediaPlayerService != null && service != null) {
            service.unbindService(mediaPlayerService);
            mediaPlayerService = null;
        }
    }
}
