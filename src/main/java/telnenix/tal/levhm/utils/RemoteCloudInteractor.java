/*
 * Uploads a list of heartbeat records to a remote heart-rate service and returns the computed
 * result through the IOnResult callback, with separate lookups for one session and for a session
 * list. An upload turns every HeartBeatEntity into a JSON object, writes the array to a file on
 * external storage, POSTs it and expects a 202 reply carrying a sessionId.
 * getRemoteResultForSessionId then GETs that session every 2 seconds until the server reports a
 * calculation time. The static mNumberTry counter is shared by all polling chains and bounds how
 * long the wait goes on, and each HTTP reply is checked in AsyncHttpCaller callbacks that end in
 * onResult, onFail or another poll.
 */
package telnenix.tal.levhm.utils;

import android.util.Log;

import telnenix.tal.levhm.activities.MainActivity;
import telnenix.tal.levhm.entities.HeartBeatEntity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCloudInteractor {

    private static final String TAG = RemoteCloudInteractor.class.getSimpleName();

    // number of polls already made while waiting for the server to calculate the result
    private static int mNumberTry = 0;

    /**
     * Receives the outcome of a request: onResult gets the server's result text or the raw session
     * list, onFail gets a fixed message naming the failed check, sometimes with the HTTP status.
     */
    public interface IOnResult {
        void onResult(String res);

        void onFail(String msg);
    }


    /**
     * Starts a full upload-and-wait cycle whose outcome arrives later through iOnResult. A null
     * callback, null list or empty list stops it before any file or network work, and onFail is
     * called only when a callback exists.
     */
    public static void getResultsFromList(final ArrayList<HeartBeatEntity> list, final IOnResult iOnResult) {

        Log.v("RAP", "getResultsFromList");

        if (iOnResult == null || list == null || list.isEmpty()) {
            Log.v("RAP", "EROR 234 - " + (iOnResult == null) + " - " + (list == null) + " -- " + (list != null && list.isEmpty()));
            if (iOnResult != null)
                iOnResult.onFail("list.isEmpty");
            return;
        }

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            // Each record's own getAsJsonObject decides the fields sent, and the list order is
            // kept in the array.
            JSONObject jsonObject = list.get(i).getAsJsonObject();
            jsonArray.put(jsonObject);
        }


        // Reset before polling starts so this session gets the full allowance of retries.
        mNumberTry = 0;

        String url = "https://heartrate-cloud.example/api/heartrates/";


        // The local copy is written before the request, and a failed write is only printed, so the
        // upload still goes ahead.
        makeJsonFile(jsonArray);

        Log.v("RAP", "WASHSHSHHS");

        AsyncHttpCaller asyncHttpCaller = new AsyncHttpCaller(
                new HttpCall(
                        url, "POST", jsonArray
                ));

        asyncHttpCaller.executeAsync(new AsyncHttpCaller.Callback() {
            @Override
            public void onResponse(HttpCall.Response response) {

                Log.v("RAP", "ON RESPONS! - " + response);

                if (response == null) {
                    iOnResult.onFail("11111");
                    return;
                }

                if (response.response == null) {
                    iOnResult.onFail("2222222");
                    return;
                }

                // Only 202 counts as accepted here; even 200 is reported as a failure, with the
                // status and body in the message.
                if (response.responseCode != 202) {
                    iOnResult.onFail("33333333 - res code = " + response.responseCode + " " + response.response);
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.response);
                    // A reply without a sessionId string throws JSONException and ends in the
                    // parse-error failure below.
                    String sessionId = jsonObject.getString("sessionId");

                    // The session id is stored only when an app context exists; polling goes on
                    // either way.
                    if (MainActivity.getAppContext() != null) {
                        Utils.setLastSessionId(MainActivity.getAppContext(), sessionId);
                    }

                    Log.d(TAG, "onResponse: sessionId: " + sessionId);

                    // The first poll waits 2 seconds on a new thread, so the callback's thread is
                    // not held during the wait; an interrupt only cuts the wait short.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onResponse: wait for calculate result");
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            getRemoteResultForSessionId(iOnResult, sessionId);

                        }
                    }).start();

                } catch (JSONException e) {
                    e.printStackTrace();
                    iOnResult.onFail("4444444444444 - RES JSON PARSE ERROR");
                }

            }
        });
    }


    /**
     * Same upload as the two-argument version, except that it does not reset mNumberTry, does not
     * store the session id, polls at once with no initial wait, and leaves the body out of its
     * non-202 message.
     */
    public static void getResultsFromList(final ArrayList<HeartBeatEntity> list, final IOnResult iOnResult, final String sessionDate, final String pulseTxt) {

        Log.v("RAP", "getResultsFromList");

        if (iOnResult == null || list == null || list.isEmpty()) {
            Log.v("RAP", "EROR 234 - " + (iOnResult == null) + " - " + (list == null) + " -- " + (list != null && list.isEmpty()));
            if (iOnResult != null)
                iOnResult.onFail("list.isEmpty");
            return;
        }

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObject = list.get(i).getAsJsonObject();
            jsonArray.put(jsonObject);
        }


        makeJsonFile(jsonArray);

        Log.v("RAP", "WASHSHSHHS");

        AsyncHttpCaller asyncHttpCaller = new AsyncHttpCaller(
                new HttpCall(
                        "https://heartrate-cloud.example/api/heartrates/",
                        "POST",
                        jsonArray
                ));

        asyncHttpCaller.executeAsync(new AsyncHttpCaller.Callback() {
            @Override
            public void onResponse(HttpCall.Response response) {

                Log.v("RAP", "ON RESPONS! - " + response);

                if (response == null) {
                    iOnResult.onFail("11111");
                    return;
                }

                if (response.response == null) {
                    iOnResult.onFail("2222222");
                    return;
                }

                if (response.responseCode != 202) {
                    iOnResult.onFail("33333333 - res code = " + response.responseCode);
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.response);
                    String sessionId = jsonObject.getString("sessionId");


                    Log.d(TAG, "onResponse: sessionId: " + sessionId);

                    // Because the counter is not reset, polling continues from whatever count an
                    // earlier chain left; if that is already above 10, the first pending reply
                    // yields "0".
                    getRemoteResultForSessionId(iOnResult, sessionId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    iOnResult.onFail("4444444444444 - RES JSON PARSE ERROR");
                }

            }
        });
    }

    /**
     * Writes the array as text into a JsonLev folder under /sdcard, naming the file from the
     * current local time to the second, so two uploads in the same second share a name and the
     * later one replaces the earlier. mkdir creates only that one folder level, and an IOException
     * is printed and otherwise ignored.
     */
    private static void makeJsonFile(JSONArray jsonArray) {

        String dataSubDir = "JsonLev";
        File file = new File("/sdcard/" + dataSubDir,
                new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
                        .format(new Date()) + ".json");
        file.getParentFile().mkdir();

        try (Writer writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(jsonArray.toString());
            writer.close();
            Log.d("Json", "getResultsFromList: Json save file: " + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Polls one session until the server has a result, accepting status 200 or 202. A reply with a
     * null calculatedOn counts as pending: while mNumberTry is at most 10 it is increased and
     * another GET is scheduled 2 seconds later, so a chain starting from zero sends at most twelve
     * GETs. A reply with calculatedOn set is delivered as final.
     */
    private static void getRemoteResultForSessionId(IOnResult iOnResult, String sessionId) {

        Log.v("RAP", "getRemoteResultForSessionId - " + sessionId);

        AsyncHttpCaller asyncHttpCaller = new AsyncHttpCaller(
                new HttpCall(
                        "https://heartrate-cloud.example/api/heartrates/" + sessionId,
                        "GET",
                        new JSONObject()
                ));

        asyncHttpCaller.executeAsync(new AsyncHttpCaller.Callback() {
            @Override
            public void onResponse(HttpCall.Response response) {

                if (response == null) {
                    iOnResult.onFail("__________________11111");
                    return;
                }

                if (response.response == null) {
                    iOnResult.onFail("__________________2222222");
                    return;
                }

                if (response.responseCode != 202 && response.responseCode != 200) {
                    iOnResult.onFail("__________________33333333 - res code = " + response.responseCode);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response.response);
                    // Read before the pending check, so even a pending reply must carry a result
                    // key or the response is reported as a parse error.
                    String result = jsonObject.getString("result");


                    // Give-up case: after eleven pending replies mNumberTry is 11, and the next
                    // pending reply reports "0" as the result instead of failing.
                    if (mNumberTry > 10) {
                        if (jsonObject.isNull("calculatedOn")) {
                            iOnResult.onResult("0");
                            return;
                        }
                    }


                    if (jsonObject.isNull("calculatedOn") && mNumberTry <= 10) {
                        // result not calculated yet, poll again later
                        mNumberTry++;
                        // Each retry starts a new thread and a new request; the chain ends only
                        // when a later response calls onResult or onFail.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "onResponse: wait for calculate result");
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                getRemoteResultForSessionId(iOnResult, sessionId);

                            }
                        }).start();

                    } else {

                        try {
                            double v = Double.parseDouble(result);

                            // A numeric result of 2 or more costs the user one token: "2.5" lowers
                            // the count by one, while "1.9" or a non-number leaves it, and a parse
                            // failure is caught so the result is still delivered.
                            if (v >= 2) {
                                UserProfile.setTokens(UserProfile.getTokens() - 1);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        iOnResult.onResult(result);
                    }


                    // Runs on both branches, so pending replies are logged too.
                    Log.v("123", "RESULT FROM REMOTE SERVER IS - " + result);


                } catch (JSONException e) {
                    e.printStackTrace();
                    iOnResult.onFail("4444444444444 - RES JSON PARSE ERROR");
                }

            }
        });
    }

    /**
     * One GET for a known session with no polling: only status 202 is accepted, and the result
     * string is passed on whether or not calculatedOn is set.
     */
    public static void getSessionResult(String sessionId, final IOnResult iOnResult) {


        AsyncHttpCaller asyncHttpCaller = new AsyncHttpCaller(
                new HttpCall(
                        "https://heartrate-cloud.example/api/heartrates/" + sessionId,
                        "GET",
                        new JSONObject()
                ));

        asyncHttpCaller.executeAsync(new AsyncHttpCaller.Callback() {
            @Override
            public void onResponse(HttpCall.Response response) {

                if (response == null) {
                    iOnResult.onFail("AA__________________11111");
                    return;
                }

                if (response.response == null) {
                    iOnResult.onFail("AA__________________2222222");
                    return;
                }

                if (response.responseCode != 202) {
                    iOnResult.onFail("AA__________________33333333 - res code = " + response.responseCode);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response.response);
                    String result = jsonObject.getString("result");

                    iOnResult.onResult(result);


                } catch (JSONException e) {
                    e.printStackTrace();
                    iOnResult.onFail("AA _______4444444444444 - RES JSON PARSE ERROR");
                }

            }
        });
    }


    /**
     * Fetches a session list, appending extraInfo to the endpoint path exactly as given. Only
     * status 200 is accepted, and on success the raw body string is passed on, not the parsed
     * array.
     */
    public static void getSessionsResult(String extraInfo, final IOnResult iOnResult) {
        Log.d(TAG, "getSessionsResult: extraInfo => " + extraInfo);

        AsyncHttpCaller asyncHttpCaller = new AsyncHttpCaller(
                new HttpCall(
                        "https://heartrate-cloud.example/api/heartrates/" + extraInfo,
                        "GET",
                        new JSONObject()
                ));


        asyncHttpCaller.executeAsync(new AsyncHttpCaller.Callback() {
            @Override
            public void onResponse(HttpCall.Response response) {
                Log.d("dbg3", "onResponse: ");
                if (response == null) {
                    iOnResult.onFail("AA__________________11111");
                    return;
                }

                if (response.response == null) {
                    iOnResult.onFail("AA__________________2222222");
                    return;
                }

                if (response.responseCode != 200) {
                    iOnResult.onFail("AA__________________33333333 - res code = " + response.responseCode);
                    return;
                }


                try {
                    // only checks that the body is a JSON array
                    new JSONArray(response.response);


                    Log.d("dbg2", "onResponse: " + response.response);

                    iOnResult.onResult(response.response);


                } catch (JSONException e) {
                    e.printStackTrace();
                    iOnResult.onFail("AA _______4444444444444 - RES JSON PARSE ERROR");
                }

            }
        });
    }

    /**
     * Same as the two-argument version, except that the request JSON carries a deviceId field; a
     * JSONException while adding it is only printed and the request still goes out.
     */
    public static void getSessionsResult(String extraInfo, String deviceID, final IOnResult iOnResult) {
        Log.d(TAG, "getSessionsResult: extraInfo => " + extraInfo);

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("deviceId", deviceID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpCaller asyncHttpCaller = new AsyncHttpCaller(
                new HttpCall(
                        "https://heartrate-cloud.example/api/heartrates/" + extraInfo,
                        "GET",
                        jSONObject
                ));


        asyncHttpCaller.executeAsync(new AsyncHttpCaller.Callback() {
            @Override
            public void onResponse(HttpCall.Response response) {
                Log.d("dbg3", "onResponse: ");
                if (response == null) {
                    iOnResult.onFail("AA__________________11111");
                    return;
                }

                if (response.response == null) {
                    iOnResult.onFail("AA__________________2222222");
                    return;
                }

                if (response.responseCode != 200) {
                    iOnResult.onFail("AA__________________33333333 - res code = " + response.responseCode);
                    return;
                }


                try {
                    // only checks that the body is a JSON array
                    new JSONArray(response.response);

                    Log.d("dbg2", "onResponse: " + response.response);

                    iOnResult.onResult(response.response);


                } catch (JSONException e) {
                    e.printStackTrace();
                    iOnResult.onFail("AA _______4444444444444 - RES JSON PARSE ERROR");
                }

            }
        });
    }
}
