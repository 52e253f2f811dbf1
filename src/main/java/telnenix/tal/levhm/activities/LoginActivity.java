/*
 * Runs the login screen. onCreate clears the stored login when started with a true "logout" extra,
 * disconnects any Bluetooth GATT held by WahooController, binds the views and calls attemptLogin.
 * attemptLogin needs a stored pin, and if a token is stored it checks that token with
 * AsyncCheckAuth, loads the profile and opens MainActivity. The login button validates the input,
 * stores the pin and runs AsyncLogin, which posts a password-grant form on a worker thread. On
 * success it saves the response line as the token through login and calls attemptLogin again; on
 * failure it shows an error dialog. showProgressbar switches between the spinner and the form at
 * each step.
 */
package telnenix.tal.levhm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.asynctasks.AsyncCheckAuth;
import telnenix.tal.levhm.services.WahooController;
import telnenix.tal.levhm.utils.RemoteCloudInteractor;
import telnenix.tal.levhm.utils.UserProfile;
import telnenix.tal.levhm.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * These view references are bound in onCreate and used by the click listener, attemptLogin,
     * showProgressbar and AsyncLogin, so none of those may run before onCreate assigns them.
     */
    private EditText mUserName;
    private EditText mPassword;
    private EditText mPinCode;
    private RelativeLayout mLoginBtn;
    private LinearLayout mLoginLayout;
    private ProgressBar mProgressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Clearing the flag and the token means attemptLogin below finds no token and leaves the
        // user on the form instead of logging back in.
        if (getIntent().getBooleanExtra("logout", false)) {
            Log.d(TAG, "onCreate: logout");
            Utils.setLogin(getBaseContext(), false);
            Utils.setToken(getBaseContext(), null);
        }

        // The GATT connection is a static shared with WahooController; it is disconnected and
        // closed so no device link stays open while nobody is logged in.
        if (WahooController.mBluetoothGatt != null) {
            WahooController.mBluetoothGatt.disconnect();
            WahooController.mBluetoothGatt.close();
        }

        mUserName = findViewById(R.id.userNameEditText);
        mPassword = findViewById(R.id.passwordEditText);
        mPinCode = findViewById(R.id.pinEditText);
        mLoginBtn = findViewById(R.id.loginButton);
        mLoginLayout = findViewById(R.id.loginlayout);
        mProgressbar = findViewById(R.id.loginProgressbar);

        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (verifyValue()) {
                    showProgressbar(true);
                    // A blank pin is stored as null; any other text is stored as typed, and
                    // verifyValue has already ruled out lengths 1 to 3.
                    if (mPinCode.getText().length() > 0) {
                        Utils.setPinCode(LoginActivity.this, mPinCode.getText().toString());
                    } else {
                        Utils.setPinCode(LoginActivity.this, null);
                    }

                    // The thread-pool executor lets this task run alongside other AsyncTasks
                    // instead of waiting in the default serial queue. doInBackground reads the
                    // EditTexts directly rather than these parameters.
                    new AsyncLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            mUserName.getText().toString(), mPassword.getText().toString());
                }
            }
        });

        mUserName.forceLayout();
        // "nopincode" is the value that means no pin is stored, so only a real stored pin is put
        // back into the field.
        if (!Utils.getPinCode(getApplicationContext()).equals("nopincode")) {
            mPinCode.setText(Utils.getPinCode(getApplicationContext()));
        }
        // This runs last because it uses the views bound above.
        attemptLogin();
    }

    /**
     * A pin is optional but must have at least four characters if given: "12" is rejected, while
     * "" and "1234" pass on to the username and password check. Each failed check shows its own
     * toast and returns false.
     */
    private boolean verifyValue() {
        if (mPinCode.getText().length() < 4 && mPinCode.getText().length() > 0) {
            Toast.makeText(getBaseContext(), "pin code is must be 4 digits minimum.", Toast.LENGTH_LONG).show();
            return false;
        }

        if (mPassword.getText().length() == 0 || mUserName.getText().length() == 0) {
            Toast.makeText(getBaseContext(), "username or password can't be empty.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void attemptLogin() {
        // Without a stored pin, no token check is made; the dialog explains why, and closing it
        // shows the form.
        if (Utils.getPinCode(getApplicationContext()).equals("nopincode")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Light_Dialog);
            builder.setMessage("Please enter pin code to enable the encryption function.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            showProgressbar(false);
                        }
                    });
            builder.create().show();
            return;
        }
        showProgressbar(true);
        // When a token is stored, it is tested by fetching the user profile. A profile that fails
        // to parse is only logged, and MainActivity still opens.
        if (Utils.getToken(getApplicationContext()) != null) {
            // try to get user profile if token is still valid.
            new AsyncCheckAuth(getApplicationContext(), new RemoteCloudInteractor.IOnResult() {
                @Override
                public void onResult(String profileJson) {
                    try {
                        UserProfile.setProfileFromJson(profileJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showProgressbar(false);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    LoginActivity.this.finish();
                }

                @Override
                public void onFail(String s) {
                    // A failed check leaves the user on the form, with the message in a dialog
                    // whose button only logs.
                    showProgressbar(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Light_Dialog);
                    builder.setMessage(s)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    Log.d(TAG, "onClick: error");
                                }
                            });
                    builder.create().show();
                }

            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
           showProgressbar(false);
        }
    }

    /**
     * The spinner and the form are never visible together: true shows the spinner, false shows the
     * form.
     */
    private void showProgressbar(boolean status) {
        if (status) {
            mProgressbar.setVisibility(View.VISIBLE);
            mLoginLayout.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.GONE);
            mLoginLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Only marks the user as logged in and stores the token; attemptLogin does the navigation.
     */
    private void login(String token) {
        Utils.setLogin(getBaseContext(), true);
        Utils.setToken(getBaseContext(), token);
    }

    private class AsyncLogin extends AsyncTask<String, Void, String> {

        private final String TAG = AsyncLogin.class.getSimpleName();
        /**
         * An empty string means no failure. onPostExecute branches on it, and each click creates a
         * new task, so it starts empty every time.
         */
        private String error = "";

        public AsyncLogin() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cancelling here stops the background request from being sent, so the form is
            // restored at this point.
            if (!Utils.isNetworkAvailable(LoginActivity.this)) {
                Toast.makeText(LoginActivity.this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
                cancel(true);
                showProgressbar(false);
                return;
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            InputStreamReader inputStream = null;
            BufferedReader bufferedReader = null;
            String url = "https://auth-gateway.example/api/connect/token";
            Log.d(TAG, "doInBackground: " + url);
            OutputStreamWriter writer = null;

            try {
                // The form body has four URL-encoded fields; the username and password are
                // trimmed, so surrounding spaces are never sent.
                String urlParameters = "grant_type=" + URLEncoder.encode("password", "UTF-8") +
                        "&username=" + URLEncoder.encode(mUserName.getText().toString().trim(), "UTF-8") +
                        "&password=" + URLEncoder.encode(mPassword.getText().toString().trim(), "UTF-8") +
                        "&type=" + URLEncoder.encode("token", "UTF-8");

                URL myUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                // A slow connect or read ends in the SocketTimeoutException catch below, which
                // shows the time-out message.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(18000);
                connection.addRequestProperty("content-type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);

                writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(urlParameters);
                writer.flush();

                // Only 200 and 201 count as success, and only the first line of the body is kept
                // as the response.
                if (connection.getResponseCode() == 200 || connection.getResponseCode() == 201) {
                    inputStream = new InputStreamReader(connection.getInputStream());
                    bufferedReader = new BufferedReader(inputStream);
                    response = bufferedReader.readLine();
                } else {
                    // For other codes, each body line is appended after a newline, so a body
                    // {"error":"x"} becomes error "\n{"error":"x"}". onPostExecute then pulls the
                    // "error" field out of it.
                    inputStream = new InputStreamReader(Utils.errorStream(connection));
                    bufferedReader = new BufferedReader(inputStream);
                    error = "";

                    String errorStr  = "code: " + connection.getResponseCode() + " message: " + connection.getResponseMessage();
                    Log.d(TAG, "doInBackground: error: " + errorStr);

                    while ((errorStr = bufferedReader.readLine()) != null) {
                        error += "\n" + errorStr;
                    }
                    // an error without a body is shown by its status
                    if (error.isEmpty())
                        error = "code: " + connection.getResponseCode() + " message: " + connection.getResponseMessage();
                }

                writer.close();
                inputStream.close();
                bufferedReader.close();

            } catch (final SocketTimeoutException exception) {
                error = getString(R.string.time_out_try_again);
                response = null;
            } catch (IOException e) {
                e.printStackTrace();
                error = e.toString();
                response = null;
            } finally {
                // Closes whichever readers and writers were opened, including when an exception
                // stopped the request partway through.
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d(TAG, "onPostExecute: result: " + s);
            // Error text that is not JSON, such as the time-out string or a "code: … message: …"
            // line, stays as it is because the parse failure is only logged.
            if (!error.equals("")) {
                try {
                    error = new JSONObject(error).getString("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Light_Dialog)
                        .setTitle("Error").setPositiveButton("Ok", null)
                        .setMessage(error).create().show();

                Utils.setLogin(getBaseContext(), false);
                showProgressbar(false);

            } else if (s == null || s.equals("")) {
                Utils.setLogin(getBaseContext(), false);
                new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Light_Dialog)
                        .setTitle("Error").setPositiveButton("Ok", null)
                        .setMessage(R.string.username_or_password_wrong).create().show();
                showProgressbar(false);
            } else {
                // A successful body may still carry an "error" key. Resetting to null means only a
                // non-null "error" field counts, so {"error":null} still logs in.
                error = null;
                if (s.contains("error")) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(s);
                        if (!jsonObject.isNull("error")) {
                            error = jsonObject.getString("error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // With a token now stored, attemptLogin runs the AsyncCheckAuth path and opens
                // MainActivity, as long as a pin is stored; otherwise it shows the pin dialog.
                if (error == null) {
                    login(s);
                    attemptLogin();
                    super.onPostExecute(s);

                } else {
                    new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Light_Dialog)
                            .setTitle("Error").setPositiveButton("Ok", null)
                            .setMessage(error).create().show();
                    Utils.setLogin(getBaseContext(), false);
                    showProgressbar(false);
                }
            }
        }
    }
}
