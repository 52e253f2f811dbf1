package telnenix.tal.levhm.utils;

import android.util.Log;

/**
 * Logs what arrives over the Bluetooth link.
 */
public class BtIoLogger {

    private static final String TAG = "BtIo";

    public static void logNow(String data) {
        Log.v(TAG, Utils.getFormattedTime(System.currentTimeMillis()) + " " + data);
    }
}
