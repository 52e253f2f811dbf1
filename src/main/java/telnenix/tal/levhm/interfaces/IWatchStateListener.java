package telnenix.tal.levhm.interfaces;

/**
 * State announcements arriving from the watch.
 */
public interface IWatchStateListener {
    void onConnectedNoOperationState();

    void onStartSensorReadingState();

    void onStopSensorReadingState();
}
