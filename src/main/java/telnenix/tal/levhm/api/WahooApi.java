package telnenix.tal.levhm.api;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import telnenix.tal.levhm.services.WahooController;
import telnenix.tal.levhm.utils.HeartbeatSession;
import telnenix.tal.levhm.utils.SessionListEntity;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class WahooApi {
    private static final String TAG = "WahooApi";
    private WahooController mWahooController;

    /**
     *  Interface of the Controller to receive notification when an asynchronous task finish
     */
    private iWahooApi api;

    /**
     * Constructor
     * @param controller the wahoo controller used to talk to the device
     * @param api listener receiving the controller callbacks
     * @param deviceAddress address of the device
     */
    public WahooApi( @NonNull WahooController controller, @NonNull iWahooApi api, String deviceAddress) {
        mWahooController = controller;
        mWahooController.setWahooApi(api);
        this.api = api;

        mWahooController.setDeviceId(deviceAddress);
        mWahooController.notifyScanState();
    }

    public void startScan() {
        mWahooController.startScan();
    }

    public void stopScan() {
        mWahooController.stopScan();
    }

    @NonNull
    private byte[] longToBytes(long x) {
        ByteBuffer buffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            buffer = ByteBuffer.allocate(Long.BYTES);
        }else{
            buffer = ByteBuffer.allocate(8);
        }
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * USED TO SET DEVICE TIME BY GIVING TIME IN SECOND (UNIX TIME)
     * API cmd: 2
     * @param timestamp device time in millisecond format
     */
    public void sendSetDeviceTime(Long timestamp){
        // In API, this cmd takes device time in unix time format (seconds)
        Long timestampInSecond = timestamp/1000; // Now we have time in second format
        byte[] bytes = longToBytes(timestampInSecond);
        Log.d(TAG, "sendSetDeviceTime: "+ Arrays.toString(bytes));
        // Reverse order of bytes
        byte[] reverseOrderBytes = new byte[]{bytes[7], bytes[6], bytes[5], bytes[4]};
        mWahooController.sendCommand("2", reverseOrderBytes);
    }

    /**
     * (GET DEVICE TIME)
     * API cmd: 1
     */
    public void sendDeviceTimeRequest(){
        mWahooController.sendCommand("1", new byte[]{});
    }

    // parameter structore of config block to be sent to device. 0 - user config block 1- app config block.

    /**
     * get app configuration of the device
     * API cmd: 51
     * @param structure 0 or 1
     */
    public void sendAppConfigRequest(int structure){
        if(structure != 1 && structure != 0) throw new IllegalArgumentException("parameter 'structure' must be 0 or 1 only");
        mWahooController.sendCommand("51", new byte[]{(byte)structure});
    }

    // Sends an empty config block; the argument is ignored.
    public void sendSetAppConfig(int structure){
        mWahooController.sendCommand("52", new byte[]{});
    }

    /**
     * get info of current session
     * API cmd: 31
     */
    public void sendCurrentSessionInfoRequest(){
        mWahooController.sendCommand("31", new byte[]{});
    }

    /**
     * CLOSE THE CURRENT SESSION
     * API cmd: 32
     * @param autoDownloadAfter download the session list after closing
     * @param getCurrentSessionInfoAfter request the current session info after closing
     */
    public void sendCloseCurrentSessionRequest(boolean autoDownloadAfter, boolean getCurrentSessionInfoAfter){
        mWahooController.setAutoDownloadAfterClose(autoDownloadAfter);
        mWahooController.setGetCurrentSessionInfoAfterClose(getCurrentSessionInfoAfter);

        mWahooController.sendCommand("32", new byte[]{});
    }

    /**
     * Request timestamp of the newest session stored in the device
     * API cmd: 34
     */
    public void sendNewestSessionTimestampRequest(){
        mWahooController.sendCommand("34", new byte[]{});
    }

    /**
     * Disconnect from the device and close the GATT connection.
     * Calls onDeviceDisconnect() when finished
     */
    public void disconnectFromDevice(){
        if(WahooController.mBluetoothGatt!=null) {
            WahooController.mBluetoothGatt.disconnect();
            WahooController.mBluetoothGatt.close();
        }
        api.onDeviceDisconnect();
        mWahooController.setDeviceId(null);
    }


    /**
     * DELETE SESSION AND SESSION LIST IN THE DEVICE
     * API cmd: 33
     */
    public void sendResetSessionRequest() {
        Log.d(TAG, "sendResetSessionRequest: delete request");
        mWahooController.sendCommand("33", new byte[]{});
    }

    /**
     * Request session list
     * API cmd: 41
     */
    public void sendBeginSessionListDownloadRequest(){
        mWahooController.sendCommand("41", new byte[]{});
    }

    public void sendVibrateRequest(){
        mWahooController.sendCommand("61", new byte[]{});
    }

    /**
     * Request session data
     * API cmd: 42
     * @param  startTimestamp session start time of interest
     * */
    public void sendBeginSessionDownloadRequest(long startTimestamp) {
        byte[] bytes = longToBytes(startTimestamp);
        byte[] reverseOrderBytes = new byte[]{bytes[7], bytes[6], bytes[5], bytes[4]};
        mWahooController.sendCommand("42", reverseOrderBytes);
    }

    public void sendBeginSessionDownloadRequest(byte[] data) {
        mWahooController.sendCommand("42", data);

    }

    /**
     * this function will keep the device alive
     * API cmd: 81
     * @param time time in sec, from 0 up to 3600
     * @param simulate 0 or 1
     */
    public void sendKeepAliveRequest(long time, byte simulate){
        if(time < 0 || time > 3600 || (simulate != 1 && simulate != 0)) {
            throw new IllegalArgumentException("parameter 'time' must be 0 up to 3600 only, parameter 'simulate' must be 0 or 1");
        }
        byte[] bytes = longToBytes(time);
        byte[] reverseBytes = new byte[]{bytes[7], bytes[6], simulate};
        mWahooController.sendCommand("81", reverseBytes);
    }

    /**
     * Sends a keep alive request without simulation
     * API cmd: 81
     * @param time time in sec
     */
    public void sendResetDeviceRequest(long time){
        sendKeepAliveRequest(time, (byte) 0);
    }

    /**
     * Get a string represent device address
     * @return device address
     */
    public String getDeviceAddress(){
        return mWahooController.getBeltId();
    }

    /**
     * Get the API listener
     * @return the listener to receive notification from the controllers when an asynchronous task finish
     */
    public iWahooApi getApi() {return api;}

    //expand visibility of the methods
    public void connectToDevice(String deviceAddress) { mWahooController.connectToDevice(deviceAddress); }

    /**
     * Reset the state of the device controller.
     */
    public void resetDeviceStat(){
        mWahooController.reset();
    }

    /**
     * Clear the list of devices found while scanning.
     */
    public void clearDeviceList(){
        mWahooController.clearDeviceList();
    }

    public interface iWahooApi {
        void onDeviceReset(String macAddress);

        void onGettingConnectDialog();

        /**
         * Update the app that that the scan start or finish. If scanBeginning is true, the phone start the scan.
         * If it is false, the phone dnt scan anymore
         * Implementation of this method should update the state of the ui
         * Implementation of this method must be thread-safe
         * @param scanBeginning if true -> start scan, else -> stop scan
         */
        void onScanChange(boolean scanBeginning);

        void onCharacteristicNotifySet();

        void onError(String error);

        void onDeviceDiscoverd(String deviceAddress);

        /**
         * Receives a downloaded session
         * @param session a session contain all data in a sessions
         */
        void onGetSessionRecord(HeartbeatSession session);

        void onGetSessionRecord(byte[][] session);

        /**
         * On get session list received, this callback should be made
         * @param dataArray raw session list data
         */
        void onGetSessionList(byte[][] dataArray);

        void onGetSessionList(SessionListEntity sessionListEntity);

        /**
         * Receives a raw byte array from the device
         * @param bytes the received data
         */
        void onSuccessGetByteArray(byte[] bytes);

        /**
         * connection to wahoo successful
         */
        void onDeviceConnect();

        /**
         * The device is now disconnected.
         */
        void onDeviceDisconnect();

        /**
         * On getting battery value from successful query
         * @param batteryValue in percent
         */
        void onGetBatteryValue(int batteryValue);

        /**
         * Session close
         * @param reason reason of the close
         */
        void onSessionClose(byte reason);

        /**
         * On getting session info from querying the info from the device
         * @param id id of session
         * @param startTime unix-time stamp (heart monitor time)
         * @param numOfPackages number of session list packages
         */
        void onGetSessionInfo(long id, long startTime, int numOfPackages);

        void onGetAppConfig(int response);

        /**
         * On wahooController receiving the newest session timstamp from the device
         * @param timestamp newest session timestamp
         */
        void onGetNewestSessionTimestamp(long timestamp);

        /**
         * On reading the time device from the query
         * @param time device time
         */
        void onGetDeviceTime(long time);

        /**
         * On device respond to the set device time request.
         * @param success true -> success, false -> failed
         */
        void onDeviceTimeResult(boolean success);


    }
}
