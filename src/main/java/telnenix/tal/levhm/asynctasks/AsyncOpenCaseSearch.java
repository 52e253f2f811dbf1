/*
 * Asks a sessions server on a background thread which cases are open for a belt id, then compares
 * their start times with locally known sessions and tells a Callback what to offer the user. The
 * constructor opens a progress dialog. onPreExecute cancels the task when no network is available.
 * doInBackground makes an authorized request and returns the first body line, a built-in timeout
 * reply, or null. onPostExecute closes the dialog, retries timeouts with a fresh task, and chooses
 * which callbacks fire; the retry count passes between tasks through the attempt field.
 */
package telnenix.tal.levhm.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.utils.OpenCase;
import telnenix.tal.levhm.utils.SessionEntity;
import telnenix.tal.levhm.utils.SessionListEntity;
import telnenix.tal.levhm.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncOpenCaseSearch extends AsyncTask<String, Void, String> {
    private final static String TAG = AsyncOpenCaseSearch.class.getSimpleName();
    // attempts made in all when each one times out
    private static final int ATTEMPTS = 3;
    /**
     * Both formats are static, so every task shares the same instances; only mFormatFromServer is
     * set to UTC, which the constructor does, while mFormatFromLocal keeps the default zone.
     */
    public static SimpleDateFormat mFormatFromServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
            mFormatFromLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    SessionListEntity mSessionListEntity;
    String mBeltId;
    private final Callback mCallback;
    Context mContext;
    private String error = "";
    /**
     * Attempt number of this task, starting at 1; onPostExecute sets it on the replacement task
     * before executing that task.
     */
    private int attempt = 1;

    private AsyncOpenCase.DialogCallback mDialogCallback;

    /**
     * The dialog opens as soon as the task is built, so each construction relies on onPreExecute
     * or onPostExecute to close it.
     */
    public AsyncOpenCaseSearch(SessionListEntity sessionListEntity, String beltId, Context context, Callback callback, AsyncOpenCase.DialogCallback dialogCallback) {
        mFormatFromServer.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSessionListEntity = sessionListEntity;
        mBeltId = beltId;
        mContext = context;
        mCallback = callback;
        mDialogCallback = dialogCallback;
        mDialogCallback.openDialog();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!Utils.isNetworkAvailable(mContext)) {

            mDialogCallback.closeDialog();
            Toast.makeText(mContext, R.string.internet_not_available, Toast.LENGTH_LONG).show();
            // Cancelling before the background step means onPostExecute is not called, which is
            // why the dialog is closed here rather than there.
            cancel(true);
            return;
        }
    }

    protected String doInBackground(String... params) {
        String token = Utils.getToken(mContext);
        String link = "https://sessions-api.example/api/StartSession/" + mBeltId;
        Log.d(TAG, "doInBackground: link " + link);
        HttpURLConnection connection = null;
        InputStreamReader in = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Both 200 and 201 count as success; any other code takes the error-stream branch.
            boolean success = connection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_CREATED;
            if (success) {
                in = new InputStreamReader(connection.getInputStream());
            } else {
                Log.d(TAG, "doInBackground: getResponseCode " + connection.getResponseCode() + " message: " + connection.getResponseMessage());
                in = new InputStreamReader(Utils.errorStream(connection));
            }
            reader = new BufferedReader(in);
            String result = null;
            if (!success) {
                // any other response code: collect the error body and report no result
                error = String.valueOf(connection.getResponseCode());
                String line;
                while ((line = reader.readLine()) != null) {
                    error += ("\n" + line);
                }
                Log.d(TAG, "doInBackground: error: " + error);
            } else {
                // Only the first line of a successful body is read, so the JSON reply must fit on
                // one line or parsing in onPostExecute fails.
                result = reader.readLine();
            }
            in.close();
            reader.close();
            return result;
        } catch (ConnectTimeoutException | SocketException | SocketTimeoutException e) {
            // This reply is recognised in onPostExecute, which starts a fresh task with the same
            // arguments until ATTEMPTS have been made.
            return ("{\"result\":\"error\",\"error\":\"timeout\"}");
        } catch (IOException e) {
            e.printStackTrace();
            // Other I/O failures fall through to return null, which onPostExecute handles the same
            // way as a non-success response.
            error = e.getMessage();
        } finally {
            // Runs on every exit, including the return inside try, so the connection is
            // disconnected even when reading throws.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        Log.d(TAG, "onPostExecute:sessions: " + response);
        mDialogCallback.closeDialog();

        // A null response comes from a non-success status or an I/O failure.
        if (response != null) {

            try {
                JSONObject jo = new JSONObject(response);
                // getString throws when "result" is missing, so such a reply ends in the
                // JSONException catch and no callback fires.
                if (jo.getString("result").equals("error")) {
                    if (jo.getString("error").equals("timeout") && attempt < ATTEMPTS) {
                        // The new task's constructor reopens the dialog just closed above. After
                        // the last attempt the dialog stays closed.
                        AsyncOpenCaseSearch asyncOpenCaseSearch = new AsyncOpenCaseSearch(mSessionListEntity, mBeltId, mContext, mCallback, mDialogCallback);
                        asyncOpenCaseSearch.attempt = attempt + 1;
                        asyncOpenCaseSearch.executeOnExecutor(THREAD_POOL_EXECUTOR);
                    }
                    return;
                }
                OpenCase[] ocs = OpenCase.fromJsonArray(jo.getJSONArray("sessions"));

                for (OpenCase oc : ocs) {
                    // The newest local session timestamp is in milliseconds and is formatted in
                    // UTC, e.g. 0 becomes "1970-01-01T00:00:00".
                    Log.d(TAG, "onPostExecute: NewestSessionTimestamp: " + mFormatFromServer.format(new Date(Utils.getNewestSessionTimestamp(mContext))));
                    Log.d(TAG, "onPostExecute: time case: " + oc.getStartOn());
                    // An exact string match means this open case is the newest session, so the
                    // user is asked to continue and none of the later checks run.
                    if (oc.getStartOn().equals(mFormatFromServer.format(new Date(Utils.getNewestSessionTimestamp(mContext))))
                            && mCallback != null) {
                        Utils.setOpenCaseSessionId(mContext, oc.getId());
                        mCallback.askToContinueSession(Utils.getNewestSessionTimestamp(mContext));
                        return;
                    }
                }

                if (mSessionListEntity == null) {
                    Log.d(TAG, "onPostExecute: mSessionListEntity==null");
                    return;
                }
                Log.d(TAG, "onPostExecute: mSessionListEntity size: " + mSessionListEntity.getSessionEntities().size());
                // Entity timestamps are in seconds, hence the multiplication by 1000L; the first
                // session and case pair with equal start strings decides the outcome and returns.
                for (SessionEntity sessionEntity : mSessionListEntity.getSessionEntities()) {
                    for (OpenCase oc : ocs) {
                        Log.d(TAG, "onPostExecute: time session: " + mFormatFromServer.format(new Date(sessionEntity.getTimestamp() * 1000L)));
                        Log.d(TAG, "onPostExecute: time case: " + oc.getStartOn());
                        if (oc.getStartOn().equals(mFormatFromServer.format(new Date(sessionEntity.getTimestamp() * 1000L)))) {
                            // Duration plus 900 seconds is compared with the configured test time;
                            // with a test time of 3600 s, a duration of 2700 s gives 3600 and
                            // offers the download, while 2600 s gives 3500 and reports onFailed
                            // with the entity.
                            if ((sessionEntity.getDuration() + 15 * 60) >= Utils.getTestTimeInSeconds(mContext)) {//if tests is 15 min less then the actual time we don't propose download that test but open a new case
                                if (mCallback != null) {
                                    Utils.setOpenCaseSessionId(mContext, oc.getId());
                                    mCallback.askToDownloadSession(sessionEntity);
                                }
                            } else {
                                if (mCallback != null) {
                                    Utils.setOpenCaseSessionId(mContext, oc.getId());
                                    mCallback.onFailed(sessionEntity, oc.getId());
                                }
                            }
                            return;
                        }
                    }
                }
                // With no match, onFailed(null, id) fires once for each open case; an empty
                // sessions array fires nothing.
                for (OpenCase oc : ocs) {
                    if (mCallback != null) {
                        mCallback.onFailed(null, oc.getId());
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            Log.d(TAG, "onPostExecute: all is null delete old tests");
            // When there was no response, onFailed(null, null) is reported only if a local session
            // list was supplied.
            if (mSessionListEntity != null) {
                Log.d(TAG, "there are tests is the belt");
                if (mCallback != null) {
                    mCallback.onFailed(null, null);
                }
            }
        }
        super.onPostExecute(response);
    }

    /**
     * Implemented by the caller; each call from onPostExecute except onFailed(null, null) is
     * preceded by storing the matched case id with Utils.setOpenCaseSessionId when an id is
     * passed.
     */
    public interface Callback {
        void askToContinueSession(long timestamp);

        void askToDownloadSession(SessionEntity sessionEntity);

        void onFailed(SessionEntity sessionEntity, String id);
    }
}
