/*
 * Collects heart-beat records that arrive from a watch as byte chunks and hands each finished
 * session to the cloud interactor. parseArriveData routes every chunk: state announcements go to
 * the state listener, an end-of-file marker closes the session, and any other chunk is parsed into
 * entities that addList appends to the shared mList. At session end the list is deduplicated by
 * timestamp, filtered, and sent to RemoteCloudInteractor with this object as the callback, and
 * then a fresh list replaces it. Cloud outcomes return through onResult and onFail and are
 * forwarded to the listener given to setIOnResults, so that listener must be set before a session
 * ends.
 */
package telnenix.tal.levhm.utils;

import android.util.Log;

import telnenix.tal.levhm.entities.HeartBeatEntity;
import telnenix.tal.levhm.interfaces.IWatchStateListener;

import java.util.ArrayList;

public class WatchDataOrganizer implements RemoteCloudInteractor.IOnResult {

    /**
     * Skips entities that contains already finds by equals, so a chunk that repeats a record adds
     * it only once; partList must not be null.
     */
    public void addList(ArrayList<HeartBeatEntity> partList) {
        if (mList == null) {
            mList = new ArrayList<>();
        }
        for (int i = 0; i < partList.size(); i++) {
            if (!mList.contains(partList.get(i)))
                mList.add(partList.get(i));
        }
        Log.v("RAP", "ADDED TO LIST - FULL LIST SIZE = " + partList.size());
    }

    private static final String TAG = "WatchDataOrganizer";

    private ArrayList<HeartBeatEntity> mList = new ArrayList<>();

    public ArrayList<HeartBeatEntity> getList() {
        return mList;
    }

    private IWatchStateListener mIStateListener;

    private RemoteCloudInteractor.IOnResult mIOnResults;

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares one list and one
     * pair of listeners.
     */
    private static WatchDataOrganizer sInstance = new WatchDataOrganizer();
    public static WatchDataOrganizer getInstance() {
        return sInstance;
    }

    public void parseArriveData(byte[] value) {
        Log.v("TAL", "parseArriveData - " + value);
        String data = new String(value);
        Log.v("Arrived_", data);
        BtIoLogger.logNow(data.trim());
        if (data.contains("STATE")) {
            Log.v("RAP", "STATE => " + data);
            consumeWatchStateAnnouncement(data);
            return;
        }
        if (data.contains("=-=-=EOF=-=-=")) {
            Log.v("RAP", "EOF! - Full List Size = " + mList.size());
            onEndOfSessionFile();
            return;
        }
        consumeArrivedFilePart(data);
    }

    /// the data string could contains more them one entity!
    private void consumeArrivedFilePart(String data) {
        Log.v("RAP_2", "consumeArrivedFilePart - " + data);
        ArrayList<HeartBeatEntity> extractedList = HeartBeatEntity.getAllContainedEntities(data);
        for (int i = 0; i < extractedList.size(); i++)
            Log.v(TAG, extractedList.get(i).toString());
        addList(extractedList);
    }

    private void onEndOfSessionFile() {
        // Without a results listener the session is neither cleaned nor sent, and mList is kept,
        // so the next session's records are appended to it.
        if (mIOnResults == null)  {
            Log.v(TAG, "IOnResults IS NULL!");
            return;
        }
        /// clean the list!
        cleanAndSortListFromDuplicates();
        /// give the list to remote cloud interactor!
        RemoteCloudInteractor.getResultsFromList(mList, WatchDataOrganizer.this);
        // the next session from the watch starts a list of its own
        mList = new ArrayList<>();
    }

    private void cleanAndSortListFromDuplicates() {
        if (mList == null || mList.isEmpty()) {
            Log.v("CLS", "THE mList IS EMPTY OR NULL!");
            return;
        }
        Log.v("CLS", "LIST BEFORE SIZE = " + mList.size());
        int i = 0; int j = 0;
        // For each kept entry, later entries with the same timestamp are removed so the first one
        // stays, and j-- revisits the index the removal shifted into. An entry whose timestamp has
        // a different number of decimal digits than the current time is then dropped: with a
        // 13-digit clock, a stamp of 12345 is removed, and i-- rechecks the shifted slot.
        for (i = 0; i < mList.size(); i++) {
            for (j = i + 1; j < mList.size(); j++) {
                long time = mList.get(i).getTimeStamp();
                long time2 = mList.get(j).getTimeStamp();
                if (time == time2) {
                    Log.v("CLS", "REM - " + j + " - " +mList.get(j).toString() + " DUP " + mList.get(i).toString());
                    mList.remove(j);
                    j--;
                }
            }
            long time = ("" + System.currentTimeMillis()).length();
            long time2 = ("" + mList.get(i).getTimeStamp()).length();
            if (time != time2) {
                Log.v("CLS", "REMOVING Entity - UNREASONABLE Time Stamp! - " + mList.get(i).toString());
                mList.remove(i);
                i--;
            }
        }
        Log.v("CLS", "LIST AFTER SIZE = " + mList.size());
        printListContent();
    }

    private void printListContent() {
        if (mList == null || mList.isEmpty())
            return;
        long lastTime = 0;
        String str = "";
        for (int i = 0; i < mList.size(); i++) {
            str += mList.get(i).toString();
            long time = mList.get(i).getTimeStamp();
            // Prints the previous timestamp minus this one: stamps 1000 then 1500 print -500, and
            // the first line prints the negated stamp because lastTime starts at 0.
            str += " " + (lastTime - time) + "\t\t" + Utils.getFormattedTime(mList.get(i).getTimeStamp()) + "\n";  /// print difference between times!
            lastTime = time;
        }
        Log.v("CLS", str);
    }

    private void consumeWatchStateAnnouncement(String data) {
        if (mIStateListener == null) return;
        // The state code is the number after the first underscore; codes other than 90, 10 and 20
        // are ignored.
        int state = Utils.parseString(data.split("_")[1]);
        switch (state) {
            case 90:
                mIStateListener.onConnectedNoOperationState();
                break;
            case 10:
                mIStateListener.onStartSensorReadingState();
                break;
            case 20:
                mIStateListener.onStopSensorReadingState();
                break;
        }
    }

    public void setIOnResults(RemoteCloudInteractor.IOnResult IOnResults) {
        mIOnResults = IOnResults;
    }

    public void setIStateListener(IWatchStateListener iStateListener) {
        mIStateListener = iStateListener;
    }

    /** Results from the cloud. */
    @Override
    public void onResult(String result) {
        // Forwards the cloud interactor's outcome, and drops it when no listener is set.
        if (mIOnResults != null) mIOnResults.onResult(result);
    }

    @Override
    public void onFail(String errMsg) {
        if (mIOnResults != null) mIOnResults.onFail(errMsg);
    }
}
