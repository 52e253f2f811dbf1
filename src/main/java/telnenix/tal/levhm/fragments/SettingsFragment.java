/*
 * Provides a settings screen in which the user picks the app language, device type, test time and
 * boundary value, and sees connection status, app version and a demo toggle. Initial test-time and
 * boundary strings arrive through the argument bundle from newInstance, are read in onCreate and
 * are written into the edit fields in onActivityCreated. Saving, device type and the success-demo
 * state are passed to the host activity through OnFragmentInteractionListener, which is bound in
 * onAttach and cleared in onDetach. Connection state is read from MainActivity in onResume, in
 * onActivityCreated and in updateStatus.
 */
package telnenix.tal.levhm.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.utils.Utils;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment {

    /**
     * Holds the host activity, cast in onAttach. It is null before attach and after detach, so the
     * save button and check box handlers depend on the fragment being attached.
     */
    private OnFragmentInteractionListener mListener;
    private TextView mFrance, mHebrew, mEnglish;
    /**
     * These are bundle keys for the three strings given to newInstance. They must match between
     * newInstance and onCreate.
     */
    private static final String ARG_TEST_TIME_MIN = "param1";
    private static final String ARG_TEST_TIME_SEC = "param2";
    private static final String ARG_BOUNDARY_VALUE = "param3";
    private TextView mTestTime;
    /**
     * A press must last longer than this many milliseconds (5 seconds) to count as the long press
     * that toggles test-time editing or demo mode.
     */
    private long longClickDuration = 5000L;
    private TextView mVersion;
    private View mContentView;
    private RadioButton mRadioBelt, mRadioWatch;
    private TextView  mDeviceStatus;
    private Button mSetKeepActiveButton;
    private Button mResetButton;
    /**
     * Holds the time of the latest ACTION_DOWN, in milliseconds. Both touch listeners write and
     * read this field.
     */
    private long then = 0;


     EditText boundaryValueOfResultEditText;

     EditText testTimeMinEditText;
     EditText testTimeSecEditText;

    private String mTestTimeMin;
    private String mTestTimeSec;
    private String mBoundaryValueOfResult;


    ToggleButton dailyToggleButton, weeklyToggleButton, monthlyToggleButton;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String testTimeMin, String testTimeSec, String boundaryValueOfResult) {
        // The values go into the arguments bundle, not into fields, because Android keeps fragment
        // arguments when it recreates the fragment, and only the no-argument constructor is used
        // then.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEST_TIME_MIN, testTimeMin);
        args.putString(ARG_TEST_TIME_SEC, testTimeSec);
        args.putString(ARG_BOUNDARY_VALUE, boundaryValueOfResult);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the three fields stay null, and the edit fields are later given null
        // text.
        if (getArguments() != null) {
            mTestTimeMin = getArguments().getString(ARG_TEST_TIME_MIN);
            mTestTimeSec = getArguments().getString(ARG_TEST_TIME_SEC);
            mBoundaryValueOfResult = getArguments().getString(ARG_BOUNDARY_VALUE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onActivityCreated, so mVersion and both buttons have already been looked
        // up. It reapplies the stored demo mode so the version colour matches the saved state.
        setDemoMode(isDemoModeOn());
        // The host must be a MainActivity, or this cast throws. Both buttons are enabled only
        // while the activity reports a connection.
        if (((MainActivity)getActivity()).isWahooConnect()) {
            mSetKeepActiveButton.setEnabled(true);
            mResetButton.setEnabled(true);
        }
        else {
            mResetButton.setEnabled(false);
            mSetKeepActiveButton.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.fragment_settings, container, false);
        return mContentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        testTimeMinEditText = mContentView.findViewById(R.id.testTimeMinEditText);
        testTimeSecEditText = mContentView.findViewById(R.id.testTimeSecEditText);

        mEnglish = mContentView.findViewById(R.id.English);
        mFrance = mContentView.findViewById(R.id.France);
        mHebrew = mContentView.findViewById(R.id.Hebrew);

        mEnglish.setOnClickListener(changeLanguage);
        mFrance.setOnClickListener(changeLanguage);
        mHebrew.setOnClickListener(changeLanguage);

        // A stored code other than "iw", "fr" or "en" matches no case, so no language label is
        // turned black.
        switch (Utils.getLanguage(getContext())) {

            case "iw":
                setBlackLanguageText(mHebrew);
                break;
            case "fr":
                setBlackLanguageText(mFrance);
                break;
            case "en":
                setBlackLanguageText(mEnglish);
                break;
        }

        mRadioBelt = mContentView.findViewById(R.id.radioBelt);
        mRadioWatch = mContentView.findViewById(R.id.radioWatch);
        Log.d("kpalm", "6");

        // The stored device type preselects the matching radio button. Any other value leaves both
        // unchecked.
        switch (Utils.getDeviceType(getContext())) {
            case Belt:
                mRadioBelt.setChecked(true);
                break;
            case Watch:
                mRadioWatch.setChecked(true);
                break;
        }




        boundaryValueOfResultEditText = mContentView.findViewById(R.id.boundaryValueOfResultEditText);


        mDeviceStatus = mContentView.findViewById(R.id.deviceStatus);
        if (((MainActivity)getActivity()).isWahooConnect()) {
            mDeviceStatus.setText("online");
        }
        else {
            mDeviceStatus.setText("offline");
        }



        mVersion = mContentView.findViewById(R.id.version);
        // This text is shown only if the package lookup below throws NameNotFoundException.
        String version = "un none";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
        // The result is the localized version label followed by the versionName, e.g. a label of
        // "Version" and a versionName of "1.2" give "Version 1.2".
        mVersion.setText(String.format("%s %s", getString(R.string.version), version));


        mResetButton = mContentView.findViewById(R.id.resetWahoo);

        mSetKeepActiveButton = mContentView.findViewById(R.id.set_keep_time);

        mTestTime = mContentView.findViewById(R.id.Test_time);
        // The minutes field gets the string passed to newInstance, and the seconds and boundary
        // fields are filled further down.
        testTimeMinEditText.setText(mTestTimeMin);
        mTestTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // A long press on the label toggles editing of the test time fields.
        mTestTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true from onTouch consumes the event, so the view's own click handling
                // does not run. For that reason ACTION_UP calls performClick explicitly.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                    // For example, a DOWN at time 1000 and an UP at 6500 gives 5500 > 5000, so the
                    // enabled state of both fields and their two labels flips. An UP at 6000 gives
                    // exactly 5000 and does nothing.
                    if (System.currentTimeMillis() - then > longClickDuration) {
                        if (testTimeMinEditText.isEnabled()) {
                            testTimeMinEditText.setEnabled(false);
                            testTimeSecEditText.setEnabled(false);
                            mContentView.findViewById(R.id.textViewMin).setEnabled(false);
                            mContentView.findViewById(R.id.textView3).setEnabled(false);
                        }
                        else {
                            testTimeMinEditText.setEnabled(true);
                            testTimeSecEditText.setEnabled(true);
                            mContentView.findViewById(R.id.textViewMin).setEnabled(true);
                            mContentView.findViewById(R.id.textView3).setEnabled(true);
                        }
                        return false;
                    }
                }
                return true;
            }
        });


        // A long press on the version label toggles demo mode.
        mVersion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                    if (System.currentTimeMillis() - then > longClickDuration) {
                        // A long press reads the stored mode and writes its opposite, which also
                        // switches the version text between blue and black.
                        boolean isDemoOn = isDemoModeOn();
                        setDemoMode(!isDemoOn);
                        return false;
                    }
                }
                return true;
            }
        });


        testTimeSecEditText.setText(mTestTimeSec);
        boundaryValueOfResultEditText.setText(mBoundaryValueOfResult);
        mContentView.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // For example, "2" minutes and "30" seconds give 2 * 60 + 30 = 150 seconds, which
                // is handed to the listener.
                int min = Utils.parseString(testTimeMinEditText.getText().toString());
                int sec = Utils.parseString(testTimeSecEditText.getText().toString());
                int secsInTotal = min * 60 + sec;
                mListener.saveAndSendNewTestTimeToWatch(secsInTotal);
                // The boundary value is forwarded only when it parses, while the device type is
                // always saved. The toast shows either way.
                readAndSaveBoundaryValue();
                saveDeviceType();


                Toast.makeText(getContext(), "Saved!", Toast.LENGTH_SHORT).show();

            }
        });

        initLowAccuracyTestCheckBox();
    }

    /**
     * Demo mode is stored as one of two marker strings. isDemoModeOn treats only the demo marker
     * as on.
     */
    private void setDemoMode(boolean isDemoOn) {
        if (isDemoOn) {
            Utils.setDemoMode(getContext(), "kpalm1_DEMO");
            mVersion.setTextColor(Color.BLUE);
        }
        else {
            mVersion.setTextColor(Color.BLACK);
            Utils.setDemoMode(getContext(), "notDemo");
        }
    }

    private boolean isDemoModeOn() {
        // When no mode has been stored yet, getDemoMode can return null, and the null check makes
        // that count as off.
        if ( Utils.getDemoMode(getContext()) != null && Utils.getDemoMode(getContext()).equals("kpalm1_DEMO")) {
            return true;
        }
        else {
            return false;
        }
    }

    private void initToggleButtons() {
    }

    /**
     * The chosen code is stored first and then read back, and that stored value builds the Locale.
     * It becomes the JVM default and is pushed into the context's resource configuration so that
     * later resource lookups use it.
     */
    private View.OnClickListener changeLanguage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A view other than the three language labels stores nothing, but it still gets
            // highlighted and the current stored language is reapplied.
            switch (v.getId()) {
                case R.id.English:
                    Utils.setLanguage(getContext(), "en");
                    break;
                case R.id.France:
                    Utils.setLanguage(getContext(), "fr");

                    break;
                case R.id.Hebrew:
                    Utils.setLanguage(getContext(), "iw");

                    break;
            }
            setBlackLanguageText((TextView) v);
            String lang = Utils.getLanguage(getContext());
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);

            Configuration configuration = new Configuration();
            configuration.locale = locale;

            getContext().getResources().updateConfiguration(configuration, getContext().getResources().getDisplayMetrics());
            Toast.makeText(getContext(), "Language set", Toast.LENGTH_LONG).show();



        }
    };

    /**
     * All three labels turn gray and then the chosen one turns black, so at most one label stays
     * highlighted.
     */
    private void setBlackLanguageText(TextView textView) {
        mHebrew.setTextColor(Color.GRAY);
        mEnglish.setTextColor(Color.GRAY);
        mFrance.setTextColor(Color.GRAY);
        textView.setTextColor(Color.BLACK);
    }


    private void saveDeviceType() {

        // Any state other than Watch checked, including neither button checked, saves Belt.
        if (mRadioWatch.isChecked()) {
            mListener.saveDeviceType(Utils.DeviceType.Watch);
        }
        else {
            mListener.saveDeviceType(Utils.DeviceType.Belt);
        }
    }

    private void initLowAccuracyTestCheckBox() {
        CheckBox checkBox = mContentView.findViewById(R.id.LowAccuracyCheckBox);
        // The check box starts from the listener's stored state. Each toggle is forwarded at once
        // and is not held for the save button.
        checkBox.setChecked(mListener.isSuccessDemoOn());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mListener.setSuccessDemoState(checked);
            }
        });
    }


    private void readAndSaveBoundaryValue() {
        String boundaryValueOfResultStr = boundaryValueOfResultEditText.getText().toString();

        float res = Utils.parseFloatFromString(boundaryValueOfResultStr);
        // A parse result of -1 is never saved, which also means a typed value of exactly -1 cannot
        // be saved.
        if (res != -1) { // -1 is stands for error in reading the string.
            mListener.saveBoundaryValue(res);
        }

    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once, so later
        // mListener calls need no type check.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This releases the host so the detached fragment does not keep a reference to the
        // activity.
        mListener = null;
    }

    /**
     * The host activity implements these callbacks. They persist the settings and hold the
     * success-demo state the check box shows.
     */
    public interface OnFragmentInteractionListener {
        abstract void saveAndSendNewTestTimeToWatch(int testTimeInSec);

        abstract void saveBoundaryValue(float newBoundaryValue);
        abstract void saveDeviceType(Utils.DeviceType type);
        abstract boolean isSuccessDemoOn();
        abstract void setSuccessDemoState(boolean state);
    }

    /**
     * This lets the host refresh the connection display while the screen is open. It uses views
     * found in onActivityCreated, so it must not be called before the view exists.
     */
    public void updateStatus() {
        if (((MainActivity)getActivity()).isWahooConnect()) {
            mResetButton.setEnabled(true);
            mSetKeepActiveButton.setEnabled(true);
            mDeviceStatus.setText("online");
        }
        else {
            mDeviceStatus.setText("offline");
            mSetKeepActiveButton.setEnabled(false);
            mResetButton.setEnabled(false);
        }
    }


}
