/*
 * Opens a case on a remote server by POSTing JSON built from the patient details held in static
 * fields, plus this task's user, belt, time and the static location, and reports the outcome to a
 * Callback. Callers store the details with setExtraInfo and the time with setTime before
 * executing, because doInBackground reads them when it runs. onPreExecute checks the network and
 * opens the dialog, doInBackground sends the request, and onPostExecute closes the dialog and then
 * either starts a retry after a timeout or calls the callback. Once any HTTP response arrives, the
 * static details are cleared with deleteOldInfo.
 */
package telnenix.tal.levhm.asynctasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.utils.OpenCase;
import telnenix.tal.levhm.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class AsyncOpenCase extends AsyncTask<String, Void, String> {

    private static final String TAG = AsyncOpenCase.class.getSimpleName();
    // attempts made in all when each one times out
    private static final int ATTEMPTS = 3;
    /**
     * Sent as the case time in the JSON and copied into each retry. It stays null unless setTime
     * is called before execution.
     */
    private String time;
    /**
     * These static details are shared by every instance. setExtraInfo fills them, deleteOldInfo
     * resets them, and whichever task runs next reads them.
     */
    private static String mGender;
    private static String mWeight;
    private static String mDate;
    private static boolean isDyslipidemia;
    private static boolean isDrug;
    private static boolean isBetaBlocker;
    private static boolean isDiabetes;
    private static boolean isAlcohol;
    private static boolean isAtrialFibrillationOrFlutter;
    private static boolean isIschemicHeartDisease;
    private static boolean isAcuteCoronarySyndromer;
    private static boolean isCardiacPacemaker;
    private static boolean isHeartFailurePrelimDiagnosis;
    private static boolean isActiveMyocarditis;
    private static boolean isFamilyHeartDiseasesHistory;
    private static boolean isRenalFailure;
    private static boolean isHypertension;
    private static boolean isSmoking;
    private static String sLDL;
    private static String sHDL;
    private static String sTG;
    private static String sBetaBlocker;
    private static String sDrugs;
    private static String sOther;
    /**
     * Becomes NO_READY on construction or clearing, EXTRA_INFO after setExtraInfo, and SEND after
     * a 2xx response or in onPostExecute.
     */
    public static State state = State.NO_READY;

    /**
     * The location is part of the JSON, and deleteOldInfo does not reset it, so it carries over to
     * later cases until replaced.
     */
    public static void setLocation(Location location) {
        AsyncOpenCase.location = location;
    }

    private static Location location;

    /**
     * An empty string marks success, and onPostExecute decides between onSuccess and onFailed by
     * this value alone.
     */
    private String error = "";
    /**
     * Holds the HTTP status of a response other than 200 or 201. It stays 0 when an exception ends
     * the request.
     */
    private int mErrorCode = 0;
    /**
     * Only the connect and socket exception branch sets this, and onPostExecute uses it to decide
     * whether to retry.
     */
    private boolean timeout = false;
    /**
     * Counts from 1, and each retry is built with the previous value plus one.
     */
    private int attempt = 1;
    private final String token;
    private final String userID;
    private final String beltId;
    private final String userName;
    private Context mContext;
    private final Callback mCallback;
    private DialogCallback mDialogCallback;
    private JSONObject jsonOpenCase;

    /**
     * onSuccess receives the first line of the response body. onFailed receives the error text and
     * the HTTP status, or 0. moveToLogin is called from doInBackground, so it runs on the
     * background thread.
     */
    public interface Callback {
        void onSuccess(String results);

        void onFailed(String error, int id);

        void moveToLogin();
    }

    /**
     * Neither method is null-checked, so a non-null DialogCallback is required. openDialog runs in
     * onPreExecute and closeDialog runs in onPostExecute.
     */
    public interface DialogCallback {
        void openDialog();

        void closeDialog();
    }

    public enum State {
        NO_READY,
        EXTRA_INFO,
        SEND
    }

    /**
     * The arguments map one-to-one onto the static fields, and the call marks the details as ready
     * by setting EXTRA_INFO. Call it before executing a task, because the request reads the fields
     * only when doInBackground runs.
     */
    public static void setExtraInfo(String gender, String weight, String date, boolean dyslipidemia, boolean drug,
                                    boolean beta, boolean diabetes, boolean alcohol,
                                    boolean atrialFibrillationOrFlutter,
                                    boolean ischemicHeartDisease, boolean acuteCoronarySyndromer,
                                    boolean cardiacPacemaker, boolean heartFailurePrelimDiagnosis,
                                    boolean activeMyocarditis, boolean familyHeartDiseasesHistory,
                                    boolean renalFailure, boolean hypertension, boolean smoking,
                                    String LDL, String HDL, String TG, String betaBlocker, String Drugs,
                                    String other) {
        mGender = gender;
        mWeight = weight;
        mDate = date;
        isDyslipidemia = dyslipidemia;
        isDrug = drug;
        isBetaBlocker = beta;
        isDiabetes = diabetes;
        isAlcohol = alcohol;
        AsyncOpenCase.isAtrialFibrillationOrFlutter = atrialFibrillationOrFlutter;
        isIschemicHeartDisease = ischemicHeartDisease;
        AsyncOpenCase.isAcuteCoronarySyndromer = acuteCoronarySyndromer;
        AsyncOpenCase.isCardiacPacemaker = cardiacPacemaker;
        AsyncOpenCase.isHeartFailurePrelimDiagnosis = heartFailurePrelimDiagnosis;
        AsyncOpenCase.isActiveMyocarditis = activeMyocarditis;
        AsyncOpenCase.isFamilyHeartDiseasesHistory = familyHeartDiseasesHistory;
        AsyncOpenCase.isRenalFailure = renalFailure;
        AsyncOpenCase.isHypertension = hypertension;
        AsyncOpenCase.isSmoking = smoking;
        sLDL = LDL;
        sHDL = HDL;
        sTG = TG;
        sBetaBlocker = betaBlocker;
        sDrugs = Drugs;
        sOther = other;
        state = State.EXTRA_INFO;
    }


    /**
     * Only the state is reset here, not the stored details, so details set earlier with
     * setExtraInfo are still sent by this task.
     */
    public AsyncOpenCase(String userID, String userName, String beltId, String token, Context context, Callback callback,
                         DialogCallback dialogCallback) {
        this.userID = userID;
        this.userName = userName;
        this.beltId = beltId;
        this.token = token;
        this.mContext = context;
        this.mCallback = callback;
        this.mDialogCallback = dialogCallback;
        state = State.NO_READY;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // When the context is null the network check is skipped. When the check fails, the task is
        // cancelled before the dialog opens, so onPostExecute is not reached.
        if (mContext != null && !Utils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, R.string.internet_not_available, Toast.LENGTH_LONG).show();
            cancel(true);
            return;
        }
        mDialogCallback.openDialog();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        mDialogCallback.closeDialog();
        state = State.SEND;
        if (timeout && attempt < ATTEMPTS) {
            // A timed-out attempt before the last never reaches the callback. A new task with the
            // same identity and time is started instead. The stored details are still present
            // because deleteOldInfo was not reached. The last attempt's error goes to onFailed.
            AsyncOpenCase retry = new AsyncOpenCase(userID, userName, beltId, token, mContext, mCallback, mDialogCallback);
            retry.setTime(time);
            // For example, attempt 1 times out and starts attempt 2, which times out and starts
            // attempt 3. Attempt 3 then fails the check 3 < ATTEMPTS and reports through onFailed.
            retry.attempt = attempt + 1;
            retry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (mCallback != null) {
                // A 2xx response with an empty body still counts as success, and onSuccess then
                // receives null.
                if (error == null || error.equals(""))
                    mCallback.onSuccess(s);
                else
                    mCallback.onFailed(error, mErrorCode);
            }
        }
    }

    public static String getGender() {
        return mGender;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }


    public static String getWeight() {
        return mWeight;
    }

    /**
     * Gender goes back to "Undefined" rather than null, and location is left as it is.
     * doInBackground calls this after every HTTP response, success or error, but never after an
     * exception, so timed-out retries still find the details.
     */
    public static void deleteOldInfo() {
        mGender = "Undefined";
        mWeight = null;
        mDate = null;
        isDyslipidemia = false;
        isDrug = false;
        isBetaBlocker = false;
        isDiabetes = false;
        isAlcohol = false;
        isAtrialFibrillationOrFlutter = false;
        isIschemicHeartDisease = false;
        isAcuteCoronarySyndromer = false;
        isCardiacPacemaker = false;
        isHeartFailurePrelimDiagnosis = false;
        isActiveMyocarditis = false;
        isFamilyHeartDiseasesHistory = false;
        isRenalFailure = false;
        isHypertension = false;
        isSmoking = false;
        sLDL = null;
        sHDL = null;
        sTG = null;
        sBetaBlocker = null;
        sDrugs = null;
        sOther = null;
        state = State.NO_READY;
    }

    public static String getDate() {
        return mDate;
    }

    /**
     * Like the other static getters, this reads the shared details last stored by setExtraInfo or
     * reset by deleteOldInfo.
     */
    public static boolean isDyslipidemia() {
        return isDyslipidemia;
    }

    public static boolean isDrug() {
        return isDrug;
    }

    public static boolean isBetaBlocker() {
        return isBetaBlocker;
    }

    public static boolean isDiabetes() {
        return isDiabetes;
    }

    public static boolean isAlcohol() {
        return isAlcohol;
    }

    public static boolean isAtrialFibrillationOrFlutter() {
        return isAtrialFibrillationOrFlutter;
    }

    public static boolean isIschemicHeartDisease() {
        return isIschemicHeartDisease;
    }

    public static boolean isAcuteCoronarySyndromer() {
        return isAcuteCoronarySyndromer;
    }

    public static boolean isCardiacPacemaker() {
        return isCardiacPacemaker;
    }

    public static boolean isHeartFailurePrelimDiagnosis() {
        return isHeartFailurePrelimDiagnosis;
    }

    public static boolean isActiveMyocarditis() {
        return isActiveMyocarditis;
    }

    public static boolean isFamilyHeartDiseasesHistory() {
        return isFamilyHeartDiseasesHistory;
    }

    public static boolean isRenalFailure() {
        return isRenalFailure;
    }

    public static boolean isHypertension() {
        return isHypertension;
    }

    public static boolean isSmoking() {
        return isSmoking;
    }

    public static String getLDL() {
        return sLDL;
    }

    public static String getHDL() {
        return sHDL;
    }

    public static String getTG() {
        return sTG;
    }

    public static String getBetaBlocker() {
        return sBetaBlocker;
    }

    public static String getDrugs() {
        return sDrugs;
    }

    public static String getOther() {
        return sOther;
    }

    /**
     * The params are ignored, and the endpoint is fixed. The result is the first response line on
     * success, and null on any error or exception.
     */
    @Override
    protected String doInBackground(String... params) {
        Log.d(TAG, "doInBackground: link " + "https://opencase-server.example/api/StartSession/");
        HttpURLConnection httpURLConnection = null;
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL("https://opencase-server.example/api/StartSession/");
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Each limit is 10 seconds. Exceeding either one throws SocketTimeoutException, which
            // the timeout branch below turns into a retry.
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // The JSON is a snapshot of the static fields at this moment. Calls to setExtraInfo or
            // deleteOldInfo made after execute but before this line change what is sent.
            jsonOpenCase = new OpenCase(userID, userName, beltId, time, mGender, mWeight,
                    mDate, isDyslipidemia, isDrug, isBetaBlocker, isDiabetes, isAlcohol,
                    isAtrialFibrillationOrFlutter, isIschemicHeartDisease,
                    isAcuteCoronarySyndromer, isCardiacPacemaker,
                    isHeartFailurePrelimDiagnosis, isActiveMyocarditis,
                    isFamilyHeartDiseasesHistory, isRenalFailure, isHypertension, isSmoking,
                    sLDL, sHDL, sTG, sBetaBlocker, sDrugs, sOther, location).getJson();
            Log.d(TAG, "doInBackground: jsonOpenCase: " + jsonOpenCase.toString());
            // Enabling output makes HttpURLConnection send the request as a POST with the JSON
            // written below as its body.
            httpURLConnection.setDoOutput(true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
            outputStreamWriter.write(jsonOpenCase.toString());
            outputStreamWriter.flush();
            String responseKey = null;
            // Calling getResponseCode sends the request and waits for the status. Only 200 and 201
            // count as success.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK || httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                streamReader = new InputStreamReader(httpURLConnection.getInputStream());
                bufferedReader = new BufferedReader(streamReader);
                // the first line of a successful response is the result
                responseKey = bufferedReader.readLine();
                state = State.SEND;
            } else {
                Log.d(TAG, "doInBackground: getResponseCode " + httpURLConnection.getResponseCode() + " message: "
                        + httpURLConnection.getResponseMessage());
                // On 401 the login callback runs here, and onFailed still follows from
                // onPostExecute with code 401.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED & mCallback != null) {
                    mCallback.moveToLogin();
                }
                mErrorCode = httpURLConnection.getResponseCode();
                streamReader = new InputStreamReader(Utils.errorStream(httpURLConnection));
                bufferedReader = new BufferedReader(streamReader);
                String line;
                // Each line is prefixed with a newline, so two lines "a" and "b" give "\na\nb". A
                // non-empty result sends onFailed with the HTTP code; an empty body gives the status.
                error = "";
                while ((line = bufferedReader.readLine()) != null)
                    error += "\n" + line;
                if (error.isEmpty())
                    error = "code: " + mErrorCode + " message: " + httpURLConnection.getResponseMessage();
            }
            // Both the success and error branches have assigned the readers by this point. The
            // finally block below then closes them as well.
            streamReader.close();
            bufferedReader.close();
            // The details are cleared only after a response is received, so the next case must
            // call setExtraInfo again.
            AsyncOpenCase.deleteOldInfo();
            return responseKey;
        } catch (ConnectTimeoutException | SocketException | SocketTimeoutException e1) {
            timeout = true;
            error = e1.toString();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            error = e.toString();
            return null;
        } finally {
            try {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                if (streamReader != null) {
                    streamReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
