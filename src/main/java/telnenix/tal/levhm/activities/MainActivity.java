/*
 * Runs the app's main screen: it swaps fragments in one container, binds to the belt service to
 * build the WahooApi, and turns the belt's callbacks into dialogs, screens and server requests. A
 * test starts in three steps: addInfoAsyncOpenCase stores the patient data, startTestPlease asks
 * the belt for its current session, and onGetSessionInfo then opens the case on the server and
 * shows the running test. A finished session downloaded from the belt goes through
 * onGetSessionRecord to cloud scoring, whose answer in mScoreResult closes the waiting dialog and
 * shows the score. Watch state changes are kept in mIndicatorState and replayed to whichever
 * fragment registered as indicator listener. A completed purchase starts AsyncAddTokens with a
 * count taken from the product id.
 */
package telnenix.tal.levhm.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.api.WahooApi;
import telnenix.tal.levhm.asynctasks.AsyncAddTokens;
import telnenix.tal.levhm.asynctasks.AsyncDeleteOpenCase;
import telnenix.tal.levhm.asynctasks.AsyncOpenCase;
import telnenix.tal.levhm.asynctasks.AsyncOpenCaseSearch;
import telnenix.tal.levhm.entities.HeartBeatEntity;
import telnenix.tal.levhm.fragments.InterpretingFragment;
import telnenix.tal.levhm.fragments.ReviewResultsFragment;
import telnenix.tal.levhm.fragments.SettingsFragment;
import telnenix.tal.levhm.fragments.TestFragment;
import telnenix.tal.levhm.fragments.TestInProgressFragment;
import telnenix.tal.levhm.fragments.YourScoreFragment;
import telnenix.tal.levhm.interfaces.IChangeIndicatorStateListener;
import telnenix.tal.levhm.interfaces.ITestProgressListener;
import telnenix.tal.levhm.interfaces.IWatchStateListener;
import telnenix.tal.levhm.services.WahooController;
import telnenix.tal.levhm.utils.HeartbeatEntity;
import telnenix.tal.levhm.utils.HeartbeatSession;
import telnenix.tal.levhm.utils.RemoteCloudInteractor;
import telnenix.tal.levhm.utils.SessionEntity;
import telnenix.tal.levhm.utils.SessionListEntity;
import telnenix.tal.levhm.utils.SessionOnlineEntity;
import telnenix.tal.levhm.utils.Utils;
import telnenix.tal.levhm.utils.WatchDataOrganizer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The main screen: it hosts the fragments and joins them with the belt, the watch and the servers.
 * Belt callbacks arrive off the main thread, so their UI work goes through runOnUiThread.
 */
public class MainActivity extends AppCompatActivity implements TestFragment.OnFragInteractionListener,
        SettingsFragment.OnFragmentInteractionListener, TestInProgressFragment.OnFragListener,
        YourScoreFragment.OnFragmentInteractionListener, ReviewResultsFragment.PurchaseListener,
        WahooApi.iWahooApi, IWatchStateListener, BillingProcessor.IBillingHandler {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Indicator states kept in mIndicatorState; updateIndicatorState maps 1 to success, 2 to fail
     * and anything else, 0 included, to none.
     */
    private static final int INDICATOR_NONE = 0;
    private static final int INDICATOR_SUCCESS = 1;
    private static final int INDICATOR_FAIL = 2;

    /**
     * Application context kept for static access through getAppContext; it stays null until the
     * first onCreate runs, and being the application context it does not hold this activity.
     */
    private static Context sAppContext;

    public ArrayList<SessionOnlineEntity> mSessionResult = new ArrayList<>();
    public SessionListEntity mSessionList;
    public WahooApi wahooApi;

    /**
     * True between onDeviceConnect and the next onDeviceDisconnect; losing the service connection
     * also clears it, and isWahooConnect reports it.
     */
    private boolean mWahooConnect = false;
    /**
     * Set in onPause and cleared in onResume, so isPause tells callers whether the screen is in
     * the background.
     */
    private boolean mPause = false;
    /**
     * Set by the first watch state announcement in setWatchState and not cleared anywhere in this
     * class; isWatchConnect and getIsWatchConnected both return it.
     */
    private boolean mWatchConnect = false;
    /**
     * Demo outcome chosen from the test screen; it is only stored here and read back through
     * isSuccessDemoOn.
     */
    private boolean mSuccessDemo = false;
    /**
     * Last state the watch announced, kept so a fragment that registers later can have it replayed
     * by updateIndicatorState.
     */
    private int mIndicatorState = INDICATOR_NONE;
    private IChangeIndicatorStateListener mIndicatorListener;
    /**
     * When set, back presses go to the running test instead of changing screens.
     */
    private ITestProgressListener mTestProgressListener;
    /**
     * Waiting dialog while results are fetched; the test screen hands it over through setWatchDog
     * or the download confirmation creates it, and mScoreResult dismisses it on success and on
     * failure.
     */
    private ProgressDialog mWatchDog;
    /**
     * Dialog shown while the open-case request runs; kept so openDialog won't stack a second one
     * and closeDialog can dismiss it.
     */
    private ProgressDialog mSearchDialog;
    private AlertDialog mSelectDeviceDialog;
    /**
     * Rows are device addresses from onDeviceDiscoverd; the picked row is passed as it is to
     * connectToDevice.
     */
    private ArrayAdapter<String> mDeviceNames;
    private BillingProcessor mBillingProcessor;

    /**
     * What the next open-case request needs; set when a session is started and cleared once the
     * belt has answered with its session start.
     */
    private String mPatientId;
    private String mPatientName;
    private String mBeltId;
    private String mToken;

    /**
     * Start time as sent with the open case; the pattern has no zone designator, so onCreate fixes
     * the zone to UTC, and a startTime of 0 ms formats as 1970-01-01T00:00:00.
     */
    private final SimpleDateFormat mStartOnFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * The only place wahooApi is created, so every method that calls wahooApi needs the service
     * bound first; the device address last saved by onDeviceConnect is passed in.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            WahooController service = ((WahooController.LocalBinder) binder).getService();
            wahooApi = new WahooApi(service, MainActivity.this, Utils.getDeviceAddress(MainActivity.this));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; wahooApi keeps pointing at the wrapper built on the old
            // service.
            mWahooConnect = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAppContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        // This has to happen before any start time is formatted in onGetSessionInfo.
        mStartOnFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Location and Bluetooth scan and connect permissions are asked for under request code 1,
        // as scanning for the belt needs them.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, 1);

        // Started as well as bound, so the service keeps running after unbindService in onDestroy;
        // BIND_AUTO_CREATE creates it if needed, and onServiceConnected then builds wahooApi.
        Intent service = new Intent(this, WahooController.class);
        startService(service);
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);

        // Watch state changes arrive in the IWatchStateListener methods below, and scores in
        // mScoreResult.
        WatchDataOrganizer.getInstance().setIStateListener(this);
        WatchDataOrganizer.getInstance().setIOnResults(mScoreResult);
        // Purchase outcomes come back through onProductPurchased and onBillingError.
        mBillingProcessor = new BillingProcessor(this, null, this);

        displayStartTestScreen();
    }

    @Override
    protected void onDestroy() {
        // Only unbinds; the started service is left running.
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mPause = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPause = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // The stored seconds are split for the settings form: 125 gives minutes 2 and
                // seconds 5.
                int testTime = Utils.getTestTimeInSeconds(this);
                showFragment(SettingsFragment.newInstance(String.valueOf(testTime / 60),
                        String.valueOf(testTime % 60), String.valueOf(Utils.getBoundaryValue(this))));
                return true;
            case R.id.menu_interpreting:
                showFragment(new InterpretingFragment());
                return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A running test takes the back press itself; elsewhere back returns to the start screen,
        // and only on the start screen does it leave the activity.
        if (mTestProgressListener != null) {
            mTestProgressListener.onBackPressed();
        } else if (!(currentFragment() instanceof TestFragment)) {
            displayStartTestScreen();
        } else {
            super.onBackPressed();
        }
    }

    private void showFragment(Fragment fragment) {
        // commitAllowingStateLoss lets callbacks replace the screen even after the activity state
        // was saved, though such a change is not kept if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();
    }

    private Fragment currentFragment() {
        // Whatever fragment now fills main_container, or null before the first commit has run.
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    private ProgressDialog showRetrievingDialog() {
        // Not cancelable, so the wait ends only when code dismisses it; each caller keeps the
        // returned dialog for that.
        ProgressDialog dialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        dialog.setTitle(getString(R.string.retrieving_your_data));
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public boolean isWahooConnect() {
        return mWahooConnect;
    }

    public boolean isPause() {
        return mPause;
    }

    @Override
    public void displayStartTestScreen() {
        showFragment(new TestFragment());
    }

    /**
     * Lists the belts the scan finds; picking one connects to it.
     */
    public void openSelectDeviceDialog() {
        // With GPS off the dialog is not shown and no scan starts.
        if (!Utils.GPSIsOn(this)) {
            return;
        }
        // A fresh adapter per dialog, so addresses from an earlier scan don't carry over.
        mDeviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        mSelectDeviceDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle("Select your belt")
                .setAdapter(mDeviceNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row text is the device address itself; the dialog is dismissed later
                        // by onGettingConnectDialog.
                        wahooApi.connectToDevice(mDeviceNames.getItem(which));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling ends the scan that opening the dialog started.
                        wahooApi.stopScan();
                    }
                })
                .create();
        // The dialog and its adapter are in place before the device list is cleared and the scan
        // begins, so each discovered address lands in this adapter.
        mSelectDeviceDialog.show();
        wahooApi.clearDeviceList();
        wahooApi.startScan();
    }

    /**
     * Keeps what the open-case request needs until the belt answers with its current session.
     * TestFragment hands the ID field's text first, then the name field's.
     */
    public void addInfoAsyncOpenCase(String patientId, String patientName, String beltId, String token) {
        // A second call before the belt answers replaces all four values; only mPatientId is
        // cleared afterwards, and it alone gates onGetSessionInfo.
        mPatientId = patientId;
        mPatientName = patientName;
        mBeltId = beltId;
        mToken = token;
    }

    /**
     * Score callback shared by the watch data path and the belt download; both branches switch to
     * the UI thread before touching dialogs or fragments, and dismiss the waiting dialog first.
     */
    private final RemoteCloudInteractor.IOnResult mScoreResult = new RemoteCloudInteractor.IOnResult() {
        @Override
        public void onResult(final String res) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWatchDog != null && mWatchDog.isShowing()) {
                        mWatchDog.dismiss();
                    }
                    // The reply text is parsed into the score that is shown.
                    showFragment(YourScoreFragment.newInstance(Utils.parseFloatFromString(res), null));
                }
            });
        }

        @Override
        public void onFail(final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWatchDog != null && mWatchDog.isShowing()) {
                        mWatchDog.dismiss();
                    }
                    // The server's message is added below the timeout text.
                    showMessage(getString(R.string.time_out_try_again) + "\n" + msg);
                }
            });
        }
    };

    public final AsyncOpenCase.DialogCallback dialogSearchonOpenCase = new AsyncOpenCase.DialogCallback() {
        @Override
        public void openDialog() {
            // Returning here keeps repeated openDialog calls from stacking a second dialog.
            if (mSearchDialog != null && mSearchDialog.isShowing()) {
                return;
            }
            mSearchDialog = showRetrievingDialog();
        }

        @Override
        public void closeDialog() {
            if (mSearchDialog != null && mSearchDialog.isShowing()) {
                mSearchDialog.dismiss();
            }
        }
    };

    public final AsyncOpenCaseSearch.Callback startDialogSessionUpload = new AsyncOpenCaseSearch.Callback() {
        @Override
        public void askToContinueSession(final long timestamp) {
            new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setMessage("An open test was found on the belt. Continue it?")
                    .setPositiveButton(R.string.continue_up, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The belt's start time is stored before the running test screen opens
                            // with it.
                            Utils.setStartingTestTime(MainActivity.this, timestamp);
                            showFragment(TestInProgressFragment.newInstance(timestamp));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }

        @Override
        public void askToDownloadSession(final SessionEntity sessionEntity) {
            new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setMessage("A finished test was found on the belt. Download its results?")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Held in mWatchDog, so mScoreResult closes it once the downloaded
                            // session, passed on by onGetSessionRecord, has been scored.
                            mWatchDog = showRetrievingDialog();
                            // The session is named to the belt by its timestamp bytes.
                            wahooApi.sendBeginSessionDownloadRequest(sessionEntity.getTimeStampByteArray());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }

        @Override
        public void onFailed(SessionEntity sessionEntity, String id) {
            showMessage("The open test on the belt can't be used and was removed, please start a new test.");
            // Without an id there is no server case to delete, and only the message is shown.
            if (id != null) {
                new AsyncDeleteOpenCase(id, MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    // TestFragment.OnFragInteractionListener

    @Override
    public String getWatchName() {
        // No watch name is reported; callers get null.
        return null;
    }

    @Override
    public boolean isWatchConnect() {
        return mWatchConnect;
    }

    @Override
    public void startTestPlease() {
        // Only asks the belt; the case is opened when the answer reaches onGetSessionInfo, using
        // what addInfoAsyncOpenCase stored.
        wahooApi.sendCurrentSessionInfoRequest();
    }

    @Override
    public void setIChangeIndicatorState(IChangeIndicatorStateListener listener) {
        // The registered fragment receives every later watch state change through setWatchState.
        mIndicatorListener = listener;
    }

    @Override
    public void updateIndicatorState() {
        // Nothing to update until a fragment registers through setIChangeIndicatorState.
        if (mIndicatorListener == null) {
            return;
        }
        switch (mIndicatorState) {
            case INDICATOR_SUCCESS:
                mIndicatorListener.changeIndicatorToSuccessState();
                break;
            case INDICATOR_FAIL:
                mIndicatorListener.changeIndicatorToFailState();
                break;
            default:
                mIndicatorListener.changeIndicatorToNoneState();
        }
    }

    @Override
    public void turnModeDemoOnSuccessState() {
        setSuccessDemoState(true);
    }

    @Override
    public void turnModeDemoOnFailState() {
        setSuccessDemoState(false);
    }

    @Override
    public void sendMessageError(final String message) {
        // Runs on the UI thread, so belt callbacks on other threads can report errors through it,
        // as onError does.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message);
            }
        });
    }

    @Override
    public void sendRandomScoresToRemoteWatch() {
    }

    @Override
    public void retrieveTests() {
        showFragment(new ReviewResultsFragment());
    }

    // SettingsFragment.OnFragmentInteractionListener

    @Override
    public void saveAndSendNewTestTimeToWatch(int testTimeInSec) {
        // The time is only saved locally; nothing is sent from here.
        Utils.setTestTimeInSeconds(this, testTimeInSec);
    }

    @Override
    public void saveBoundaryValue(float newBoundaryValue) {
        Utils.setBoundaryValue(this, newBoundaryValue);
    }

    @Override
    public void saveDeviceType(Utils.DeviceType type) {
        Utils.setDeviceType(this, type);
    }

    @Override
    public boolean isSuccessDemoOn() {
        return mSuccessDemo;
    }

    @Override
    public void setSuccessDemoState(boolean state) {
        mSuccessDemo = state;
    }

    /**
     * The settings layout's reset button: erases the sessions on the belt.
     */
    public void resetWahoo(View view) {
        wahooApi.sendResetSessionRequest();
    }

    /**
     * The settings layout's keep-active button: keeps the belt active for the test time, an hour
     * at most.
     */
    public void setKeepTime(View view) {
        // The test time is capped at 3600 seconds: 5400 sends 3600, 900 sends 900.
        wahooApi.sendKeepAliveRequest(Math.min(Utils.getTestTimeInSeconds(this), 3600), (byte) 0);
    }

    private void updateSettingsStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshes only while settings is on screen and its view exists, since the status
                // it updates lives in that view.
                if (currentFragment() instanceof SettingsFragment && currentFragment().getView() != null) {
                    ((SettingsFragment) currentFragment()).updateStatus();
                }
            }
        });
    }

    // TestInProgressFragment.OnFragListener

    @Override
    public void stopTestPlease() {
        wahooApi.sendCloseCurrentSessionRequest(false, false);
    }

    @Override
    public void setWatchDog(ProgressDialog progressDialog) {
        mWatchDog = progressDialog;
    }

    @Override
    public void setITestProgressListener(ITestProgressListener listener) {
        mTestProgressListener = listener;
    }

    @Override
    public void setWatchDogTimerIfDemo() {
    }

    @Override
    public void delRemoteWatchLogFile() {
    }

    @Override
    public boolean getIsWatchConnected() {
        return mWatchConnect;
    }

    @Override
    public void getScoresAndDisplayNextScreen() {
    }

    // YourScoreFragment.OnFragmentInteractionListener

    @Override
    public void restartTest() {
        displayStartTestScreen();
    }

    // ReviewResultsFragment.PurchaseListener

    @Override
    public void purchase(String productId) {
        // The outcome arrives in onProductPurchased or onBillingError.
        mBillingProcessor.purchase(this, productId);
    }

    // BillingProcessor.IBillingHandler

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The token count comes from the digits of the product id: tokens_25 leaves the string 25
        // for Utils.parseString.
        int tokens = Utils.parseString(productId.replaceAll("\\D+", ""));
        // The purchase token and payload go with the count to AsyncAddTokens; its callback only
        // shows a toast.
        new AsyncAddTokens(this, tokens, details.purchaseToken, details.developerPayload, productId, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Toast.makeText(MainActivity.this, "Tokens added", Toast.LENGTH_LONG).show();
                return true;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        showMessage("The purchase was not completed (" + errorCode + ")");
    }

    // WahooApi.iWahooApi

    @Override
    public void onDeviceReset(final String macAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the reset device's address.
                Toast.makeText(MainActivity.this, macAddress, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onGettingConnectDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the picker once the connect step has begun.
                if (mSelectDeviceDialog != null && mSelectDeviceDialog.isShowing()) {
                    mSelectDeviceDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onScanChange(boolean scanBeginning) {
        Log.d(TAG, "onScanChange: " + scanBeginning);
    }

    /**
     * The belt is ready: its session list is asked for.
     */
    @Override
    public void onCharacteristicNotifySet() {
        // The answer arrives in onGetSessionList.
        wahooApi.sendBeginSessionListDownloadRequest();
    }

    @Override
    public void onError(String error) {
        sendMessageError(error);
    }

    @Override
    public void onDeviceDiscoverd(final String deviceAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null until the picker has been opened once.
                if (mDeviceNames != null) {
                    mDeviceNames.add(deviceAddress);
                }
            }
        });
    }

    /**
     * A session downloaded from the belt is sent to the cloud to be scored.
     */
    @Override
    public void onGetSessionRecord(HeartbeatSession session) {
        // Belt entities are converted into the entity type the cloud call takes.
        final ArrayList<HeartBeatEntity> list = new ArrayList<>();
        for (HeartbeatEntity entity : session.getHeartbeatEntities()) {
            list.add(entity.toHeartBeatEntity());
        }
        // The average BPM is stored before scoring starts.
        Utils.setLastBPM(this, session.getAvgBpm());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Scoring answers in mScoreResult, which closes the waiting dialog and shows the
                // score or the error.
                RemoteCloudInteractor.getResultsFromList(list, mScoreResult);
            }
        });
    }

    @Override
    public void onGetSessionRecord(byte[][] session) {
    }

    @Override
    public void onGetSessionList(byte[][] dataArray) {
    }

    /**
     * With the belt's session list known, a start screen on show is opened again, so its open-case
     * search can match the belt's sessions.
     */
    @Override
    public void onGetSessionList(SessionListEntity sessionListEntity) {
        // Stored before the start screen is rebuilt on the UI thread.
        mSessionList = sessionListEntity;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment() instanceof TestFragment) {
                    displayStartTestScreen();
                }
            }
        });
    }

    @Override
    public void onSuccessGetByteArray(byte[] bytes) {
    }

    /**
     * The connected belt's id is kept, so the open-case search and a started test name this belt.
     */
    @Override
    public void onDeviceConnect() {
        // The address is saved so that the next service binding builds wahooApi for this belt.
        Utils.setDeviceAddress(this, wahooApi.getDeviceAddress());
        mWahooConnect = true;
        // Settings shows the connection status, so it is refreshed on both connect and disconnect.
        updateSettingsStatus();
    }

    @Override
    public void onDeviceDisconnect() {
        mWahooConnect = false;
        updateSettingsStatus();
    }

    @Override
    public void onGetBatteryValue(int batteryValue) {
        Log.d(TAG, "onGetBatteryValue: " + batteryValue);
    }

    @Override
    public void onSessionClose(byte reason) {
        Log.d(TAG, "onSessionClose: " + reason);
    }

    /**
     * The belt's current session answers a started test: its start time, in ms, opens the case.
     */
    @Override
    public void onGetSessionInfo(final long startTime, long duration, int numOfPackages) {
        // Without patient data stored by addInfoAsyncOpenCase the answer is ignored.
        if (mPatientId == null) {
            return;
        }
        final AsyncOpenCase openCase = new AsyncOpenCase(mPatientId, mPatientName, mBeltId, mToken, this,
                new AsyncOpenCase.Callback() {
                    @Override
                    public void onSuccess(String results) {
                        // The server's reply is kept as the open case id, then the start time is
                        // stored, before the running test is shown.
                        Utils.setOpenCaseSessionId(MainActivity.this, results);
                        Utils.setStartingTestTime(MainActivity.this, startTime);
                        showFragment(TestInProgressFragment.newInstance(startTime));
                    }

                    @Override
                    public void onFailed(String error, int id) {
                        showMessage(error);
                    }

                    @Override
                    public void moveToLogin() {
                        // The server asked for a new login: the login screen opens with logout set
                        // and this activity finishes.
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra("logout", true);
                        startActivity(intent);
                        finish();
                    }
                }, dialogSearchonOpenCase);
        // The belt's start time in ms is sent in the UTC form that onCreate set up.
        openCase.setTime(mStartOnFormat.format(new Date(startTime)));
        // Cleared before the task runs, so a second session info answer won't open the same case
        // again.
        mPatientId = null;
        // An AsyncTask has to be started on the main thread, while this callback arrives from the
        // belt.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openCase.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public void onGetAppConfig(int response) {
    }

    @Override
    public void onGetNewestSessionTimestamp(long timestamp) {
        // Kept locally for later reads through Utils.
        Utils.setNewestSessionTimestamp(this, timestamp);
    }

    @Override
    public void onGetDeviceTime(long time) {
    }

    @Override
    public void onDeviceTimeResult(boolean success) {
    }

    // IWatchStateListener

    @Override
    public void onConnectedNoOperationState() {
        setWatchState(INDICATOR_NONE);
    }

    @Override
    public void onStartSensorReadingState() {
        setWatchState(INDICATOR_SUCCESS);
    }

    @Override
    public void onStopSensorReadingState() {
        setWatchState(INDICATOR_FAIL);
    }

    private void setWatchState(int indicatorState) {
        // Any of the three announcements counts as a connected watch; the state is stored first,
        // so updateIndicatorState on the UI thread shows the new one.
        mWatchConnect = true;
        mIndicatorState = indicatorState;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateIndicatorState();
            }
        });
    }
}
