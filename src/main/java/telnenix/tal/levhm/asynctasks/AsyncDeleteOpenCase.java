/*
 * Deletes an open case on the server with an HTTP DELETE for its id, sending the stored bearer
 * token and the last session id as headers, then clears the locally stored open-case session id.
 * The case id comes from the constructor, not from the execute arguments. On 200 or 201 the first
 * line of the response body is returned. Any other status has its error body logged and yields
 * null. onPostExecute resets the stored id whatever the result was, and the result is not passed
 * to any callback.
 */
package telnenix.tal.levhm.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import telnenix.tal.levhm.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncDeleteOpenCase extends AsyncTask<String, Void, String> {
    private static final String TAG = AsyncDeleteOpenCase.class.getSimpleName();
    /**
     * Appended to the endpoint path to choose which case is deleted.
     */
    String mOpenCaseId;
    Context mContext;

    public AsyncDeleteOpenCase(String openCaseId, Context context) {
        mOpenCaseId = openCaseId;
        mContext = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        HttpURLConnection urlConnection = null;
        BufferedReader br = null;
        InputStreamReader in = null;
        String responseString = null;
        String link = "https://api.example/api/StartSession/" + mOpenCaseId;
        String token = Utils.getToken(mContext);
        Log.d(TAG, "doInBackground: link " + link);
        Log.d(TAG, "doInBackground: session id " + mOpenCaseId);
        try {
            URL url = new URL(link);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            // Sent with the bearer token; the value is read from Utils when the request is built.
            urlConnection.addRequestProperty("SessionID", Utils.getLastSessionId(mContext));
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                    || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                in = new InputStreamReader(urlConnection.getInputStream());
            } else {
                Log.d(TAG, "doInBackground: getResponseCode " + urlConnection.getResponseCode() + " message: " + urlConnection.getResponseMessage());
                in = new InputStreamReader(Utils.errorStream(urlConnection));
                br = new BufferedReader(in);
                String error = "";
                String line;
                while ((line = br.readLine()) != null) {
                    error += "\n" + line;
                }
                Log.d(TAG, "doInBackground: error: " + error);
                return null;
            }
            br = new BufferedReader(in);
            responseString = br.readLine();
            Log.d(TAG, "doInBackground: session delete");
            in.close();
            br.close();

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
        // Runs after success and failure alike, so a failed delete still clears the local open
        // case.
        Utils.setOpenCaseSessionId(mContext, "");
        super.onPostExecute(result);
    }
}
