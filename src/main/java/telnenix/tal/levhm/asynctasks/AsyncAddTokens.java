/*
 * Reports a token purchase to a backend on a background thread. doInBackground reads the saved
 * auth token through Utils and sends a PUT with a JSON body holding the token count, purchase
 * token, payload and product id. A 200 or 201 reply returns its first line. Other status codes
 * return null and leave the status and error body in the error field. Socket failures return a
 * fixed timeout JSON string. onPostExecute then calls the Handler.Callback on the main thread.
 */
package telnenix.tal.levhm.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;

import telnenix.tal.levhm.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncAddTokens extends AsyncTask<Void, Void, String> {
    private static final String TAG = "AsyncAddTokens";
    private Context mContext;
    /**
     * Starts empty. After a failed reply it holds the status code followed by the error body
     * lines, and after an IOException it holds the exception message.
     */
    private String error = "";
    private int mNumTokenToAdd;
    private String mPurchaseToken;
    private String mDevPayload;
    private BillingProcessor mBillingProcessor;
    private String mProductId;
    private Handler.Callback mListener;

    public AsyncAddTokens(Context context, int numTokenToAdd, String purchaseToken, String devPayload, String productId, Handler.Callback listener) {
        mContext = context;
        mNumTokenToAdd = numTokenToAdd;
        mPurchaseToken = purchaseToken;
        mDevPayload = devPayload;
        mProductId = productId;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = Utils.getToken(mContext);
        String linkWithFilePath = "https://hm-service.example/api/StartSession/";
        Log.d(TAG, "doInBackground: link " + linkWithFilePath);
        HttpURLConnection httpcon = null;
        InputStreamReader isr = null;
        BufferedReader in = null;
        String result = null;
        try {
            //Connect
            httpcon = (HttpURLConnection) ((new URL(linkWithFilePath).openConnection()));
            // doOutput set to true lets getOutputStream send the JSON as the request body. A
            // connect or read that runs past 10 seconds raises SocketTimeoutException.
            httpcon.setRequestMethod("PUT");
            httpcon.setDoOutput(true);
            httpcon.setConnectTimeout(10000);
            httpcon.setReadTimeout(10000);
            String authHeaderValue = "Bearer " + token;
            httpcon.setRequestProperty("Authorization", authHeaderValue);
            httpcon.setRequestProperty("Content-Type", "application/json");

            JSONObject jsonObject = new JSONObject();
            // With org.json, putting a null value removes the key, so a null purchase token,
            // payload or product id is left out of the body.
            try {
                jsonObject.put("addToken", mNumTokenToAdd);
                jsonObject.put("purchaseToken", mPurchaseToken);
                jsonObject.put("devPayload", mDevPayload);
                jsonObject.put("productId", mProductId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OutputStreamWriter out = new OutputStreamWriter(httpcon.getOutputStream());
            out.write(jsonObject.toString());
            out.flush();

            // Both 200 and 201 count as success.
            if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK || httpcon.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                //Stream
                isr = new InputStreamReader(httpcon.getInputStream());
                in = new BufferedReader(isr);
                // Only the first line of a successful response is returned
                result = in.readLine();
            } else {
                Log.d(TAG, "doInBackground: getResponseCode " + httpcon.getResponseCode() + " message: " + httpcon.getResponseMessage());
                isr = new InputStreamReader(Utils.errorStream(httpcon));
                in = new BufferedReader(isr);
                // Example: a 400 reply with body lines "a" and "b" leaves error as "400\na\nb",
                // and result stays null.
                error = String.valueOf(httpcon.getResponseCode());

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    error += "\n" + inputLine;
                }
            }

            isr.close();
            in.close();
            return result;
        } catch (SocketException | SocketTimeoutException e) {
            //Stream No Internet Connection
            return "{\"result\":\"error\",\"error\":\"timeout\"}";
        } catch (IOException e) {
            // Other I/O failures return null and keep the exception message in error.
            e.printStackTrace();
            error = e.getMessage();
            return null;
        } finally {
            // Closing readers that were already closed above has no further effect, so this
            // cleanup only matters when an exception skipped those closes.
            try {
                if (httpcon != null) {
                    httpcon.disconnect();
                }
                if (isr != null) {
                    isr.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if(mListener != null) {
            // The callback receives a null Message, so neither the returned string nor error
            // reaches it through this call.
            mListener.handleMessage(null);
        }
    }


}
