/*
 * Shows the signed-in user's session results for the last day, week or month, plus a header with
 * their name, role and token balance. Each range request goes through RemoteCloudInteractor. The
 * JSON reply is turned into SessionOnlineEntity objects and stored in MainActivity's shared
 * mSessionResult list, which a ResultAdapter then displays. A progress dialog covers each request
 * and is closed when the list is filled, when the request fails, or by a 10-second timer thread.
 * Tapping a row opens a details dialog or builds a PDF from the session. Token purchases go to the
 * host activity through PurchaseListener.
 */
package telnenix.tal.levhm.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.adapters.ResultAdapter;
import telnenix.tal.levhm.asynctasks.AsyncCheckAuth;
import telnenix.tal.levhm.utils.CreatePDF;
import telnenix.tal.levhm.utils.RemoteCloudInteractor;
import telnenix.tal.levhm.utils.SessionOnlineEntity;
import telnenix.tal.levhm.utils.UserProfile;
import telnenix.tal.levhm.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ResultAdapter listener, so the adapter can ask for a PDF through makePDF.
 */
public class ReviewResultsFragment extends Fragment implements ResultAdapter.Listener {

    ListView listView;
    private TextView lastDayTextView;
    private TextView lastWeekTextView;
    private TextView lastMonthTextView;
    private ImageView lastDayImageView;
    private ImageView lastWeekImageView;
    private ImageView lastMonthImageView;
    /**
     * Layout area handed to CreatePDF each time a session is exported.
     */
    private RelativeLayout mPrintView;
    /**
     * The range last requested, one of "Day", "Week" or "Month". onResume requests it again, so
     * returning to the screen keeps the chosen range.
     */
    private String mSessionDate = "Day";
    /**
     * True from the moment getSessions sends a request until its callback runs. While it is true,
     * a range click does not open a second progress dialog.
     */
    private boolean mGetResult = false;
    private ProgressDialog mProgressDialog;
    /**
     * Size of mSessionResult when the adapter was last built. populateListView skips the rebuild
     * when the size is unchanged, and -1 forces a rebuild.
     */
    private int lastSize = 0;
    private TextView name;
    private TextView tokens;
    private TextView role;
    private ImageView mBuyMore;
    /**
     * Set in onAttach, and used only to start purchases by product id.
     */
    private PurchaseListener mListener;


    /**
     * The host activity must implement PurchaseListener; attaching to any other context throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PurchaseListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragListener");
        }
        mListener = (PurchaseListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //interface for connecting between the activity and the fragment
    public interface PurchaseListener {
        /**
         * Called with a store product id, such as the ones choosePlan passes.
         */
        void purchase(String productId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Starts the profile check before the layout exists. The header is filled when the check
        // answers.
        updateUserInfo();
        return inflater.inflate(R.layout.activity_review_test_results, container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.reviewTestResultsListView);
        // a new list view has no adapter yet, whatever was shown before
        lastSize = -1;
        lastDayTextView = view.findViewById(R.id.lastDayTextView);
        lastWeekTextView = view.findViewById(R.id.lastWeekTextView);
        lastMonthTextView = view.findViewById(R.id.lastMonthTextView);
        // The text and the arrow image of each range share one listener, which tells them apart by
        // view id.
        lastDayTextView.setOnClickListener(mGetResultListener);
        lastWeekTextView.setOnClickListener(mGetResultListener);
        lastMonthTextView.setOnClickListener(mGetResultListener);
        lastDayImageView = view.findViewById(R.id.lastDayImageView);
        lastWeekImageView = view.findViewById(R.id.lastWeekImageView);
        lastMonthImageView = view.findViewById(R.id.lastMonthImageView);
        mPrintView = view.findViewById(R.id.print);
        lastDayImageView.setOnClickListener(mGetResultListener);
        lastWeekImageView.setOnClickListener(mGetResultListener);
        lastMonthImageView.setOnClickListener(mGetResultListener);
        name = view.findViewById(R.id.name);
        role = view.findViewById(R.id.role);
        tokens = view.findViewById(R.id.tokens);
        mBuyMore = view.findViewById(R.id.buyMore);
        // Shows the distributor's name, phone and email from UserProfile, inserted into the
        // get_distributor_info format string.
        mBuyMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageOKOnly(String.format(getString(R.string.get_distributor_info),
                        UserProfile.getDistributor(), UserProfile.getDistributorPhone(), UserProfile.getDistributorEmail()), null);
            }
        });
    }

    /**
     * Offers four token plans in a single-choice dialog and sends the chosen product id to the
     * host activity through mListener.
     */
    private void choosePlan() {
        final AlertDialog.Builder myAlertDialog = new AlertDialog
                .Builder(getContext(), R.style.MyDatePickerDialogTheme);

        myAlertDialog.setTitle("Choose your plan:");


        final List token_plan = new ArrayList<>();
        token_plan.add("10 tokens plan");
        token_plan.add("25 tokens plan");
        token_plan.add("50 tokens plan");
        token_plan.add("100 tokens plan");

        // The -1 leaves no item checked at first. A tap closes the dialog at once and maps the
        // list index 0 to 3 to a product id, so the order of token_plan must match the switch
        // below.
        myAlertDialog.setSingleChoiceItems(new ArrayAdapter(getContext(),
                        android.R.layout.simple_list_item_single_choice, token_plan), -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        mListener.purchase("com.levhm.plan10tokens");
                        break;
                    case 1:
                        mListener.purchase("com.levhm.plan25tokens");
                        break;
                    case 2:
                        mListener.purchase("com.levhm.plan50tokens");
                        break;
                    case 3:
                        mListener.purchase("com.levhm.plan100tokens");
                        break;
                }
            }
        });

        // OK starts a purchase of the 10-token product id.
        myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.purchase("com.levhm.plan10tokens");
            }
        });

        myAlertDialog.create().show();
    }

    /**
     * Each time the fragment becomes visible, the header is refreshed and the stored range is
     * fetched again.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateProfile();
        // When no sessions are cached yet, a progress dialog is shown. Otherwise the cached list
        // from MainActivity is displayed at once while fresh data loads.
        if (((MainActivity) getActivity()).mSessionResult.size() == 0) {
            startDialogRetrieveData();
        } else {
            populateListView();
        }
        getSessions(mSessionDate);
    }

    /**
     * Fills the header from the static UserProfile values. Call it only after onViewCreated,
     * because it writes to the header views.
     */
    private void updateProfile() {
        if (UserProfile.getTokens() > 0) {
            tokens.setText(String.valueOf(UserProfile.getTokens()));
            tokens.setTextColor(Color.parseColor("#fc750d"));
        } else {
            tokens.setText("No Tokens");
            tokens.setTextColor(Color.RED);
        }
        // The role manager is a code string, and "0" also overrides the token text with
        // "unlimited". Any other code, or null, shows "unknown".
        if (UserProfile.getRoleManager() != null) {
            switch (UserProfile.getRoleManager()) {
                case "0":
                    role.setText("admin");
                    tokens.setText("unlimited");
                    tokens.setTextColor(Color.parseColor("#fc750d"));
                    break;
                case "1":
                    role.setText("distributor");
                    break;
                case "2":
                    role.setText("clinic");
                    break;
                case "3":
                    role.setText("user");
                    break;
                default:
                    role.setText("unknown");
                    break;
            }
        } else {
            role.setText("unknown");
        }
        // The role text is read back from the view, so role "2" for a user named Ann yields "Name:
        // Ann (clinic)".
        name.setText("Name: " + UserProfile.getUserName() + " (" + role.getText() + ")");
    }

    /**
     * True when no timeout thread is waiting. The thread clears it on start and sets it back after
     * 10 seconds, and populateListView sets it too, so that a timer already running leaves the
     * dialog alone.
     */
    private boolean watchDog = true;

    /**
     * Replaces any visible progress dialog with a new non-cancelable one. It starts a 10-second
     * timeout thread only if none is pending.
     */
    private void startDialogRetrieveData() {

        // Setting watchDog before the dismiss lets this call start a fresh timer for the new
        // dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            watchDog = true;
            mProgressDialog.dismiss();
        }

        mProgressDialog = new ProgressDialog(
                getActivity(), R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setTitle(getString(R.string.get_result_from_server));
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        if (watchDog) {
            watchDog = false;
            // dismiss the dialog after 10 seconds if no result arrived meanwhile
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Dismisses only when watchDog is still false, meaning no list fill has
                    // happened since the timer started.
                    if (!watchDog && mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    watchDog = true;
                }
            }).start();
        }
    }

    /**
     * Handles taps on the three range controls. It hides every range marker, shows the marker of
     * the tapped range and requests that range.
     */
    public View.OnClickListener mGetResultListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            allLastInvisible();
            // While a request is already pending, its dialog is not opened again.
            if (!mGetResult) {
                    startDialogRetrieveData();
            }

            switch (v.getId()) {
                case R.id.lastDayImageView:
                case R.id.lastDayTextView:
                    lastDayImageView.setVisibility(View.VISIBLE);
                    getSessions("Day");
                    break;
                case R.id.lastWeekTextView:
                case R.id.lastWeekImageView:
                    lastWeekImageView.setVisibility(View.VISIBLE);
                    getSessions("Week");
                    break;
                case R.id.lastMonthTextView:
                case R.id.lastMonthImageView:
                    lastMonthImageView.setVisibility(View.VISIBLE);
                    getSessions("Month");
                    break;
                default:
                    break;
            }
        }

        // Clears all range markers so exactly one is shown after each tap.
        private void allLastInvisible() {
            lastDayImageView.setVisibility(View.GONE);
            lastWeekImageView.setVisibility(View.GONE);
            lastMonthImageView.setVisibility(View.GONE);

        }
    };

    /**
     * Replaces the contents of MainActivity's shared session list with one SessionOnlineEntity per
     * JSON object in the reply. Malformed JSON only prints the exception, leaving the list and any
     * open dialog as they were.
     */
    private void parseSessions(String sessionList) {
        JSONArray arrayOfSessions;
        JSONObject jsonObject;
        try {
            arrayOfSessions = new JSONArray(sessionList);
            // When the fragment has no activity, nothing is stored, but populateListView is still
            // reached below and returns at once.
            if (getActivity() != null) {
                if (((MainActivity) getActivity()).mSessionResult == null) {
                    ((MainActivity) getActivity()).mSessionResult = new ArrayList<>();
                }
                ((MainActivity) getActivity()).mSessionResult.clear();

                for (int i = 0; i < arrayOfSessions.length(); i++) {
                    jsonObject = arrayOfSessions.getJSONObject(i);
                    // Each entity is built from the JSON text of a single array element.
                    SessionOnlineEntity session = new SessionOnlineEntity(jsonObject.toString());
                    ((MainActivity) getActivity()).mSessionResult.add(session);
                }
            }
            // Skips the display while the fragment is detached, and the stored list is shown on
            // the next onResume.
            if (!isDetached()) {
                // new sessions are shown even when their number is unchanged
                lastSize = -1;
                populateListView();
            }
        } catch (JSONException e) {
            // A bad reply leaves the dialog open, so only the 10-second timer closes it.
            e.printStackTrace();
        }
    }

    /**
     * Turns a range name into a start and end date, asks the server for that range's sessions and
     * stores the range in mSessionDate.
     */
    private void getSessions(String range) {
        mSessionDate = range;
        // The lengths are fixed: one day is 86400000 ms, a week is 7 days and a month is 30 days
        // (30 × 86400000 = 2592000000).
        long now = Calendar.getInstance().getTimeInMillis();
        long from = new Date(0).getTime();
        long oneDayInMilliseconds = 86400000L;
        long oneWeekInMilliseconds = 604800000L;
        long oneMonthInMilliseconds = 2592000000L;
        // "All", "" and any other name leave from at 0, the epoch.
        switch (range) {
            case "Day":
                from = now - oneDayInMilliseconds;
                break;
            case "Week":
                from = now - oneWeekInMilliseconds;
                break;
            case "Month":
                from = now - oneMonthInMilliseconds;
                break;
            case "All":
            case "":
                from = new Date(0).getTime();
                break;
        }

        // Both ends are formatted as yyyy-MM-dd in the default time zone. For "Week" this gives
        // the date 7 days back and today's date.
        String sDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from);
        String eDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        // an empty range requests all sessions
        String dateRange = "";
        // A from value of 0 sends an empty range. Otherwise the range is "yyyy-MM-dd/yyyy-MM-dd",
        // start first.
        if (from != 0) {
            dateRange = sDate + "/" + eDate;
        }
        if (!mGetResult) {
            mGetResult = true;
        }
        // Both callbacks clear mGetResult first, so the next range click shows a dialog again.
        RemoteCloudInteractor.getSessionsResult(dateRange, new RemoteCloudInteractor.IOnResult() {
            @Override
            public void onResult(String response) {
                mGetResult = false;
                parseSessions(response);
            }

            @Override
            public void onFail(String reason) {
                mGetResult = false;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // A non-null reason is shown as is. A null reason is treated as no results and
                // offers to go to the start-test screen.
                if (reason != null) {
                    showMessageOKOnly(reason, null);
                } else {
                    showMessageOKCancel(
                            "You have no results, please click OK to move to main screen.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) getActivity()).displayStartTestScreen();
                                }
                            });
                }
                Log.d("avik", "onFail: " + reason);
            }
        });
    }

    /**
     * Cancel has no listener, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * A null okListener makes OK simply close the dialog.
     */
    private void showMessageOKOnly(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .create()
                .show();
    }

    /**
     * First closes the progress dialog on the UI thread. Then, if the shared list exists and its
     * size differs from lastSize, it builds a new ResultAdapter and sets the click handling.
     * Setting the adapter runs through runOnUiThread, so callers on other threads can use this
     * method.
     */
    private void populateListView() {
        if (getActivity() != null) {
            if (!getActivity().isFinishing()) {
                // This first post also sets watchDog, so a pending timer will not dismiss a later
                // dialog.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        watchDog = true;
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }
            if (((MainActivity) getActivity()).mSessionResult == null) {
                return;
            }
            // Compares sizes only, so callers that change contents without changing the count must
            // set lastSize to -1 first.
            if (((MainActivity) getActivity()).mSessionResult.size() == lastSize) {
                return;
            }
            lastSize = ((MainActivity) getActivity()).mSessionResult.size();

            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            // The adapter keeps the activity's list object itself, and
                            // parseSessions clears and refills that same object.
                            final ArrayList<SessionOnlineEntity> sessionsResult = ((MainActivity) getActivity()).mSessionResult;
                            ListAdapter adapter = new ResultAdapter(sessionsResult, ReviewResultsFragment.this);
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    SessionOnlineEntity mSelectedSession = sessionsResult.get(position);
                                    // A click whose view id is pdf exports that session. Any other
                                    // click opens its details dialog.
                                    if (view.getId() == R.id.pdf) {
                                        createPdf(mSelectedSession);
                                    } else {
                                        openInformation(parent, mSelectedSession);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills a details view for one session and shows it in a dialog. Null text fields, and a zero
     * duration or BPM, keep whatever text the layout already has.
     */
    @SuppressLint("SetTextI18n")
    private void openInformation(AdapterView<?> parent, SessionOnlineEntity mSelectedSession) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.result_informtion, null);

        TextView pidTextView = view.findViewById(R.id.resultId);
        TextView startOnTextView = view.findViewById(R.id.StartOn);
        TextView collectedOnTextView = view.findViewById(R.id.CollectedOn);
        TextView patientIdTextView = view.findViewById(R.id.PatientId);
        TextView resultTextView = view.findViewById(R.id.Result);
        TextView sessionDurationTextView = view.findViewById(R.id.sessionDuration);
        TextView bpmTextView = view.findViewById(R.id.bpm);
        TextView mCreatedBYTextView = view.findViewById(R.id.mCreatedBY);
        TextView mPatientNameTextView = view.findViewById(R.id.PatientName);
        TextView mBeltIDTextView = view.findViewById(R.id.BeltID);


        if (mSelectedSession.getPatientId() != null) {
            patientIdTextView.setText(mSelectedSession.getPatientId());
        }
        if (mSelectedSession.getId() != null) {
            pidTextView.setText(mSelectedSession.getId());
        }
        if (mSelectedSession.getCollectedOn() != null) {
            // The "T" between date and time becomes a line break, so the two appear on separate
            // lines.
            collectedOnTextView.setText(mSelectedSession.getCollectedOn().replace("T", "\n"));
        }

        if (mSelectedSession.getCreatedBy() != null) {
            mCreatedBYTextView.setText(mSelectedSession.getCreatedBy());
        }
        if (mSelectedSession.getPatientName() != null) {
            mPatientNameTextView.setText(mSelectedSession.getPatientName());
        }
        if (mSelectedSession.getBeltID() != null) {
            mBeltIDTextView.setText(mSelectedSession.getBeltID());
        }
        // The result turns green only when it is strictly above the boundary from Utils. A result
        // equal to the boundary is yellow.
        float boundary = Utils.getBoundaryValue(parent.getContext());
        if (mSelectedSession.getResult() > boundary) {
            resultTextView.setTextColor(getContext().getResources().getColor(R.color.green));
        } else {
            resultTextView.setTextColor(getContext().getResources().getColor(R.color.yellow));
        }
        resultTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Sessions shorter than 45 wrap the value in red "(" and "*)". For example, a duration of
        // 30 with result r shows "(r*)", where r is the value returned by
        // ResultAdapter.roundThreeDecimals.
        String resultText = (mSelectedSession.getDuration() < 45) ?
                "<font color=\"red\">(</font>" + String.valueOf(ResultAdapter.roundThreeDecimals(mSelectedSession.getResult())) + "<font color=\"red\">*)</font>" :
                String.valueOf(ResultAdapter.roundThreeDecimals(mSelectedSession.getResult()));

        resultTextView.setText(Html.fromHtml(resultText), TextView.BufferType.SPANNABLE);

        // The same 45 cutoff also colors the duration yellow.
        if (mSelectedSession.getDuration() < 45) {
            sessionDurationTextView.setTextColor(getContext().getResources().getColor(R.color.yellow));
        }


        if (mSelectedSession.getStartOn() != null) {
            startOnTextView.setText(mSelectedSession.getStartOn().replace("T", "\n"));
        }

        // A duration above 1 gets the plural "minutes". A duration above 0 but not above 1 gets
        // "minute".
        if (mSelectedSession.getDuration() > 1) {
            sessionDurationTextView.setText(String.valueOf(mSelectedSession.getDuration()) +
                    " minutes");
        } else if (mSelectedSession.getDuration() > 0) {
            sessionDurationTextView.setText(String.valueOf(mSelectedSession.getDuration()) +
                    " minute");
        }

        // A BPM of 0 or less is not shown.
        if (mSelectedSession.getBpm() > 0) {
            bpmTextView.setText(String.valueOf(mSelectedSession.getBpm()));
        }

        // The OK listener is empty, so the button only closes the dialog.
        new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.result_information_title)
                .setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Delegates to CreatePDF with the activity and mPrintView. It is reached from row clicks and
     * from the adapter through makePDF.
     */
    private void createPdf(SessionOnlineEntity mSelectedSession) {
        CreatePDF.makeCreatePDF(getActivity(), mSelectedSession, mPrintView);
    }

    @Override
    public void makePDF(SessionOnlineEntity mSelectedSession) {
        createPdf(mSelectedSession);
    }

    /**
     * Checks the login in the background. On success the reply replaces the UserProfile data and
     * the header is redrawn. On failure a new MainActivity is started and the current activity is
     * finished.
     */
    public void updateUserInfo() {
        AsyncCheckAuth asyncCheckAuth = new AsyncCheckAuth(getActivity(), new RemoteCloudInteractor.IOnResult() {
            @Override
            public void onResult(String response) {
                try {
                    // A reply that fails to parse only prints the exception, leaving the header as
                    // it was.
                    UserProfile.setProfileFromJson(response);
                    updateProfile();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String reason) {
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            }
        });
        // The thread pool executor lets this check run alongside other AsyncTasks instead of
        // waiting behind them in the default serial queue.
        asyncCheckAuth.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
