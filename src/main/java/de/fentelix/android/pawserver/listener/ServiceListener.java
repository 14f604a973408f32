package de.fentelix.android.pawserver.listener;

/**
 * Told when PawServerService has started or stopped.
 */
public interface ServiceListener {

    /**
     * @param success false when the server could not start
     */
    void onServiceStart(boolean success);

    /**
     * @param success false when the service is no longer running
     */
    void onServiceStop(boolean success);
}
