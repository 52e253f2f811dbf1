/*
 * Shows the start-test screen for a belt or a watch and keeps the user's token count and role in
 * view. On view creation it may start an upload search for open sessions, and on every start it
 * refreshes the profile from the server. The start button checks tokens and then branches by
 * device type. For a belt, a dialog collects a subject name and ID, encrypts both with the stored
 * PIN and hands them to the host activity, then shows a progress dialog that a background watchdog
 * closes after seven seconds unless dismissDialog runs first. The host must implement
 * OnFragInteractionListener and be a MainActivity, since many steps cast getActivity() to it.
 */
package telnenix.tal.levhm.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.activities.LoginActivity;
import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.asynctasks.AsyncCheckAuth;
import telnenix.tal.levhm.asynctasks.AsyncOpenCase;
import telnenix.tal.levhm.asynctasks.AsyncOpenCaseSearch;
import telnenix.tal.levhm.interfaces.IChangeIndicatorStateListener;
import telnenix.tal.levhm.utils.RemoteCloudInteractor;
import telnenix.tal.levhm.utils.UserProfile;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

import static telnenix.tal.levhm.utils.Utils.getDeviceAddress;
import static telnenix.tal.levhm.utils.Utils.getDeviceType;
import static telnenix.tal.levhm.utils.Utils.getPinCode;
import static telnenix.tal.levhm.utils.Utils.getStartingTestTime;
import static telnenix.tal.levhm.utils.Utils.getToken;
import static telnenix.tal.levhm.utils.Utils.makeEncryption;
import static telnenix.tal.levhm.utils.Utils.setDeviceAddress;

/**
 * Implements the indicator listener so it can register itself with the host in onActivityCreated;
 * its three indicator callbacks have empty bodies.
 */
public class TestFragment extends Fragment implements IChangeIndicatorStateListener {


    /**
     * Created anew by each startDialog call and stays null until the first one; dismissDialog
     * checks for null before touching it.
     */
    private ProgressDialog mProgressDialog = null;
    private TextView name;
    private TextView tokens;

    ImageButton startBtn;
    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    private OnFragInteractionListener mListener;
    private View mContentView;


    /**
     * Watchdog flag shared between the UI thread and the watchdog thread. The thread sets it when
     * it begins sleeping, and dismissDialog or the timeout clears it. The thread checks it after
     * waking, so a dismissal during the wait makes the thread return without touching the UI.
     */
    private boolean watchDogRunning = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the inflated root in mContentView because onActivityCreated looks up the title and
        // image views through it rather than through a parameter.
        mContentView = inflater.inflate(R.layout.activity_start_test, container, false);
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("dbg","7");
        // For a belt, the open-case search starts only when the belt is connected, the activity is
        // not paused and a start time is stored, where -1 means no start time. For a watch it
        // always starts, with no session list.
        switch (getDeviceType(getContext())) {
            case Belt:
                // there are case that session disconnected
                if (((MainActivity) getActivity()).isWahooConnect() && !((MainActivity) getActivity()).isPause() && getStartingTestTime(getContext()) != -1) {
                    // Passes the activity's session list, the stored device address and the two
                    // dialog fields to the task. It runs on the thread-pool executor, so it runs
                    // in parallel with other AsyncTasks instead of queuing on the serial default
                    // executor.
                    new AsyncOpenCaseSearch(((MainActivity) getActivity()).mSessionList, getDeviceAddress(getContext()), getContext(), ((MainActivity) getActivity()).startDialogSessionUpload,
                            ((MainActivity) getActivity()).dialogSearchonOpenCase).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case Watch:
                new AsyncOpenCaseSearch(null, getDeviceAddress(getContext()), getContext(), ((MainActivity) getActivity()).startDialogSessionUpload,
                        ((MainActivity) getActivity()).dialogSearchonOpenCase).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }

        startBtn = view.findViewById(R.id.start_btn);
        tokens = view.findViewById(R.id.tokens);
        name = view.findViewById(R.id.name);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("dbg","8");
                // Token gate. A count of -5 or lower blocks the test for any role other than "0".
                // With tokens -5 and role "3" the user is stopped here, while tokens -4, or role
                // "0" with any count, go on to the device dispatch.
                if (UserProfile.getTokens() <= -5 && !"0".equals(UserProfile.getRoleManager())) { // admin
                    // Re-fetches the profile in the background. If the refreshed count is above
                    // zero, a toast tells the user to tap start again. A failed fetch is ignored
                    // here.
                    new AsyncCheckAuth(getActivity(), new RemoteCloudInteractor.IOnResult() {
                        @Override
                        public void onResult(String result) {
                            try {
                                UserProfile.setProfileFromJson(result);
                                if (UserProfile.getTokens() > 0)
                                    Toast.makeText(getContext(), "You just get more tokens you can start the test now", Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(String error) {

                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Runs at the same time as the fetch. Pressing OK opens a second dialog filled
                    // with the distributor name, phone and email through the get_distributor_info
                    // format string, and that one simply closes.
                    showMessageOKCancel("You don't have enough tokens click ok to get your's distributor info", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMessageOKCancel(String.format(getString(R.string.get_distributor_info), UserProfile.getDistributor(), UserProfile.getDistributorPhone(), UserProfile.getDistributorEmail()), null);
                        }
                    });
                    // Stops this tap even if the background refresh later raises the count, so the
                    // user must press start again.
                    return;
                }

                // Dispatches on the stored device type; any other type makes the tap do nothing.
                switch (getDeviceType(getContext())) {

                    case Belt:
                        startBeltLogic();
                        break;
                    case Watch:
                        startWatchLogic();
                        break;
                }
            }


        });

        // Fetching past tests is left entirely to the host through the listener.
        view.findViewById(R.id.retrievePic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.retrieveTests();
            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes on every onStart, so returning to this screen shows the server's current token
        // count.
        updateUserInfo();
    }

    /**
     * Draws the cached profile at once when a user name is already known, then asks the server. On
     * success the fetched JSON replaces UserProfile and the labels are redrawn. On failure the
     * user is sent to LoginActivity with a logout extra of true and the host activity is finished,
     * so any auth failure ends the session on this screen.
     */
    public void updateUserInfo() {
        if (UserProfile.getUserName() != null)
            updateProfile();
        new AsyncCheckAuth(getActivity(), new RemoteCloudInteractor.IOnResult() {

            @Override
            public void onResult(String result) {
                try {
                    UserProfile.setProfileFromJson(result);
                    updateProfile();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String error) {
                Intent i = new Intent(getActivity(), LoginActivity.class);
                i.putExtra("logout", true);
                startActivity(i);
                getActivity().finish();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateProfile() {
        // A positive count shows the number and removes any click handler left by an earlier
        // refresh. Zero or a negative count shows No Tokens in red, and tapping the label opens
        // the distributor details.
        if (UserProfile.getTokens() > 0) {
            tokens.setText("Tokens: " + String.valueOf(UserProfile.getTokens()));
            tokens.setTextColor(Color.parseColor("#000000"));
            tokens.setOnClickListener(null);
        } else {
            tokens.setText("No Tokens");
            tokens.setTextColor(Color.RED);
            tokens.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMessageOKCancel(String.format(getString(R.string.get_distributor_info), UserProfile.getDistributor(), UserProfile.getDistributorPhone(), UserProfile.getDistributorEmail()), null);
                }
            });
        }
        // Runs after the token branch, so role "0" overwrites the label with unlimited in black
        // whatever the count. A null role, or a code outside "0" to "3", keeps the word unknown.
        String role = "unknown";
        if (UserProfile.getRoleManager() != null)
            switch (UserProfile.getRoleManager()) {
                case "0":
                    role = "admin";
                    tokens.setText("Tokens: unlimited");
                    tokens.setTextColor(Color.parseColor("#000000"));
                    break;
                case "1":
                    role = "distrib.";
                    break;
                case "2":
                    role = "clinic";
                    break;
                case "3":
                    role = "user";
                    break;
            }
        // For role "2" the label reads "Name: " plus the user name plus " (clinic)"; a null user
        // name is concatenated as the text null.
        name.setText("Name: " + UserProfile.getUserName() + " (" + role + ")");

    }


    /**
     * The adapter must be enabled before anything else, otherwise the host is asked to show the
     * bluetooth-off error. Then the watch connection reported by the host decides between the
     * details dialog and a not-connected toast.
     */
    private void startWatchLogic() {

        BluetoothManager bm = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm != null ? bm.getAdapter() : null;


        if (!ba.isEnabled()) {
            mListener.sendMessageError(getString(R.string.bluetooth_is_off));
            return;
        }


        if (mListener.isWatchConnect()) {

            openUserDetailDialogWatch();
        } else {
            Toast.makeText(getContext(), R.string.watch_not_connect, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A connected belt goes straight to the subject details dialog.
     */
    private void startBeltLogic() {

        BluetoothManager bm = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm != null ? bm.getAdapter() : null;
        if (((MainActivity) getActivity()).isWahooConnect()) {
            openUserDetailDialog();
        } else {
            // check if bluetooth is enable

            if (!ba.isEnabled()) {
                if (((MainActivity) getActivity()).isPause())
                    return;
                ((MainActivity) getActivity()).wahooApi.startScan();
            } else {
                // open device selection only if activity is not finishing
                if (!getActivity().isFinishing()) {
                    ((MainActivity) getActivity()).openSelectDeviceDialog();
                }
            }
        }
    }

    /**
     * Returns silently when neither fine nor coarse location permission is granted, so no dialog
     * appears. Otherwise it stores the newer of the last GPS and network fixes in AsyncOpenCase
     * before building the details dialog.
     */
    public void openUserDetailDialog() {


        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location permission granted
            return;
        }
        // Either last fix may be null, and below a missing fix counts as time 0. With a GPS fix at
        // 1000 ms and a network fix at 900 ms, the difference of 100 is positive and GPS is kept.
        // Equal times or a missing GPS fix select the network fix, which may itself be null.
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // use the most recent of the two fixes
        if (0 < ((gpsLocation != null ? gpsLocation.getTime() : 0) - (networkLocation != null ? networkLocation.getTime() : 0))) {
            AsyncOpenCase.setLocation(gpsLocation);
        } else {
            AsyncOpenCase.setLocation(networkLocation);
        }


        // Inflated with a null parent because the view is placed into the dialog by setView, not
        // attached to a layout here.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.user_details, null);
        final EditText editTextUserDetailName = view.findViewById(R.id.editTextUserDetailName);
        final EditText editTextUserDetailID = view.findViewById(R.id.editTextUserDetailID);
        TextView tvMoreOptions = view.findViewById(R.id.more_options);
        final CheckBox chbIAgree = view.findViewById(R.id.chb_privacy_policy);

        TextView tvLink = view.findViewById(R.id.privacy_link);
        tvLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Opens an ExtraDetails dialog fragment over this one under the tag "extra details".
        tvMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtraDetails extraDetails = new ExtraDetails();
                extraDetails.show(getFragmentManager(), "extra details");
            }
        });

        // A listener passed through the builder would close the dialog on every press. Leaving it
        // null and attaching one in onShow lets the dialog stay open when validation fails.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog)
                .setMessage(R.string.fill_user_detail)
                .setView(view)
                .setPositiveButton(getString(R.string.start_session), null) //Set to null. We override the onclick
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        // Fires on back press or a touch outside. The Cancel button below calls dismiss(), which
        // does not invoke this listener, so only those two paths reset the state to NO_READY.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AsyncOpenCase.state = AsyncOpenCase.State.NO_READY;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog2) {
                // The buttons only exist once the dialog is shown, which is why they are looked up
                // and wired inside onShow.
                final AlertDialog d = (AlertDialog) dialog2;
                Button negative = d.getButton(Dialog.BUTTON_NEGATIVE);
                final Button positive = d.getButton(Dialog.BUTTON_POSITIVE);

                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On valid input it reads the stored PIN, encrypts the ID and name with it
                        // and passes them, with the stored device address and token, to the
                        // activity. Then it closes the dialog.
                        if (verify()) {
                            String pinCode = getPinCode(getContext());
                            String userId = editTextUserDetailID.getText().toString();
                            String userName = editTextUserDetailName.getText().toString();
                            try {
                                userId = makeEncryption(userId, pinCode);
                                userName = makeEncryption(userName, pinCode);
                            } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            ((MainActivity) getActivity()).addInfoAsyncOpenCase(userId, userName, getDeviceAddress(getContext()), getToken(getContext()));
                            dialog2.dismiss();

                            //Check Bluetooth state again

                            if (((MainActivity) getActivity()).isWahooConnect()) {
                                // The belt connection is checked again because it can drop while
                                // the dialog is open. When it is still up, the progress dialog
                                // appears, the belt's current address is saved and the current
                                // session info is requested.
                                startDialog();

                                setDeviceAddress(getContext(), ((MainActivity) getActivity()).wahooApi.getDeviceAddress());
                                ((MainActivity) getActivity()).wahooApi.sendCurrentSessionInfoRequest();
                            } else {
                                Toast.makeText(getContext(), R.string.wahoo_make_sure_is_active, Toast.LENGTH_LONG).show();

                            }
                        } else {
                            // The missing-consent message takes priority over the missing-details
                            // message.
                            if (!chbIAgree.isChecked())
                                Toast.makeText(getContext(), R.string.privacy_policy, Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getContext(), R.string.miss_detail_user, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Needs the consent box checked and at least one field of three or more
                    // characters. When only one field qualifies, its text is copied into the
                    // other. For example, name "abc" with ID "x" sets the ID to "abc" and passes,
                    // while "ab" in both fails.
                    private boolean verify() {
                        if (chbIAgree.isChecked()) {
                            if (editTextUserDetailName.length() > 2 && editTextUserDetailID.length() > 2)
                                return true;
                            if (editTextUserDetailName.length() > 2) {
                                editTextUserDetailID.setText(editTextUserDetailName.getText());
                                return true;
                            }
                            if (editTextUserDetailID.length() > 2) {
                                editTextUserDetailName.setText(editTextUserDetailID.getText());
                                return true;
                            }
                        }
                        return false;
                    }
                });

                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog2.dismiss();

                    }
                });
                // Red and green mark cancel and start. invalidate asks both buttons to redraw with
                // the new colors.
                negative.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                positive.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                negative.invalidate();
                positive.invalidate();

            }

        });
        dialog.show();

    }

    public void openUserDetailDialogWatch() {

        try {
            throw new Exception("not implemented");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Shows a single OK button. With a null listener, OK just closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .create()
                .show();
    }

    /**
     * The progress dialog cannot be cancelled by the user, so it closes only through
     * dismissDialog. A watchdog is launched only when none is marked running.
     */
    public void startDialog() {
        mProgressDialog = new ProgressDialog(getContext(), R.style.AppCompatAlertDialogStyle);

        // Setting Message
        mProgressDialog.setTitle(getString(R.string.retrieving_your_data));
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);


        // Showing Alert Message
        mProgressDialog.show();

        // wait here for server:
        if (!watchDogRunning)
            watchDogDialog();
    }

    /**
     * The background thread sleeps 7000 ms and then, unless the flag was cleared meanwhile, clears
     * it. If the activity is not paused, it dismisses the dialog on the UI thread, because dialogs
     * must be changed from the main thread.
     */
    private void watchDogDialog() {
        if (!watchDogRunning) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        watchDogRunning = true;
                        Thread.sleep(7000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A false flag here means dismissDialog already ran during the sleep, so the
                    // timeout has nothing left to do.
                    if (!watchDogRunning)
                        return;
                    watchDogRunning = false;
                    if (!((MainActivity) getActivity()).isPause()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();
                            }
                        });
                    }
                }
            }).start();


        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the progress dialog and clears the flag, so a pending watchdog exits without
        // acting after the screen is left.
        dismissDialog();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers with the host for indicator changes and asks for the current state at once.
        mListener.setIChangeIndicatorState(this);
        mListener.updateIndicatorState();

        // Hidden demo controls: a long press on the title triggers the success demo mode and a
        // long press on the centered image triggers the fail demo mode. Returning false leaves
        // each long press unconsumed.
        mContentView.findViewById(R.id.titleTV).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.turnModeDemoOnSuccessState();
                return false;
            }
        });

        mContentView.findViewById(R.id.centeredImg).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.turnModeDemoOnFailState();
                return false;
            }
        });

    }

    @Override
    public void changeIndicatorToSuccessState() {
        // do nothing for now
    }

    @Override
    public void changeIndicatorToFailState() {
        // do nothing for now
    }

    @Override
    public void changeIndicatorToNoneState() {
        // do nothing for now
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the indicator state again on every resume.
        mListener.updateIndicatorState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener,
        // because later steps call it without null checks.
        if (context instanceof OnFragInteractionListener) {
            mListener = (OnFragInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Can be called when no dialog exists or it is already hidden. It also clears the watchdog
     * flag, so a sleeping watchdog returns without acting.
     */
    public void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        watchDogRunning = false;
    }

    /**
     * Implemented by the host activity. This class calls isWatchConnect, setIChangeIndicatorState,
     * updateIndicatorState, the two demo methods, sendMessageError and retrieveTests.
     */
    public interface OnFragInteractionListener {

        String getWatchName();

        boolean isWatchConnect();

        void startTestPlease();

        void setIChangeIndicatorState(IChangeIndicatorStateListener listener);

        void updateIndicatorState();

        void turnModeDemoOnSuccessState();

        void turnModeDemoOnFailState();

        void sendMessageError(String message);

        void sendRandomScoresToRemoteWatch();

        void retrieveTests();

    }

}
