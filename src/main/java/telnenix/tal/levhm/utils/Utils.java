/*
 * Collects static helpers used across the app. Most methods are typed getters and setters over two
 * private SharedPreferences files, each getter naming the default returned when the key was never
 * written; setters use apply(), so the write reaches disk later but reads in the same process see
 * it at once. makeEncryption and makeDecryption run AES on text with a 16-byte key built from the
 * pin code by fixSecret, and carry the text through base64. The rest are parsers that return -1 on
 * bad input, a network check, an empty fallback for error streams and a location check that can
 * show a dialog.
 */
package telnenix.tal.levhm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import telnenix.tal.levhm.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    public enum DeviceType {
        Belt,
        Watch
    }

    public static void setDemoMode(Context myContext, String demoMode) {
        Log.v("PAP", "setNewestSessionTimestamp => " + demoMode);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("Demo_Mode", demoMode).apply();
    }

    public static String getDemoMode(Context myContext) {
        // Returns null when demo mode was never set.
        String demoMode = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("Demo_Mode", null);
        Log.v("PAP", "getDeviceAddress ___!! GET! => " + demoMode);
        return demoMode;
    }

    public static void setNewestSessionTimestamp(Context myContext, long timestamp) {
        Log.v("PAP", "setNewestSessionTimestamp => " + timestamp);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putLong("NEWEST_SESSION_TIME", timestamp).apply();
    }

    public static String getDeviceAddress(Context myContext) {
        String deviceAddress = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("Device_Address", null);
        Log.v("PAP", "getDeviceAddress ___!! GET! => " + deviceAddress);
        return deviceAddress;
    }

    public static void setDeviceAddress(Context myContext, String deviceAddress) {
        Log.v("PAP", "setDeviceAddress => " + deviceAddress);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("Device_Address", deviceAddress).apply();
    }

    public static String getPinCode(Context myContext) {
        // Falls back to "nopincode" when none was saved; that value is non-empty, so the cipher
        // helpers still encrypt and decrypt with a key made from it.
        String pinCode = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("Pin_Code", "nopincode");
        Log.v("PAP", "getPinCode ___!! GET!");
        return pinCode;
    }

    public static void setPinCode(Context myContext, String pinCode) {
        Log.v("PAP", "setPinCode");
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("Pin_Code", pinCode).apply();
    }

    public static void setDeviceType(Context myContext, DeviceType deviceType) {
        Log.v("PAP", "setDeviceType => " + deviceType);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("Device_Type", deviceType.name()).apply();
    }

    public static DeviceType getDeviceType(Context myContext) {
        // Stored by enum name, defaulting to Belt; valueOf throws IllegalArgumentException if the
        // stored name no longer matches a constant, so renaming DeviceType values breaks saved
        // settings.
        String deviceType = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("Device_Type", DeviceType.Belt.name());
        Log.v("PAP", "getDeviceType ___!! GET! => " + deviceType);
        return DeviceType.valueOf(deviceType);
    }

    public static void setLogin(Context myContext, boolean login) {
        Log.v("PAP", "setLogin => " + login);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putBoolean("LOGIN", login).apply();
    }

    public static long getNewestSessionTimestamp(Context myContext) {
        // -1 marks that no session time was ever stored.
        long newestSessionTimestamp = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getLong("NEWEST_SESSION_TIME", -1);
        Log.v("PAP", "getNewestSessionTimestamp ___!! GET! => " + newestSessionTimestamp);
        return newestSessionTimestamp;
    }

    public static void setToken(Context myContext, String token) {
        Log.v("PAP", "setToken");
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("Token", token).apply();
    }

    public static String getToken(Context myContext) {
        String token = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("Token", null);
        Log.v("PAP", "getToken ___!! GET!");
        return token;
    }

    public static boolean isLogin(Context myContext) {
        boolean isLogin = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getBoolean("LOGIN", false);
        Log.v("PAP", "isLogin ___!! GET! => " + isLogin);
        return isLogin;
    }

    public static float getBoundaryValue(Context myContext) {
        // Kept in the second preference file, with 2 as the default boundary.
        return myContext.getSharedPreferences("REORDER_VAL", Context.MODE_PRIVATE).getFloat("Boundary", 2f);
    }

    public static void setBoundaryValue(Context myContext, float boundary) {
        myContext.getSharedPreferences("REORDER_VAL", Context.MODE_PRIVATE).edit().putFloat("Boundary", boundary).apply();
    }

    public static String getPhoneID(Context myContext) {
        String phoneID = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("Phone_ID", "");
        Log.v("PAP", "getPhoneID ___!! GET! => " + phoneID);
        return phoneID;
    }

    public static void setPhoneID(Context myContext, String phoneID) {
        Log.v("PAP", "setPhoneID => " + phoneID);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("Phone_ID", phoneID).apply();
    }

    public static void setOpenCaseSessionId(Context myContext, String openCaseSessionId) {
        Log.v("PAP", "setOpenCaseSessionId => " + openCaseSessionId);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("OPEN_CASE_SESSION", openCaseSessionId).apply();
    }

    public static String getOpenCaseSessionId(Context myContext) {
        // Returns an empty string when none was stored.
        String openCaseSessionId = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("OPEN_CASE_SESSION", "");

        Log.v("PAP", "getOpenCaseSessionId ___!! GET! => " + openCaseSessionId);
        return openCaseSessionId;
    }

    /**
     * True only when a ConnectivityManager exists, an active network is reported and it is
     * connected; this reports a connection, not that a server is reachable.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }

    public static void setLastBPM(Context myContext, int lastBPM) {
        Log.v("PAP", "setLastBPM => " + lastBPM);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putInt("AVG_BPM", lastBPM).apply();
    }

    public static int getLastBPM(Context myContext) {
        return myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getInt("AVG_BPM", 0);
    }

    public static void setLastSessionId(Context myContext, String lastSessionId) {
        Log.v("PAP", "setLastSessionId => " + lastSessionId);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("SESSION_ID", lastSessionId).apply();
    }

    public static String getLastSessionId(Context myContext) {
        // "NON" is returned when no session id was stored.
        return myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("SESSION_ID", "NON");
    }

    public static void setStartingTestTime(Context myContext, long startTime) {
        Log.v("PAP", "setStartingTestTime => " + startTime);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putLong("START_TEST_TIME", startTime).apply();
    }

    public static String getLanguage(Context myContext) {
        return myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getString("Language", "en");
    }

    public static void setLanguage(Context myContext, String language) {
        Log.v("PAP", "setLanguage => " + language);
        myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).edit().putString("Language", language).apply();
    }

    public static int getTestTimeInSeconds(Context myContext) {
        // Defaults to 45 * 60 = 2700 seconds, a 45-minute test.
        return myContext.getSharedPreferences("REORDER_VAL", Context.MODE_PRIVATE).getInt("TEST_TIME", 45 * 60);
    }

    public static long getStartingTestTime(Context myContext) {
        long startingTestTime = myContext.getSharedPreferences("ABA", Context.MODE_PRIVATE).getLong("START_TEST_TIME", -1);
        Log.v("PAP", "getStartingTestTime ___!! GET! => " + startingTestTime);
        return startingTestTime;
    }

    public static long getLastOrderedTimeStamp(Context myContext) {
        // 0 until a first order time is saved.
        return myContext.getSharedPreferences("REORDER_VAL", Context.MODE_PRIVATE).getLong("LAST_ORDER_TT", 0);
    }

    public static void setLastOrderedTimeStamp(Context myContext, long time) {
        myContext.getSharedPreferences("REORDER_VAL", Context.MODE_PRIVATE).edit().putLong("LAST_ORDER_TT", time).apply();
    }

    public static String getFormattedTime(long time) {
        // Formats epoch milliseconds in the device's default zone; a time 1500 ms past a full
        // minute ends in :01.500.
        return new SimpleDateFormat("HH:mm:ss.SSS").format(time);
    }

    public static void setTestTimeInSeconds(Context myContext, int seconds) {
        myContext.getSharedPreferences("REORDER_VAL", Context.MODE_PRIVATE).edit().putInt("TEST_TIME", seconds).apply();
    }

    /**
     * Counts every comma in the string, so "a,b,c" gives 2 and returns true while "a,b" returns
     * false; the contains check returns early when there is none.
     */
    public static boolean hasTwoCommas(String dataReceived) {
        if (!dataReceived.contains(","))
            return false;

        int commaCount = 0;
        for (int i = 0; i < dataReceived.length(); i++) {
            if (dataReceived.charAt(i) == ',') {
                commaCount++;
            }
        }

        return commaCount >= 2;
    }

    public static int parseString(String str) {
        // -1 is returned for null, empty or unparsable input, so "12" gives 12 but "12.5" gives
        // -1; a real "-1" cannot be told apart from a failure.
        int result = -1;
        if (str != null && !str.isEmpty()) {

            try {
                result = Integer.parseInt(str);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        return result;
    }

    public static float parseFloatFromString(String str) {
        // Same sentinel as parseString: "2.5" gives 2.5, while null, empty or "abc" give -1.
        float result = -1;
        if (str != null && !str.isEmpty()) {
            try {
                result = Float.parseFloat(str);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    public static String makeEncryption(String data, String pinCode) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // A null or empty pin returns the text unencrypted.
        if (pinCode == null || pinCode.length() == 0) {
            return data;
        }

        byte[] keyValue;

        keyValue = fixSecret(pinCode, 16);

        SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
        // ECB with PKCS7 padding pads the text's bytes to the next multiple of 16, adding a full
        // block when already a multiple: five bytes give one 16-byte block, which base64 turns
        // into 24 characters plus the line break that Base64.DEFAULT appends.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryption = c.doFinal(data.getBytes());
        return Base64.encodeToString(encryption, Base64.DEFAULT);
    }

    public static String makeDecryption(String data, String pinCode) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // values that are not base64 of whole AES blocks are treated as plain text
        byte[] decodedValue = pinCode == null || pinCode.length() == 0 ? null : aesBlocks(data);
        if (decodedValue == null) {
            return data;
        }

        byte[] keyValue;

        // Same key derivation as makeEncryption, so only text encrypted under the same pin
        // decrypts; a different pin usually fails with BadPaddingException.
        keyValue = fixSecret(pinCode, 16);

        SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
        Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decryption = c.doFinal(decodedValue);
        // Decodes the plaintext bytes with the platform default charset, matching getBytes() in
        // makeEncryption.
        return new String(decryption);
    }

    // The decoded bytes when they are whole 16-byte blocks, as AES output is whatever the padding
    // characters of its base64; null otherwise.
    private static byte[] aesBlocks(String data) {
        try {
            // Invalid base64 throws IllegalArgumentException and is treated as plain text; "abcd"
            // is valid base64 but decodes to 3 bytes, so it is also returned unchanged. Plain text
            // that happens to decode to a multiple of 16 bytes still goes to the cipher.
            byte[] decoded = Base64.decode(data, Base64.DEFAULT);
            return decoded.length > 0 && decoded.length % 16 == 0 ? decoded : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The error body of a failed request, or an empty one when the server sent none. */
    public static InputStream errorStream(HttpURLConnection connection) {
        InputStream stream = connection.getErrorStream();
        // Callers can read the result without a null check; an empty stream reports end of data at
        // once.
        return stream != null ? stream : new ByteArrayInputStream(new byte[0]);
    }

    // pads the secret with spaces and cuts it to the given length
    private static byte[] fixSecret(String s, int length) throws UnsupportedEncodingException {
        // A 4-character pin gains 12 spaces to reach 16, and a 20-character pin keeps its first
        // 16. Length counts characters, so a pin with non-ASCII characters gives more than 16
        // UTF-8 bytes and a longer, or invalid, AES key.
        if (s.length() < length) {
            int missingLength = length - s.length();
            for (int i = 0; i < missingLength; i++) {
                s += " ";
            }
        }
        return s.substring(0, length).getBytes("UTF-8");
    }

    /**
     * Returns true when either the GPS or the network location provider is enabled, counting a
     * provider whose check throws as off. When both are off it shows the dialog and returns false
     * at once, without waiting for the user, so callers must check again later.
     */
    public static boolean GPSIsOn(final Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            if (lm != null)
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            if (lm != null)
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
            dialog.setMessage("Bluetooth connectivity also requires enabling the GPS Location Service");
            // Not cancelable, so the user must pick one of the two buttons to close it.
            dialog.setCancelable(false);
            dialog.setPositiveButton("OPEN GPS LOCATION SETTING", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Only opens the system location settings; nothing here notices when the user
                    // returns.
                    activity.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();
        }
        return gps_enabled || network_enabled;
    }
}
