package de.fentelix.android.pawserver.service;

import android.app.Notification;
import android.app.Service;

/**
 * Puts a service into the foreground with its ongoing notification, and back.
 */
public class ServiceCompat {

    private final Service service;

    public ServiceCompat(Service service) {
        this.service = service;
    }

    public void startForegroundCompat(int id, Notification notification) {
        service.startForeground(id, notification);
    }

    /**
     * Leaves the foreground and removes the notification.
     */
    public void stopForegroundCompat(int id) {
        service.stopForeground(true);
    }
}
