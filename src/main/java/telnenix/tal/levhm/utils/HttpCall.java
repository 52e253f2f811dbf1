/*
 * Sends one HTTP request with a JSON body and returns the status code together with the response
 * text. Each constructor logs the URL, the method and the JSON indented by one space at verbose
 * level, then stores the compact JSON as the body. executeSync blocks the calling thread while it
 * connects, adds session headers read through Utils with the application context from
 * MainActivity, writes the body for methods other than GET and reads the whole reply. Failures
 * come back inside the Response rather than being thrown.
 */
package telnenix.tal.levhm.utils;

import android.util.Log;

import telnenix.tal.levhm.activities.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCall {
    protected final String mUrl;
    protected final String mMethod;
    protected final String mBody;
    protected String mToken = null;

    public HttpCall(String url, String method, JSONArray object) {
        String jsonText = null;
        try {
            // The indented text is used only for the log; if it fails, the log shows null and the
            // stored body is unaffected.
            jsonText = object.toString(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String logString = "URL -\n" + url + "\n" + "METHOD - " + method +"\n" + "JSON OBJECT - \n" + jsonText;
        Log.v("HTTP_CALL", logString);
        mMethod = method;
        mUrl = url;
        mBody = object.toString();
    }

    public HttpCall(String url, String method, JSONObject object) {
        String jsonText = null;
        try {
            jsonText = object.toString(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String logString = "URL -\n" + url + "\n" + "METHOD - " + method +"\n" + "JSON OBJECT - \n" + jsonText;
        Log.v("HTTP_CALL", logString);
        mMethod = method;
        mUrl = url;
        mBody = object.toString();
    }

    public Response executeSync() {
        try {
            final URL urlObject = new URL(mUrl);
            final HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();

            // These four headers are added to every request, whatever the method.
            conn.addRequestProperty("Authorization", "Bearer " + Utils.getToken(MainActivity.getAppContext()));
            conn.addRequestProperty("Session", Utils.getOpenCaseSessionId(MainActivity.getAppContext()));
            conn.addRequestProperty("BPM", String.valueOf(Utils.getLastBPM(MainActivity.getAppContext())));
            conn.addRequestProperty("DEMO", String.valueOf(Utils.getDemoMode(MainActivity.getAppContext())));

            // GET keeps the connection's default method and never sends the body, even when one is
            // stored.
            if(!mMethod.equals("GET")) {
                conn.setRequestMethod(mMethod);
                if (mBody != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");

                    OutputStream os = conn.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os));
                    writer.write(mBody);
                    writer.flush();

                    writer.close();
                }
            }

            InputStream inputStream;
            try {
                // HttpURLConnection throws on error statuses such as 404, so the error stream is
                // read instead and its text is still returned with the status code.
                inputStream = conn.getInputStream();
            } catch (IOException e) {
                inputStream = Utils.errorStream(conn);
            }

            final int responseCode = conn.getResponseCode();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder responseBuffer = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line reply is joined without newlines.
            while ((line = reader.readLine()) != null) {
                responseBuffer.append(line);
            }
            reader.close();

            return new Response(null, responseBuffer.toString(), responseCode);
        } catch (IOException e) {
            // Any IOException while building the URL, connecting, writing or reading gives a
            // Response with this exception, a null body and code -1.
            return new Response(e, null, -1);
        }
    }

    /**
     * As built by executeSync, either error is null and response holds the body, or error is set
     * and response is null.
     */
    public static class Response {
        public final Exception error;
        public final String response;
        public final int responseCode;

        public Response( Exception error,  String response,  int responseCode) {
            this.error = error;
            this.response = response;
            this.responseCode = responseCode;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "error=" + error +
                    ", response='" + response + '\'' +
                    ", responseCode=" + responseCode +
                    '}';
        }
    }
}
