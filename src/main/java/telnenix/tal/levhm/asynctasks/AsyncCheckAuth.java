/*
 * Checks whether the stored bearer token is still accepted, by sending a GET to the auth-test
 * endpoint off the main thread and reporting through the IOnResult callback. onPreExecute stops
 * early with onFail when there is no network. doInBackground returns the first response line on
 * 200 or 201 and null otherwise. onPostExecute then passes the body to onResult, reports onFail,
 * or, after a socket failure or timeout, starts a new task with a higher retry count, so only the
 * last task in a chain calls the callback.
 */
package telnenix.tal.levhm.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.utils.RemoteCloudInteractor;
import telnenix.tal.levhm.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class AsyncCheckAuth extends AsyncTask<String, Void, String> {
    private static final String TAG = AsyncCheckAuth.class.getSimpleName();
    private RemoteCloudInteractor.IOnResult miOnResult;
    private Context mContext;
    /**
     * Set on the background thread only after a socket-level failure or timeout, and read in
     * onPostExecute to decide between a retry and reporting failure.
     */
    private boolean timeout = false;
    /**
     * Number of retries that came before this task; the public constructor leaves it at 0.
     */
    private int mRetryAgain = 0;

    public AsyncCheckAuth(Context context, RemoteCloudInteractor.IOnResult iOnResult) {
        mContext = context;
        miOnResult = iOnResult;
    }

    /**
     * Only retries use this constructor, so the count carries through the chain while the context
     * and callback stay the same.
     */
    private AsyncCheckAuth(Context context, RemoteCloudInteractor.IOnResult iOnResult, int retryAgain) {
        this(context, iOnResult);
        mRetryAgain = retryAgain;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!Utils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, R.string.internet_not_available, Toast.LENGTH_LONG).show();
            // A task cancelled here gets onCancelled instead of onPostExecute, so the onFail below
            // is the only report for this attempt.
            cancel(true);
            miOnResult.onFail(mContext.getString(R.string.cant_login_please_try_again));
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String responseString = null;
        String link = "https://api.example/api/Testauth/";
        HttpURLConnection urlConnection = null;
        InputStreamReader in = null;
        BufferedReader br = null;
        String token = Utils.getToken(mContext);
        Log.d(TAG, "doInBackground: link " + link);
        try {
            URL url = new URL(link);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                    || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                in = new InputStreamReader(urlConnection.getInputStream());
                br = new BufferedReader(in);
                // Only the first line of the body is kept and handed to onResult.
                responseString = br.readLine();
            } else {
                Log.d(TAG, "doInBackground: getResponseCode " + urlConnection.getResponseCode() + " message: " + urlConnection.getResponseMessage());
            }
        } catch (SocketException | SocketTimeoutException exception) {
            // network dropped or timed out: onPostExecute retries
            timeout = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (in != null)
                    in.close();
                if (br != null)
                    br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The count ends the chain: tasks numbered 0 to 4 may each start the next, so at most five
        // retries follow the first attempt, six requests in all. Other IOExceptions and non-2xx
        // codes leave timeout false and go to onFail.
        if (timeout && Utils.isNetworkAvailable(mContext) && mRetryAgain < 5) {
            new AsyncCheckAuth(mContext, miOnResult, mRetryAgain + 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.d(TAG, "onPostExecute: result: " + result);
            if (result != null)
                miOnResult.onResult(result);
            else
                miOnResult.onFail(mContext.getString(R.string.cant_login_please_try_again));
        }
    }
}
