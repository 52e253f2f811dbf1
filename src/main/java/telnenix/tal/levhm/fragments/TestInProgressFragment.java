/*
 * Runs a timed test screen: a one-second Timer on its own thread takes the time elapsed since a
 * start timestamp and posts clock text and circular progress updates to the UI thread. Once the
 * elapsed whole seconds reach the configured test length, a background thread waits five seconds
 * and calls freezeTest. freezeTest stops the timer, shows a non-cancelable retrieving-data dialog,
 * hands that dialog to the host as a watchdog and asks the device API on MainActivity to close the
 * current session. The host must be both an OnFragListener and a MainActivity; onResume registers
 * this fragment as the progress listener and onPause unregisters it. The prepareDownload flag is
 * shared by the timer thread, the delay threads and freezeTest, and while it is set no further
 * delayed freeze is started.
 */
package telnenix.tal.levhm.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.interfaces.ITestProgressListener;
import telnenix.tal.levhm.utils.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TestInProgressFragment extends Fragment implements ITestProgressListener {
    private static final String TAG = TestInProgressFragment.class.getSimpleName();
    private static final String ARG_TEST_START_TIME = "progressValueInSeconds";
    /**
     * DELTA + DELTA2 give a 900 ms progress animation, which is shorter than the 1000 ms timer
     * period.
     */
    private static final int DELTA2 = 300;

    private static final int DELTA = 600;
    long seconds;
    CircularProgressBar circularProgressBar;
    RelativeLayout stopBtnRelativeLayout;
    LinearLayout confirmStopLinearLayout;
    ImageButton stopTestBtn;
    ImageButton confirmYesBtn;
    ImageButton confirmNoBtn;
    TextView timeTextView;
    /**
     * -1 marks that no progress value is stored, and onActivityCreated restores the bar only when
     * the value differs from it.
     */
    private int mProgressBarValue = -1;
    private OnFragListener mListener;
    /**
     * stopTimer sets this, and onResume then goes straight to the start screen when the host
     * reports no watch connection.
     */
    private boolean mMoveToStartAfterPause = false;
    private Timer mTimer;
    private ProgressDialog mProgressDialog;
    /**
     * Epoch milliseconds; every elapsed value here is System.currentTimeMillis() minus this.
     */
    private long mTestStartTime;
    private int mFullTestTime;
    /**
     * A delay thread sets this before its 5 s sleep, and freezeTest clears it first thing. While
     * it is true, ticks and onResume start no new delayed freeze.
     */
    private boolean prepareDownload = false;


    /**
     * The argument is the test start timestamp in milliseconds.
     */
    public static TestInProgressFragment newInstance(long testStartTime) {
        TestInProgressFragment fragment = new TestInProgressFragment();
        Bundle args = new Bundle();
        Log.d(TAG, "newInstance: " + testStartTime);
        args.putLong(ARG_TEST_START_TIME, testStartTime);
        fragment.setArguments(args);
        return fragment;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_test_in_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        circularProgressBar = view.findViewById(R.id.circular_progressbar);
        timeTextView = view.findViewById(R.id.progress_time_text_view);

        confirmStopLinearLayout = view.findViewById(R.id.confirmStopLayout);
        stopBtnRelativeLayout = view.findViewById(R.id.stopTestRelativeLayout);

        stopTestBtn = view.findViewById(R.id.stop_btn);
        stopTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayAreYouSureDialog();
            }
        });

    }

    /**
     * Yes stops the test through the host, shows the start screen and stores -1 as the starting
     * test time; No only closes the dialog. The button fields are reassigned each time the dialog
     * opens, and onBackPressed opens the same dialog.
     */
    private void displayAreYouSureDialog() {

        final Dialog openDialog = new Dialog(getActivity());

        openDialog.setContentView(R.layout.dialog_are_you_sure);
        openDialog.show();

        confirmYesBtn = openDialog.findViewById(R.id.yes_btn);
        confirmNoBtn = openDialog.findViewById(R.id.no_btn);

        confirmNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog.dismiss();
            }
        });

        confirmYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog.dismiss();
                mListener.stopTestPlease();
                mListener.displayStartTestScreen();
                Utils.setStartingTestTime(getContext(), -1L);


            }
        });

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFullTestTime = Utils.getTestTimeInSeconds(getContext());

        if (mProgressBarValue != -1) {
            circularProgressBar.setProgress(mProgressBarValue);
            Log.v("MASH", " IF I HAD A PROGRESS_BAR - IT'S VALUE WOULD BE - " + mProgressBarValue);
        }
        Log.d("avik","9");
        // On a watch the start time comes from the timestamp stored in Utils and the argument is
        // ignored. Otherwise the argument is used, and the current time stands in if it is absent,
        // so the clock then starts at 00:00.
        if(Utils.getDeviceType(getContext()).equals(Utils.DeviceType.Watch)) {
            mTestStartTime = Utils.getLastOrderedTimeStamp(getContext());
        } else {
            mTestStartTime = getArguments().getLong(ARG_TEST_START_TIME, (new Date()).getTime());
        }
        startRunningClock();
    }

    /**
     * The task starts at once and runs every 1000 ms on the Timer's thread. Each of the three
     * calls reads the clock itself, so their elapsed values can differ by a few milliseconds.
     */
    private void startRunningClock() {
        TimerTask clockTask = new TimerTask() {
            @Override
            public void run() {
                startRunningClockTime(System.currentTimeMillis() - mTestStartTime);
                updateProgressBar(System.currentTimeMillis() - mTestStartTime);
                displayProgressDialogIfTestIsOver(System.currentTimeMillis() - mTestStartTime);
            }
        };
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(clockTask, 0, 1000);
    }

    private void displayProgressDialogIfTestIsOver(long millis) {
        // The division truncates: with a 180 s test, 179999 ms gives 179 and the method returns,
        // so the test counts as over only on a tick at or after 180000 ms.
        int seconds = (int) (millis / 1000);
        Log.v("QAZ", "PROG => " + mFullTestTime + "  " + seconds);
        if (mFullTestTime > seconds|| prepareDownload) {
            return;
        }
        if (getActivity() != null) {
            // when time passes - pull the data from watch
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    prepareDownload = true;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    freezeTest();
                }
            });
            thread.start();
        }
    }

    /**
     * The work is posted to the UI thread. getActivity is checked again inside the runnable
     * because the fragment may have detached before it runs, and a dialog that is already showing
     * is kept.
     */
    private void openRetrievingDataProgressDialog() {
        Log.v(TAG, "openRetrievingDataProgressDialog");
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                mProgressDialog = new ProgressDialog(getContext(),
                        R.style.AppCompatAlertDialogStyle);
                mProgressDialog.setTitle(getString(R.string.retrieving_your_data));
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }

    /**
     * The parameter holds elapsed milliseconds. Before onViewCreated has found the bar the call
     * does nothing.
     */
    private void updateProgressBar(final long seconds) {
        if (circularProgressBar == null) {
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Integer math, truncated at each step: 90000 ms elapsed with a 180 s test
                    // gives 90 * 100 / 180 = 50 percent.
                    circularProgressBar.setProgressWithAnimation(seconds / 1000 * 100 / mFullTestTime, DELTA + DELTA2);
                }
            });

        }
    }

    /**
     * The clock reads total minutes:seconds. For example, 125000 ms gives 125 s, which shows as
     * "02:05".
     */
    private void startRunningClockTime(long milliseconds) {
        final int minutes;
        long totalSeconds = milliseconds / 1000;
        final int seconds = (int) totalSeconds % 60;
        minutes = (int) (totalSeconds / 60);
        setClockTV(minutes, seconds);

    }

    /**
     * Each part below 10 gets a leading zero, and minutes are never capped, so 7 min 3 s shows
     * "07:03" and 125 min 5 s shows "125:05". The text is posted to the UI thread because the
     * timer thread calls this.
     */
    private void setClockTV(int minutes, int seconds) {
        if (timeTextView == null) {
            return;
        }
        String formattedTime = "";
        if (minutes < 10) {
            formattedTime = formattedTime + "0";
        }
        formattedTime = formattedTime + minutes;
        formattedTime = formattedTime + ":";
        if (seconds < 10) {
            formattedTime = formattedTime + "0";
        }
        formattedTime = formattedTime + seconds;
        final String finalStr = formattedTime;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeTextView.setText(finalStr);
                }
            });

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnFragListener makes the attach fail with a RuntimeException.
        if (context instanceof OnFragListener) {
            mListener = (OnFragListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling here stops ticks from posting updates to a detached fragment.
        mTimer.cancel();
        mListener = null;
    }

    /**
     * Reached from the delay threads as well as through ITestProgressListener. The flag is cleared
     * before the early return, so if there is no activity, the host is paused or the device is not
     * connected, the next timer tick can start another delayed attempt.
     */
    @Override
    public void freezeTest() {
        prepareDownload = false;
        if ((getActivity() == null) || ((MainActivity) getActivity()).isPause() || !((MainActivity) getActivity()).isWahooConnect()) {
            return;
        }
        Log.v(TAG, "freezeTest");
        // The clock stops before the dialog opens, so no later tick starts another freeze.
        mTimer.cancel();
        openRetrievingDataProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (mListener != null) {
                    // The dialog was created by the runnable openRetrievingDataProgressDialog
                    // posted just before this one.
                    mListener.setWatchDog(mProgressDialog);
                }
            }
        });
        ((MainActivity) getActivity()).wahooApi.sendCloseCurrentSessionRequest(true, false);
    }

    @Override
    public void onPause() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mListener.setITestProgressListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.setITestProgressListener(this);
        // All the checks below run only when the host reports that no watch is connected.
        if (!mListener.getIsWatchConnected()) {
            {
                if (mMoveToStartAfterPause && mListener != null) {
                    mListener.displayStartTestScreen();
                    return;
                }
                if (!this.isDetached()) {
                    // If the device API holds an address different from the one Utils returns, the
                    // fragment disconnects, stops the clock and returns to the start screen.
                    if (((MainActivity) getActivity()).wahooApi.getDeviceAddress() != null && !((MainActivity) getActivity()).wahooApi.getDeviceAddress().equals(Utils.getDeviceAddress(getContext()))) {
                        Toast.makeText(getContext(), "Device not match to the device that start the test", Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).wahooApi.disconnectFromDevice();
                        mTimer.cancel();
                        mListener.displayStartTestScreen();
                        return;
                    }

                    if (!((MainActivity) getActivity()).isWahooConnect()) {
                        Toast.makeText(getContext(), "Device disconnected", Toast.LENGTH_LONG).show();
                        mTimer.cancel();
                        mListener.displayStartTestScreen();
                        return;
                    }

                    // If the test time ran out while the fragment was paused, this requests
                    // session info and then follows the same 5 s delayed freeze as the timer path.
                    if (mFullTestTime <= (System.currentTimeMillis() - mTestStartTime) / 1000) {
                        if(prepareDownload) {
                            return;
                        }
                        ((MainActivity) getActivity()).wahooApi.sendCurrentSessionInfoRequest();
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    prepareDownload = true;
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                freezeTest();
                            }
                        });
                        thread.start();
                    }
                } else {
                    mTimer.cancel();
                    mListener.displayStartTestScreen();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        displayAreYouSureDialog();
    }

    /**
     * This stops the ticks without detaching, and the flag sends the next onResume to the start
     * screen.
     */
    public void stopTimer() {
        mTimer.cancel();
        mMoveToStartAfterPause = true;
    }

    /**
     * Callbacks the host activity must provide. Here they stop the test, take the watchdog dialog,
     * register this progress listener, report the watch connection and switch to the start screen.
     */
    public interface OnFragListener {
        void stopTestPlease();

        void setWatchDog(ProgressDialog mProgressDialog);

        void setITestProgressListener(ITestProgressListener listener);

        void setWatchDogTimerIfDemo();

        void delRemoteWatchLogFile();

        boolean getIsWatchConnected();

        void displayStartTestScreen();

        void getScoresAndDisplayNextScreen();
    }

    /**
     * With a 180 s test, 179500 ms elapsed gives 179 < 180, which is true; from 180000 ms on it is
     * false.
     */
    public boolean isCollectingData() {
        return mFullTestTime > (System.currentTimeMillis() - mTestStartTime) / 1000;
    }
}
