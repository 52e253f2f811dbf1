package telnenix.tal.levhm.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.api.WahooApi;
import telnenix.tal.levhm.utils.HeartbeatSession;
import telnenix.tal.levhm.utils.SessionListEntity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class WahooController extends Service {

    private static final String TAG = "WahooController";

    /**
     * Set through setWahooApi. Calls on it that sit behind a null check are skipped while it is
     * unset.
     */
    private WahooApi.iWahooApi mWahooApiCallback;

    /**
     * Static, so every instance shares one GATT client. It is assigned by connectGatt and again in
     * each connection-state and discovery callback, and is set to null only in close().
     */
    public static BluetoothGatt mBluetoothGatt;
    /**
     * Full 128-bit form of the standard 16-bit heart-rate measurement characteristic 0x2A37 on the
     * Bluetooth base UUID.
     */
    public final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public final UUID HR_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    private BluetoothManager btManager;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Lock held while a data part is checked and appended, so the sequence test and the growth of
     * mActivitySession happen as one step.
     */
    private final Object mPreventDuplication = new Object();

    /**
     * Payload that startNextCommand places after the op code byte. It is empty by default.
     */
    private byte[] mExtraInfo = new byte[0];
    /**
     * Changed only in setScan, which reports every change to the callback.
     */
    private boolean isScan = false;


    /**
     * Filled from the selected device name in connectToDevice and returned by getBeltId.
     */
    private String deviceId = null;
    /**
     * sixteenBitUuid fills the %04X with a 16-bit value. Example: 0x2A19 gives
     * 00002A19-0000-1000-8000-00805F9B34FB.
     */
    public static String shortUuidFormat = "0000%04X-0000-1000-8000-00805F9B34FB";
    /**
     * The same 0x180D service as HR_SERVICE. COMMAND_CHARACTERISTIC inside it carries both the
     * commands and the notified replies.
     */
    private static final UUID WAHOO_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("a026e011-0a7d-4ab3-97fa-f1500f9feb8b");
    /**
     * The standard Client Characteristic Configuration descriptor. Writing it turns notifications
     * for COMMAND_CHARACTERISTIC on or off.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Op codes are decimal strings that match the text form of a signed byte in replies.
     * sendCommand parses them with Integer.parseInt and casts to byte, so every code must stay
     * between 1 and 127.
     */
    public static final String GET_DEVICE_TIME = "1";
    public static final String SET_DEVICE_TIME = "2";
    public static final String GET_ACTIVITY_TYPE = "11";
    public static final String SET_ACTIVITY_TYPE = "12";
    public static final String GET_ACTIVITY_CALIBRATION = "21";
    public static final String SET_ACTIVITY_CALIBRATION = "22";
    public static final String RESET_ACTIVITY_CALIBRATION_TO_DEFAULTS = "23";
    public static final String GET_CURRENT_SESSION_INFORMATION = "31";
    public static final String FORCE_CLOSE_CURRENT_SESSION = "32";
    public static final String ERASE_ALL_SESSIONS = "33";
    public static final String GET_NEWEST_SESSION_TIMESTAMP = "34";
    public static final String BEGIN_ACTIVITY_SESSION_LIST_DOWNLOAD = "41";
    public static final String BEGIN_ACTIVITY_SESSION_DOWNLOAD = "42";
    public static final String GET_APP_CONFIG = "51";
    public static final String SET_APP_CONFIG = "52";
    public static final String RESET_APP_CONFIG_TO_DEFAULTS = "53";
    public static final String BEGIN_ALL_SESSION_STORAGE_DOWNLOAD = "71";
    public static final String VIBRATE = "61";

    /**
     * Its reply carries a little-endian 16-bit count of seconds in bytes 3 and 4, which is read in
     * onCharacteristicChanged.
     */
    public  static final String KEEP_ACTIVE = "81";


    /**
     * Op code of the last command sent. It is -1 after a connect, a reset or a disconnect.
     * startNextCommand writes nothing while it is 0 or below, and onServicesDiscovered turns on
     * notifications only when it is -1.
     */
    private int mState = -1;
    /**
     * Used only to format device times for the log. The pattern has no zone, so the default time
     * zone applies.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Holds the raw notified parts of a session list or a session download, one array per part. It
     * is rebuilt one slot larger for each accepted part.
     */
    private byte[][] mActivitySession = new byte[1][];
    /**
     * count and sequenceNumber track the part download in progress. They are reset together with
     * mActivitySession whenever a download begins or ends.
     */
    private int count = 0;
    private byte sequenceNumber = 0;
    private boolean isDeviceConnect = false;
    /**
     * When true, a session-closed event whose byte 6 is 2 starts a download of that session, and
     * that event then clears the flag. While it is true, the result codes of failing replies are
     * not reported.
     */
    private boolean mStartDownloadAfterClose = true;
    /**
     * Lets onServicesDiscovered act only once per connection. reset and setNotifyNextSensorOff set
     * it back to true.
     */
    private boolean first = true;
    /**
     * False while the initDevice chain runs. During that time replies advance the chain instead of
     * going to the callback.
     */
    private boolean initDone = false;
    /**
     * Index of the next init step. Some replies add 2 to skip a step that is not needed.
     */
    private int initCount = 0;
    /**
     * Discovered devices keyed by advertised name, so each name is announced once. It is emptied
     * on a successful connection and by clearDeviceList.
     */
    private HashMap<String, BluetoothDevice> mDeviceList = new HashMap<>();
    /**
     * Handler for the scan timeout. startScanning removes its pending callbacks and replaces it on
     * every call.
     */
    private Handler mStopHandler;
    /**
     * One-shot flag. After the next session-closed event whose byte 6 is 2,
     * GET_CURRENT_SESSION_INFORMATION is sent and the flag is cleared.
     */
    private boolean getCurrentSessionInfoAfterClose;

    public boolean isScan() {
        return isScan;
    }

    /**
     * For false it stops the scanner, and for true it only drops the current GATT link, because
     * callers start the scanner themselves. With no adapter it returns and changes nothing.
     */
    private void setScan(boolean isScan) {
        if (bluetoothAdapter == null)
            return;
        if (!isScan) {
            // When Bluetooth is off the stop call is skipped, but isScan is still cleared below.
            if (bluetoothAdapter.isEnabled()) {
                // API 21 and later use the BluetoothLeScanner, and older versions use the
                // adapter's LE scan, the same split as in startLeScanner.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                } else {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }
        } else {
            // Starting a scan closes the current GATT link first and forgets it.
            if (mBluetoothGatt != null) {
                close();
                isDeviceConnect = false;
            } else {
                Log.e(TAG, "setScan: Error: mBluetoothGatt is null");
            }
        }

        // The callback hears the new value before the field changes, so isScan() still returns the
        // old state during that call.
        if (mWahooApiCallback != null) {
            mWahooApiCallback.onScanChange(isScan);
        }
        this.isScan = isScan;
    }


    /**
     * Returned from onBind so that clients in the same process can reach this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public WahooController getService() {
            return WahooController.this;
        }
    }

    public boolean isDeviceConnect() {
        return isDeviceConnect;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public String getBeltId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setWahooApi(WahooApi.iWahooApi mWahooApiCallback) {
        this.mWahooApiCallback = mWahooApiCallback;
    }

    /**
     * Releases the GATT client and clears the static field. A second call does nothing.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public void notifyScanState() {
        if (mWahooApiCallback != null)
            mWahooApiCallback.onScanChange(isScan);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i("WahooController", "Received start id " + startId + ": " + intent);
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();
        context = getApplicationContext();
        return START_STICKY;
    }

    /**
     * If Bluetooth is off, the error is reported and a running scan is marked stopped. If it is
     * on, the scanner starts and the state is set. In both cases a new timeout is armed that stops
     * a still-running scan after 120000 ms, which is two minutes.
     */
    private void startScanning() {
        if (!bluetoothAdapter.isEnabled()) {
            if (mWahooApiCallback != null) {
                mWahooApiCallback.onError(getString(R.string.bluetooth_is_off));
            }
            if (isScan)
                setScan(false);
        }
        if (bluetoothAdapter.isEnabled()) {
            startLeScanner();
            setScan(true);
        }

        // Removing the old handler's messages keeps an earlier timeout from ending this new scan
        // early.
        if (mStopHandler != null) {
            mStopHandler.removeCallbacksAndMessages(null);
        }
        mStopHandler = new Handler();
        mStopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScan)
                    setScan(false);
            }
        }, 120000);
    }

    /**
     * Starts the scanner that setScan(false) stops.
     */
    private void startLeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isScan && bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            setScan(false);
        if (mStopHandler != null)
            mStopHandler.removeCallbacksAndMessages(null);
        close();

        stopSelf();
    }

    public void stopScan() {
        setScan(false);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public BluetoothManager getBtManager() {
        return btManager;
    }

    public void setBtManager(BluetoothManager btManager) {
        this.btManager = btManager;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ScanCallback getScanCallback() {
        return scanCallback;
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public BluetoothAdapter.LeScanCallback getLeScanCallback() {
        return leScanCallback;
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback leScanCallback) {
        this.leScanCallback = leScanCallback;
    }

    /**
     * Used on API 21 and later. Each result goes to processDeviceDiscovered with the raw bytes of
     * its scan record.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d(TAG, "onLeScan: Mac=> " + result.getDevice().getAddress() + " Rssi=> " + result.getRssi() + " name=> " + result.getDevice().getName());
            processDeviceDiscovered(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(TAG, "onScanFailed: " + errorCode);
        }
    };

    /**
     * Scan callback for versions before API 21. It feeds the same processDeviceDiscovered path.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            processDeviceDiscovered(device, rssi, scanRecord);
        }
    };

    /**
     * Number of automatic reconnect tries. It returns to 0 when a connection succeeds.
     */
    private int attempConnect = 0;

    /**
     * Connects to a device by the exact name announced through onDeviceDiscoverd. It stops
     * scanning, resets the init state, calls connectGatt with autoConnect false, and starts a
     * watcher thread that waits 4 s and retries if the device is still not connected.
     * attempConnect counts 0, 1 and so on up to 6 over six retries, and the seventh watcher sees 6
     * > 5 and reports cant_connect_please_reset.
     */
    public void connectToDevice(final String name) {
        mWahooApiCallback.onGettingConnectDialog();
        // The name must be a key that processDeviceDiscovered added. Otherwise belt_not_found is
        // reported and nothing else happens.
        if (mDeviceList.get(name) != null) {
            BluetoothDevice device = mDeviceList.get(name);
            // The device id is the text after the name's last space. Example: "TICKR X 1234" and
            // "TICKR 1234" give "1234".
            deviceId = name.substring(name.lastIndexOf(' ') + 1);
            setScan(false);
            // reset clears isDeviceConnect and closes the old client, so the connect branch below
            // runs on every call, including the retries.
            reset();

            if (!isDeviceConnect) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (attempConnect > 5) {
                            if (mWahooApiCallback != null)
                                mWahooApiCallback.onError(getString(R.string.cant_connect_please_reset));
                            return;
                        }
                        if (!isDeviceConnect) {
                            attempConnect++;
                            connectToDevice(name);
                        }
                    }
                }).start();
                // On API 23 and later the LE transport is requested explicitly, which matters for
                // dual-mode devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d(TAG, "processDeviceDiscovered: connectGatt");
                    mBluetoothGatt = device.connectGatt(context, false,
                            bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mBluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
                }
            }
            if (mBluetoothGatt != null) {
                Log.d(TAG, "processDeviceDiscovered mBluetoothGatt: " + mBluetoothGatt.toString());
            } else {
                Log.d(TAG, "processDeviceDiscovered mBluetoothGatt: null");
            }
        } else {
            if (mWahooApiCallback != null)
                mWahooApiCallback.onError(getString(R.string.belt_not_found));
        }
    }

    /**
     * A device is recorded only if it has a name with the expected prefix, a callback is set, and
     * the name is new. Devices skipped because no callback was set can still be recorded from a
     * later scan result.
     */
    private void processDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord) {
        advertisementBytes2Map(scanRecord);
        Log.d(TAG, "processDeviceDiscovered: device name => " + device.getName() + " device mac => "
                + device.getAddress() + " string => " + new String(scanRecord) + "\nchar => " + Arrays.toString(new String(scanRecord, StandardCharsets.UTF_8).toCharArray()));

        String name = device.getName();
        if (name != null) {
            if (name.startsWith("TICKR ") && mWahooApiCallback != null && !mDeviceList.keySet().contains(name)) {
                mDeviceList.put(name, device);
                mWahooApiCallback.onDeviceDiscoverd(name);
            }
        }
    }

    /**
     * Listed in order of assigned value, so each constant's ordinal equals its numVal from 0x00 to
     * 0x14, and getCode relies on that. Only the last constant, 0xFF, falls outside the sequence.
     */
    public enum AD_TYPE {
        GAP_ADTYPE_UNKNOWN(0x00), // Unknown type
        GAP_ADTYPE_FLAGS(0x01), // Flags
        GAP_ADTYPE_16BIT_MORE(0x02), // 16-bit UUID, more available
        GAP_ADTYPE_16BIT_COMPLETE(0x03), // 16-bit UUID, all listed
        GAP_ADTYPE_32BIT_MORE(0x04), // 32-bit UUID, more available
        GAP_ADTYPE_32BIT_COMPLETE(0x05), // 32-bit UUID, all listed
        GAP_ADTYPE_128BIT_MORE(0x06), // 128-bit UUID, more available
        GAP_ADTYPE_128BIT_COMPLETE(0x07), // 128-bit UUID, all listed
        GAP_ADTYPE_LOCAL_NAME_SHORT(0x08), // Shortened local name
        GAP_ADTYPE_LOCAL_NAME_COMPLETE(0x09), // Complete local name
        GAP_ADTYPE_POWER_LEVEL(0x0A), // TX Power Level
        GAP_ADTYPE_OOB_CLASS_OF_DEVICE(0x0B), // Simple Pairing OOB Tag: Class of device
        GAP_ADTYPE_OOB_SIMPLE_PAIRING_HASHC(0x0C), // Simple Pairing OOB Tag: Simple Pairing Hash C
        GAP_ADTYPE_OOB_SIMPLE_PAIRING_RANDR(0x0D), // Simple Pairing OOB Tag: Simple Pairing Randomizer R
        GAP_ADTYPE_SM_TK(0x0E), // Security Manager TK Value
        GAP_ADTYPE_SM_OOB_FLAG(0x0F), // Security Manager OOB Flags
        GAP_ADTYPE_SLAVE_CONN_INTERVAL_RANGE(0x10), // Min and Max values of the connection interval
        GAP_ADTYPE_SIGNED_DATA(0x11), // Signed Data field
        GAP_ADTYPE_SERVICES_LIST_16BIT(0x12), // Service Solicitation: list of 16-bit Service UUIDs
        GAP_ADTYPE_SERVICES_LIST_128BIT(0x13), // Service Solicitation: list of 128-bit Service UUIDs
        GAP_ADTYPE_SERVICE_DATA(0x14), // Service Data: service id and data
        GAP_ADTYPE_MANUFACTURER_SPECIFIC(0xFF);

        private int numVal;

        AD_TYPE(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    /**
     * Bytes are signed, so -1 here is the 0xFF manufacturer-specific type. Any other negative code,
     * or one past 0x14, maps to UNKNOWN.
     */
    public static AD_TYPE getCode(byte code) {
        try {
            if (code == -1)
                return AD_TYPE.GAP_ADTYPE_MANUFACTURER_SPECIFIC;
            else if (code >= AD_TYPE.GAP_ADTYPE_MANUFACTURER_SPECIFIC.ordinal())
                return AD_TYPE.GAP_ADTYPE_UNKNOWN;
            else
                return AD_TYPE.values()[code];
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Negative codes other than -1 index below zero and end up here.
            return AD_TYPE.GAP_ADTYPE_UNKNOWN;
        }
    }

    /**
     * Walks the scan record as length, type and data structures. The length byte counts the type
     * byte plus the data. Each type keeps its latest data, except manufacturer-specific entries,
     * which are joined together. Example: bytes 02 01 06 give FLAGS with data {06}, and counter
     * moves ahead by 3.
     */
    public static HashMap<AD_TYPE, byte[]> advertisementBytes2Map(byte[] bytes) {
        int counter = 0;
        byte length;
        byte[] subBytes;
        HashMap<AD_TYPE, byte[]> map = new HashMap<>();
        try {
            // The loop needs a length byte, a type byte and at least one data byte left. A length
            // of zero, as in padding, or of 128 or more, which is negative as a signed byte, ends
            // the walk.
            while (counter + 2 < bytes.length) {
                AD_TYPE type = getCode(bytes[counter + 1]);
                length = bytes[counter];
                if (length <= 0)
                    break;
                // For a repeated manufacturer-specific entry, the new data goes first and the
                // earlier data is appended after it.
                if (map.containsKey(type) && type == AD_TYPE.GAP_ADTYPE_MANUFACTURER_SPECIFIC) {
                    subBytes = new byte[length + map.get(type).length - 1];
                    System.arraycopy(bytes, counter + 2, subBytes, 0, length - 1);
                    System.arraycopy(map.get(type), 0, subBytes, length - 1, map.get(type).length);

                    map.put(type, subBytes);
                } else {
                    subBytes = new byte[length - 1];
                    System.arraycopy(bytes, counter + 2, subBytes, 0, length - 1);

                    map.put(type, subBytes);
                }
                counter += length + 1;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return map;
    }

    /**
     * Receives all GATT events for the link opened in connectToDevice. Command replies arrive in
     * onCharacteristicChanged as notifications.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange: newState: " + newState + " status:" + status);
            // The callback's gatt replaces the stored one, so later commands go to the link this
            // event belongs to.
            mBluetoothGatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // A successful connect empties the discovered list, resets the retry count and the
                // op state, and requests service discovery. The init chain starts only after
                // discovery.
                mDeviceList.clear();
                attempConnect = 0;
                mState = -1;
                isDeviceConnect = true;

                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect, whatever its status, turns notifications off, closes this gatt
                // and tells the callback. Failures during that cleanup are only logged, so the
                // notice still goes out.
                isDeviceConnect = false;
                count = 0;
                try {
                    setNotifyNextSensorOff(gatt);
                } catch (Exception e) {
                    Log.d(TAG, "close ignoring: " + e);
                }
                gatt.close();
                mState = -1;
                if (mWahooApiCallback != null) {
                    mWahooApiCallback.onDeviceDisconnect();
                } else {
                    Log.e(TAG, "onConnectionStateChange: nullllllllllllllllllllllllll");
                }
                Log.e(TAG, "onConnectionStateChange: onDeviceDisconnect");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (!first)
                return;
            first = false;

            if (mWahooApiCallback != null) {
                mWahooApiCallback.onDeviceConnect();
            } else {
                Log.e(TAG, "onServicesDiscovered: API null");
            }


            // mState is -1 right after a successful connect, so notifications are turned on for
            // each new connection.
            if (mState == -1)
                setNotifyNextSensor(gatt);
            // This also holds for -1, so each new connection starts with an empty buffer and with
            // init at step 0.
            if (mState <= 0) {
                mBluetoothGatt = gatt;
                mActivitySession = new byte[1][];
                count = 0;
                initDone = false;
                initCount = 0;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (characteristic.getUuid().equals(sixteenBitUuid(0x2A19))) {
                byte val = characteristic.getValue()[0];
                if (mWahooApiCallback != null)
                    mWahooApiCallback.onGetBatteryValue(val);
                // Battery is step 4, so this moves the chain to step 5, the current session
                // information.
                initCount++;
                initDevice();
            }
            Log.e(TAG, "onCharacteristicRead: value byte try2 => " + characteristic.getUuid() + " value on read => " +
                    Arrays.toString(new String(characteristic.getValue(), StandardCharsets.UTF_8).toCharArray()));
            Log.e(TAG, "onCharacteristicRead: characteristic => " + characteristic.getUuid() + " value on read => " + Arrays.toString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e(TAG, "onCharacteristicWrite: " + Arrays.toString(characteristic.getValue()) + " status => " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(TAG, "onCharacteristicChanged: value byte char => " + characteristic.getUuid() + " value on read => " + Arrays.toString(new String(characteristic.getValue(), StandardCharsets.UTF_8).toCharArray()));
            Log.d(TAG, "onCharacteristicChanged: value array => " + Arrays.toString(characteristic.getValue()));
            Log.d(TAG, "onCharacteristicChanged: value string => " + new String(characteristic.getValue(), StandardCharsets.UTF_8));
            Log.d(TAG, "onCharacteristicChanged: value byte try1 => " + characteristic.getValue().toString());
            Log.d(TAG, "onCharacteristicChanged: value byte try2 => " + Arrays.toString(new String(characteristic.getValue(), StandardCharsets.UTF_8).toCharArray()));
            Log.d(TAG, "onCharacteristicChanged: ********************************");
            // Arrays.toString gives text such as "[-2, 1, 1]". Stripping the brackets, splitting
            // on commas and trimming leaves strings that can be compared with the op-code
            // constants.
            String value = Arrays.toString(characteristic.getValue()).replace("[", "").trim().replace("]", "").trim();
            String[] valuesStr = value.split(",");
            for (int i = 0; i < valuesStr.length; i++) {
                valuesStr[i] = valuesStr[i].trim();
            }
            // Packets whose first byte is neither -2 nor -3 are only logged.
            switch (valuesStr[0]) {
                // Response packet: [-2, op code, result code, payload...]
                case "-2": {
                    Log.d(TAG, "onCharacteristicChanged: get response packet");
                    // Byte 2 is the result code, and "1" means success. While init is still
                    // running (initDone false), a failing reply is not returned here. It falls
                    // into the op-code switch as if it had succeeded, so the init sequence keeps
                    // moving.
                    if (!valuesStr[2].equals("1") && initDone) {// not success
                        // Errors are reported only when auto-download is off, and never for a
                        // failed BEGIN_ACTIVITY_SESSION_DOWNLOAD. A failed SET_DEVICE_TIME also
                        // reports false to the callback.
                        if (!mStartDownloadAfterClose && !valuesStr[1].equals(BEGIN_ACTIVITY_SESSION_DOWNLOAD))
                            handleErrorCode(valuesStr[2]);
                        if (valuesStr[1].equals(SET_DEVICE_TIME)) {
                            if (mWahooApiCallback != null)
                                mWahooApiCallback.onDeviceTimeResult(false);
                        }
                        return;
                    }
                    // Every reply that passes the check goes raw to onSuccessGetByteArray before
                    // the op-specific handling.
                    if (mWahooApiCallback != null)
                        mWahooApiCallback.onSuccessGetByteArray(characteristic.getValue());
                    Log.d(TAG, "onCharacteristicChanged: start switch");
                    switch (valuesStr[1]) {
                        case GET_DEVICE_TIME:
                            Log.d(TAG, "onCharacteristicChanged: GetDeviceTime");
                            // getTimeStamp returns seconds, so times are multiplied by 1000 to get
                            // milliseconds before they are formatted or reported.
                            Log.d(TAG, "onCharacteristicChanged: " + sdf.format(getTimeStamp(characteristic) * 1000));
                            {
                                if (initDone && mWahooApiCallback != null)
                                    mWahooApiCallback.onGetDeviceTime(getTimeStamp(characteristic) * 1000);
                                // Example: device time 1000 s and phone time 1005 s differ by 5000
                                // ms, under 10000, so initCount goes from 0 to 2 and
                                // GET_APP_CONFIG is sent next without setting the time.
                                if (!initDone) {
                                    long devTime = getTimeStamp(characteristic) * 1000;
                                    long phoneTime = new Date().getTime();
                                    if (Math.abs(phoneTime - devTime) < 10000) { // already in sync, skip setting the time
                                        initCount += 2;
                                        initDevice();
                                    } else {
                                        initCount++;
                                        initDevice();
                                    }
                                }
                            }
                            break;
                        case SET_DEVICE_TIME:
                            Log.d(TAG, "onCharacteristicChanged: SetDeviceTime success");
                            if (initDone && mWahooApiCallback != null)
                                mWahooApiCallback.onDeviceTimeResult(true);
                            if (!initDone) {
                                initCount++;
                                initDevice();
                            }
                            break;
                        case GET_ACTIVITY_TYPE:
                            Log.d(TAG, "onCharacteristicChanged: GET_ACTIVITY_TYPE");
                            break;
                        case SET_ACTIVITY_TYPE:
                            Log.d(TAG, "onCharacteristicChanged: SET_ACTIVITY_TYPE");
                            break;
                        case GET_ACTIVITY_CALIBRATION:
                            Log.d(TAG, "onCharacteristicChanged: GET_ACTIVITY_CALIBRATION");
                            break;
                        case SET_ACTIVITY_CALIBRATION:
                            Log.d(TAG, "onCharacteristicChanged: SET_ACTIVITY_CALIBRATION");
                            break;
                        case RESET_ACTIVITY_CALIBRATION_TO_DEFAULTS:
                            Log.d(TAG, "onCharacteristicChanged: RESET_ACTIVITY_CALIBRATION_TO_DEFAULTS");
                            break;
                        case GET_CURRENT_SESSION_INFORMATION: {
                            // A reply of 4 bytes or fewer has no session data. During init, the
                            // reply to the newest-timestamp request sent instead is what advances
                            // the chain past step 5.
                            if (characteristic.getValue().length <= 4) {
                                if (!initDone) { // error code or no current session, so we will ask for the memory timestamp
                                    sendCommand(GET_NEWEST_SESSION_TIMESTAMP, new byte[1]); // send 0 for the memory session info
                                } else if (mWahooApiCallback != null)
                                    mWahooApiCallback.onError("No current active test found, Please check if the device is on the skin of your chest.");

                                break;
                            }
                            Log.e(TAG, "GET_CURRENT_SESSION_INFORMATION: array => " + Arrays.toString(characteristic.getValue()));
                            // Bytes 4 to 7 hold a little-endian 32-bit start time in seconds, with
                            // each byte masked to undo sign extension. Bytes 8 to 10 hold a 24-bit
                            // duration. Example: bytes 4 to 7 = 0x10, 0x27, 0x00, 0x00 give 10000.
                            long timeStamp = ((characteristic.getValue()[7] << 24) & 0xff000000
                                    | (characteristic.getValue()[6] << 16) & 0x00ff0000
                                    | (characteristic.getValue()[5] << 8) & 0x0000ff00
                                    | (characteristic.getValue()[4] << 0) & 0x000000ff);
                            long duration = ((characteristic.getValue()[10] << 16)&0x00ff0000
                                    | (characteristic.getValue()[9] << 8)&0x0000ff00
                                    | (characteristic.getValue()[8] << 0)&0x000000ff);
                            mWahooApiCallback.onGetNewestSessionTimestamp(timeStamp * 1000);
                            // During init this is step 5, so the increment reaches 6 and
                            // initDevice marks init as done.
                            if (!initDone) {
                                initCount++;
                                initDevice();
                            } else {
                                synchronized (mWahooApiCallback) {
                                    if (mWahooApiCallback != null)
                                        mWahooApiCallback.onGetSessionInfo(timeStamp * 1000, duration, characteristic.getValue()[14]);
                                    break;
                                }
                            }
                            break;
                        }
                        case FORCE_CLOSE_CURRENT_SESSION:
                            Log.d(TAG, "onCharacteristicChanged: FORCE_CLOSE_CURRENT_SESSION");
                            break;
                        case ERASE_ALL_SESSIONS:
                            Log.d(TAG, "onCharacteristicChanged: ERASE_ALL_SESSIONS");
                            if (mWahooApiCallback != null)
                                mWahooApiCallback.onDeviceReset("Erase all sessions");
                            break;
                        case GET_NEWEST_SESSION_TIMESTAMP: {
                            Log.d(TAG, "onCharacteristicChanged: GET_NEWEST_SESSION_TIMESTAMP from memory");
                            // Here the little-endian timestamp starts at byte 3, one byte earlier
                            // than in the session-information reply.
                            long timeStamp = ((characteristic.getValue()[6] << 24) & 0xff000000
                                    | (characteristic.getValue()[5] << 16) & 0x00ff0000
                                    | (characteristic.getValue()[4] << 8) & 0x0000ff00
                                    | (characteristic.getValue()[3] << 0) & 0x000000ff);
                            if (!initDone) {
                                initCount++;
                                initDevice();
                                // During init the callback still receives the timestamp, after the
                                // chain has moved on.
                                mWahooApiCallback.onGetNewestSessionTimestamp(timeStamp * 1000);
                            } else if (mWahooApiCallback != null) {
                                mWahooApiCallback.onGetNewestSessionTimestamp(timeStamp * 1000);
                                Log.d(TAG, "onCharacteristicChanged: GET_NEWEST_SESSION_TIMESTAMP send");
                            }
                        }
                        break;
                        case BEGIN_ACTIVITY_SESSION_LIST_DOWNLOAD:
                            Log.d(TAG, "onCharacteristicChanged: BEGIN_ACTIVITY_SESSION_LIST_DOWNLOAD");
                            // A confirmed start clears the part buffer and the sequence counter,
                            // so the first part, numbered 0, is accepted.
                            mActivitySession = new byte[1][];
                            count = 0;
                            sequenceNumber = 0;
                            break;
                        case BEGIN_ACTIVITY_SESSION_DOWNLOAD:
                            Log.d(TAG, "onCharacteristicChanged: BEGIN_ACTIVITY_SESSION_DOWNLOAD");
                            Log.d(TAG, "onCharacteristicChanged: timestamp " + getTimeStamp(characteristic));
                            Log.d(TAG, "onCharacteristicChanged: TRANSFER_FORMAT " + getTransferFormat(characteristic));
                            Log.d(TAG, "onCharacteristicChanged: number " + characteristic.getValue()[9]);
                            mActivitySession = new byte[1][];
                            count = 0;
                            sequenceNumber = 0;
                            break;
                        case GET_APP_CONFIG:
                            Log.d(TAG, "onCharacteristicChanged: GET_APP_CONFIG");
                            if (initDone && mWahooApiCallback != null) {
                                // Byte 4 of the reply is the config value passed to the callback.
                                mWahooApiCallback.onGetAppConfig(characteristic.getValue()[4]);
                            }
                            if (!initDone) {
                                // During init, a byte 4 of 1 skips step 3, SET_APP_CONFIG, by
                                // adding 2. Any other value lets step 3 write the config.
                                if (characteristic.getValue().length > 4 && characteristic.getValue()[4] == 1) {
                                    initCount += 2;
                                } else {
                                    initCount++;
                                }
                                initDevice();
                            }
                            break;
                        case SET_APP_CONFIG:
                            Log.d(TAG, "onCharacteristicChanged: SET_APP_CONFIG");
                            if (!initDone) {
                                initCount++;
                                initDevice();
                            }
                            break;
                        case RESET_APP_CONFIG_TO_DEFAULTS:
                            Log.d(TAG, "onCharacteristicChanged: RESET_APP_CONFIG_TO_DEFAULTS");
                            break;
                        case BEGIN_ALL_SESSION_STORAGE_DOWNLOAD:
                            Log.d(TAG, "onCharacteristicChanged: BEGIN_ALL_SESSION_STORAGE_DOWNLOAD");
                            break;
                        case VIBRATE:
                            Log.d(TAG, "onCharacteristicChanged: vibrate");
                            Log.d(TAG, "onCharacteristicChanged: BEGIN_ALL_SESSION_STORAGE_DOWNLOAD");
                            break;
                        case KEEP_ACTIVE: {
                            if (mWahooApiCallback != null) {
                                // Bytes 3 and 4 form a little-endian seconds count. Above 60 it is
                                // shown in whole minutes. Example: 300 gives "5 minute" and 45
                                // gives "45 seconds".
                                int sec = ((characteristic.getValue()[4] << 8) & 0x0000FF00
                                        | (characteristic.getValue()[3] << 0) & 0x000000FF);
                                mWahooApiCallback.onDeviceReset("Set keep active for " + (sec > 60 ? (sec / 60) + " minute" : sec + " seconds"));
                            }
                            Log.d(TAG, "onCharacteristicChanged: array => " + Arrays.toString(characteristic.getValue()));
                            break;
                        }
                    }
                    break;
                }
                // Event packet: [-3, event id, payload...]
                case "-3": {
                    Log.d(TAG, "onCharacteristicChanged: get event packet");
                    switch (valuesStr[1]) {
                        case "1": // DEPRECATED, not supported. StoredSessionInformationChangeEvent
                            Log.d(TAG, "onCharacteristicChanged: DEPRECATED, not supported.\n" +
                                    "StoredSessionInformationChangeEvent");
                            break;
                        case "2": // NewSessionInProgressEvent
                            Log.d(TAG, "onCharacteristicChanged: NewSessionInProgressEvent");
                            break;
                        case "3": { // SessionClosedEvent
                            Log.d(TAG, "onCharacteristicChanged: SessionClosedEvent");
                            // Only a close whose byte 6 is 2 triggers the follow-up. Bytes 2 to 5
                            // become the BEGIN_ACTIVITY_SESSION_DOWNLOAD parameter, sent from a
                            // thread after 100 ms, both one-shot flags are cleared, and
                            // onSessionClose is not called. Any other byte 6 goes to
                            // onSessionClose.
                            if (characteristic.getValue()[6] == 2) {
                                if (mStartDownloadAfterClose) {
                                    final byte[] sessionStart = {characteristic.getValue()[2], characteristic.getValue()[3], characteristic.getValue()[4], characteristic.getValue()[5]};
                                    mActivitySession = new byte[1][];
                                    count = 0;
                                    sequenceNumber = 0;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            sendCommand(BEGIN_ACTIVITY_SESSION_DOWNLOAD, sessionStart);
                                        }
                                    }).start();
                                }
                                // Sent straight away, ahead of the download command that waits 100
                                // ms.
                                if (getCurrentSessionInfoAfterClose)
                                     sendCommand(GET_CURRENT_SESSION_INFORMATION,new byte[0]);
                                mStartDownloadAfterClose = false;
                                getCurrentSessionInfoAfterClose = false;
                                return;
                            }
                            if (mWahooApiCallback != null)
                                mWahooApiCallback.onSessionClose(characteristic.getValue()[6]);
                        } break;
                        case "100": // ActivitySessionListDownloadDataPartEvent
                            Log.d(TAG, "onCharacteristicChanged: ActivitySessionListDownloadDataPartEvent");
                            // A part of 6 bytes or fewer ends the list. If its byte 2 equals the
                            // next expected sequence number, the parts collected so far are
                            // delivered and the buffer is cleared. Otherwise nothing is delivered.
                            if (characteristic.getValue().length <= 6) {
                                count = 0;
                                Log.d(TAG, "onCharacteristicChanged: sequenceNumber: " + sequenceNumber +
                                        " characteristic.getValue()[2]: " + characteristic.getValue()[2]);
                                if (sequenceNumber == characteristic.getValue()[2]) {
                                    sequenceNumber = 0;
                                    if (mWahooApiCallback != null && mActivitySession != null) {
                                        Log.d(TAG, "onCharacteristicChanged: preper to send mActivitySession: " +
                                                mActivitySession.length + " data: " + Arrays.deepToString(mActivitySession));
                                        // clone copies only the outer array, so both deliveries
                                        // share the part arrays. The buffer is then replaced
                                        // rather than changed, so those parts stay as they were.
                                        mWahooApiCallback.onGetSessionList(mActivitySession.clone());
                                        SessionListEntity sessionListEntity = new SessionListEntity(mActivitySession.clone());
                                        Log.d(TAG, "onCharacteristicChanged: getSessionCount: " + sessionListEntity.getSessionCount());
                                        mWahooApiCallback.onGetSessionList(sessionListEntity);
                                    } else {
                                        if (mWahooApiCallback != null)
                                            Log.e(TAG, "onCharacteristicChanged: the Test is NULL");
                                        else
                                            Log.e(TAG, "onCharacteristicChanged: the call back is NULL");
                                    }
                                    mActivitySession = new byte[1][];
                                }
                                break;
                            }
                            // Byte 2 is the part's sequence number. A part is appended only if it
                            // equals the next expected value, so duplicates and out-of-order parts
                            // are dropped. sequenceNumber is a byte and wraps the same way as the
                            // incoming byte.
                            synchronized (mPreventDuplication) {
                                if (sequenceNumber == characteristic.getValue()[2]) {
                                    sequenceNumber++;
                                    if (mActivitySession == null)
                                        mActivitySession = new byte[1][];
                                    byte[][] tmp = mActivitySession;
                                    // The array grows by one slot per accepted part. With count 0
                                    // the single null slot is overwritten. With count 1 a length-2
                                    // array keeps the first part and adds the second.
                                    mActivitySession = new byte[count + 1][];
                                    System.arraycopy(tmp, 0, mActivitySession, 0, tmp.length);
                                    mActivitySession[count] = characteristic.getValue();
                                    count++;
                                }
                                break;
                            }
                        case "101": // ActivitySessionDownloadDataPartEvent
                            Log.d(TAG, "onCharacteristicChanged: ActivitySessionDownloadDataPartEvent");
                            // In a session download the end marker is 3 bytes or fewer. On a
                            // match, the parts go raw to onGetSessionRecord and a copy goes to
                            // startParseBPM.
                            if (characteristic.getValue().length <= 3) {
                                count = 0;
                                if (sequenceNumber == characteristic.getValue()[2]) {
                                    sequenceNumber = 0;
                                    if (mWahooApiCallback != null && mActivitySession != null) {
                                        byte[][] temp = new byte[mActivitySession.length][];
                                        mWahooApiCallback.onGetSessionRecord(mActivitySession.clone());
                                        System.arraycopy(mActivitySession, 0, temp, 0, mActivitySession.length);
                                        Log.d(TAG, "onCharacteristicChanged: mActivitySession.length =>" + mActivitySession.length);
                                        Log.d(TAG, "onCharacteristicChanged: temp.length =>" + temp.length);
                                        startParseBPM(temp);
                                    }
                                    // Set to null instead of a new array. The next accepted part
                                    // recreates the one-slot buffer before it is appended.
                                    mActivitySession = null;
                                }
                                break;
                            }
                            synchronized (mPreventDuplication) {
                                if (sequenceNumber == characteristic.getValue()[2]) {
                                    sequenceNumber++;
                                    if (mActivitySession == null)
                                        mActivitySession = new byte[1][];
                                    byte[][] tmp = mActivitySession;
                                    mActivitySession = new byte[count + 1][];
                                    System.arraycopy(tmp, 0, mActivitySession, 0, tmp.length);
                                    mActivitySession[count] = characteristic.getValue();
                                    count++;
                                }
                                break;
                            }
                        // Parts of the whole-storage download are only logged, and nothing is
                        // collected for them.
                        case "102": // AllSessionStorageDownloadDataPartEvent
                            Log.d(TAG, "onCharacteristicChanged: AllSessionStorageDownloadDataPartEvent");
                            break;
                    }
                    break;
                }
            }
        }

        @NonNull
        private String getTransferFormat(BluetoothGattCharacteristic characteristic) {
            // Byte 8 of the download-start reply as decimal text. It is used only in the log.
            return String.valueOf(characteristic.getValue()[8]);
        }

        // Reads a little-endian 32-bit count of seconds, from bytes 4 to 7 in event packets (first
        // byte -3) and from bytes 3 to 6 in replies. Example: a reply with bytes 3 to 6 = 0x00,
        // 0x00, 0x01, 0x00 gives 65536.
        private long getTimeStamp(BluetoothGattCharacteristic characteristic) {
            long timeStamp;
            byte[] arr = characteristic.getValue();
            if (arr[0] == -3) {
                timeStamp = ((arr[7] << 24) & 0xff000000
                        | (arr[6] << 16) & 0x00ff0000
                        | (arr[5] << 8) & 0x0000ff00
                        | (arr[4] << 0) & 0x000000ff);
            } else {
                timeStamp = ((arr[6] << 24) & 0xff000000
                        | (arr[5] << 16) & 0x00ff0000
                        | (arr[4] << 8) & 0x0000ff00
                        | (arr[3] << 0) & 0x000000ff);
            }
            return timeStamp;
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each descriptor write completion calls initDevice with the current initCount. The
            // write that enables notifications in onServicesDiscovered is what starts the init
            // chain at step 0.
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorWrite: ");
            initDevice();
        }

        // Init runs as a chain of steps keyed on initCount: 0 get time, 1 set time, 2 get app
        // config, 3 set app config, 4 battery, 5 current session. Each reply bumps initCount and
        // calls back in here. From 6 on, initDone becomes true and the device counts as ready.
        private void initDevice() {
            Log.d(TAG, "initDevice: initCount: " + initCount);
            switch (initCount) {
                case 0:
                    sendCommand(GET_DEVICE_TIME, new byte[0]);
                    break;
                case 1:
                    // Phone time in seconds since the epoch. The low four bytes of its big-endian
                    // form are sent reversed, so the device receives them little-endian. Example:
                    // 0x5F000000 goes out as 00 00 00 5F.
                    long myDeviceTime = new Date().getTime() / 1000;

                    byte[] timeByte = longToBytes(myDeviceTime);
                    sendCommand(SET_DEVICE_TIME, new byte[]{timeByte[7], timeByte[6], timeByte[5], timeByte[4]});
                    break;
                case 2:
                    sendCommand(GET_APP_CONFIG, new byte[0]);
                    break;
                case 3:
                    // The reply to this fixed payload moves the chain to step 4, the battery read,
                    // which finishes in onCharacteristicRead rather than in a notification.
                    sendCommand(SET_APP_CONFIG, new byte[]{0x00, 0x01, 0x01, 0x00, 0x00, 0x00});
                    break;
                case 4:
                    getDeviceBattery();
                    break;
                case 5:
                    sendCommand(GET_CURRENT_SESSION_INFORMATION, new byte[0]);
                    break;
                // Any initCount of 6 or more ends the chain. initDone then stays true until reset
                // or the next discovery clears it.
                default:
                    Log.d(TAG, "initDevice: true");
                    initDone = true;
                    if (mWahooApiCallback != null)
                        mWahooApiCallback.onCharacteristicNotifySet();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        // Reads the standard Battery Level characteristic 0x2A19 of the Battery service 0x180F,
        // and onCharacteristicRead advances the chain when the value arrives. The one device name
        // tested here skips straight to step 5, and so does a device where the lookup throws, for
        // example because getService returns null.
        private void getDeviceBattery() {
            if (mBluetoothGatt.getDevice().getName().equals("TICKR X A")) {
                initCount++;
                initDevice();
                return;
            }
            try {
                if (mBluetoothGatt != null) {
                    BluetoothGattService service = mBluetoothGatt.getService(sixteenBitUuid(0x180F));
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(sixteenBitUuid(0x2A19));
                    mBluetoothGatt.readCharacteristic(characteristic);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "getDeviceBattery: no battery service");
                initCount++;
                initDevice();
            }
        }
    };

    /**
     * Builds a HeartbeatSession from the collected parts, logs its size, average and checksum
     * flag, and passes it to onGetSessionRecord. It is synchronized on the service instance.
     */
    private synchronized void startParseBPM(byte[][] parts) {
        HeartbeatSession heartbeatSession = new HeartbeatSession(parts);
        Log.d(TAG, "startParseBPM: session size => " + heartbeatSession.getHeartbeatEntities().size());
        Log.d(TAG, "startParseBPM: getAvgBpm => " + heartbeatSession.getAvgBpm());
        Log.d(TAG, "startParseBPM: isChecksumFailed => " + heartbeatSession.isChecksumFailed());

        if (mWahooApiCallback != null) {
            mWahooApiCallback.onGetSessionRecord(heartbeatSession);
        }
    }

    /**
     * With no GATT link nothing is sent. A scan starts instead if none is running, so the caller
     * has to send again after reconnecting. state must be a decimal op-code string, because
     * anything else makes parseInt throw NumberFormatException.
     */
    public void sendCommand(String state, byte[] extraByte) {
        if (mBluetoothGatt == null) {
            if (!isScan) {
                setScan(true);
                // The scanner starts only if Bluetooth is on, but isScan has already been set
                // either way.
                if (bluetoothAdapter.isEnabled()) {
                    startLeScanner();
                }
            }
            return;
        }
        // The op code is stored in mState and read back by startNextCommand. Two commands sent
        // close together share these fields.
        mState = Integer.parseInt(state);
        mExtraInfo = extraByte;
        startNextCommand(mBluetoothGatt);
    }

    /**
     * Builds the packet as the op code byte followed by mExtraInfo and writes it to the command
     * characteristic. Example: SET_DEVICE_TIME with four payload bytes gives a 5-byte packet that
     * starts with 2. If the service or the characteristic is missing, an error is reported and
     * nothing is written.
     */
    private void startNextCommand(BluetoothGatt gatt) {
        if (gatt.getService(WAHOO_SERVICE) == null ||
                gatt.getService(WAHOO_SERVICE).getCharacteristic(COMMAND_CHARACTERISTIC) == null) {
            mWahooApiCallback.onError("Error during connection with the belt please try to reconnect to the belt");
            return;
        }
        BluetoothGattCharacteristic characteristic =
                gatt.getService(WAHOO_SERVICE).getCharacteristic(COMMAND_CHARACTERISTIC);
        byte[] command = new byte[mExtraInfo.length + 1];
        // A value of 0 or below, as after reset or a disconnect, means no command is pending, so
        // nothing is written.
        if (mState <= 0) {
            Log.d(TAG, "startNextCommand: state <= 0");
            return;
        }
        command[0] = (byte) mState;
        if (mExtraInfo.length > 0)
            System.arraycopy(mExtraInfo, 0, command, 1, mExtraInfo.length);
        Log.d(TAG, "startNextCommand: command: " + Arrays.toString(command));
        characteristic.setValue(command);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns the eight bytes of x in big-endian order, which is ByteBuffer's default. Long.BYTES
     * needs API 24, so older versions allocate 8 directly.
     */
    public byte[] longToBytes(long x) {
        ByteBuffer buffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            buffer = ByteBuffer.allocate(Long.BYTES);
        } else {
            buffer = ByteBuffer.allocate(8);
        }
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * setCharacteristicNotification only turns on local delivery. Writing
     * ENABLE_NOTIFICATION_VALUE to the configuration descriptor is what makes the device start
     * sending, so both steps are needed.
     */
    private void setNotifyNextSensor(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic =
                gatt.getService(WAHOO_SERVICE).getCharacteristic(COMMAND_CHARACTERISTIC);
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void readNextSensor(BluetoothGatt gatt) {
    }

    /**
     * Disables notifications in the same two steps. It sets first back to true before anything
     * else, so the next discovery runs its setup again even if the lookups below throw.
     */
    private void setNotifyNextSensorOff(BluetoothGatt gatt) {
        first = true;
        BluetoothGattCharacteristic characteristic =
                gatt.getService(WAHOO_SERVICE).getCharacteristic(COMMAND_CHARACTERISTIC);
        gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Expects exactly eight big-endian bytes. Fewer leave getLong short and it throws
     * BufferUnderflowException, and more than eight make put throw BufferOverflowException.
     */
    public long bytesToLong(byte[] bytes) {
        ByteBuffer buffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            buffer = ByteBuffer.allocate(Long.BYTES);
        } else {
            buffer = ByteBuffer.allocate(8);
        }
        buffer.put(bytes);
        // flip sets the limit to the bytes written and the position to 0, so getLong reads from
        // the start.
        buffer.flip();//need flip 
        return buffer.getLong();
    }

    /**
     * Only 0 to 0xFFFF is accepted, and anything else throws AssertionError.
     */
    private static UUID sixteenBitUuid(long shortUuid) {
        if (shortUuid < 0 || shortUuid > 0xFFFF)
            throw new AssertionError();
        return UUID.fromString(String.format(shortUuidFormat, shortUuid & 0xFFFF));
    }

    /**
     * Maps a reply's result code to a user error. Code 5, busy, is only logged, and every code
     * without its own case is reported as unknown.
     */
    private void handleErrorCode(String code) {
        switch (code) {
            case "2":
                Log.d(TAG, "handleErrorCode: OpCodeNotSupported");
                if (mWahooApiCallback != null)
                    mWahooApiCallback.onError("OpCode not supported");
                break;
            case "3":
                Log.d(TAG, "handleErrorCode: InvalidParameter");
                if (mWahooApiCallback != null)
                    mWahooApiCallback.onError("Invalid parameter");
                break;
            case "4":
                Log.d(TAG, "handleErrorCode: OperationFailed");
                if (mWahooApiCallback != null)
                    mWahooApiCallback.onError("Operation failed");
                break;
            case "5":
                Log.d(TAG, "handleErrorCode: BusyPerformingOperation");
                break;
            default:
                Log.d(TAG, "handleErrorCode: unknown error code");
                if (mWahooApiCallback != null)
                    mWahooApiCallback.onError("Unknown error code");
        }
    }

    /**
     * Does nothing while a scan is already running, so it does not re-arm the two-minute timeout.
     */
    public void startScan() {
        Log.d(TAG, "startScan: ");
        if (!isScan)
            startScanning();
    }

    /**
     * Sets whether the next qualifying session-closed event starts a download. That event clears
     * the flag again.
     */
    public void setAutoDownloadAfterClose(boolean mStartDownloadAfterClose) {
        this.mStartDownloadAfterClose = mStartDownloadAfterClose;
    }

    public boolean isGetCurrentSessionInfoAfterClose() {
        return getCurrentSessionInfoAfterClose;
    }

    public void setGetCurrentSessionInfoAfterClose(boolean getCurrentSessionInfoAfterClose) {
        this.getCurrentSessionInfoAfterClose = getCurrentSessionInfoAfterClose;
    }

    /**
     * Returns the init chain and the op state to their starting values and disconnects and closes
     * the GATT client. The static field still refers to the closed client until connectGatt or
     * close() replaces it.
     */
    public void reset() {
        first = true;
        initDone = false;
        initCount = 0;
        mState = -1;
        isDeviceConnect = false;
        if (getBluetoothGatt() != null) {
            getBluetoothGatt().disconnect();
            getBluetoothGatt().close();
        } else {
            Log.e(TAG, "reset: null");
        }
    }

    /**
     * Forgets the found devices, so the next scan announces each of them again.
     */
    public void clearDeviceList() {
        mDeviceList.clear();
    }
}
