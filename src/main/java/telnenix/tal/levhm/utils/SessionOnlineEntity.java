/*
 * Models one measurement session parsed from a server JSON record: identifiers, collection,
 * calculation and start times, duration, result value, status, error text, patient, belt and bpm,
 * plus the linked OpenCase. The JSON constructor copies each present, non-null key into a field,
 * decrypts the patient id and name with the pin code from Utils, and then builds the OpenCase from
 * the same text. Timestamps stay as the server strings and are converted to device-local text only
 * in the getters, through a UTC parser shared by all instances. The static formatters and pin code
 * are shared, so each JSON construction resets them for every object.
 */
package telnenix.tal.levhm.utils;

import android.util.Log;

import telnenix.tal.levhm.activities.MainActivity;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionOnlineEntity {

    /**
     * Public and shared by all instances; the JSON constructor sets it to the device default zone,
     * and getStartOn, getCollectedOn and getCalculatedOn format through it.
     */
    public static SimpleDateFormat fullDateLocalTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat dateLocalTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
    /**
     * Reads server timestamps; Locale.US keeps parsing independent of the device locale, and the
     * JSON constructor pins it to UTC so the raw strings are read as UTC times.
     */
    private static SimpleDateFormat mFromJsonToString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Static, so every JSON construction overwrites it with the currently stored pin code before
     * decrypting.
     */
    private static String pinCode;
    private SimpleDateFormat dateToStringFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * Instance formatters used by getDate and getTime; the JSON constructor sets these two to the
     * device default zone.
     */
    private SimpleDateFormat dateToStringFormatNoYear = new SimpleDateFormat("dd.MM", Locale.getDefault());
    private SimpleDateFormat timeToStringFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    // parameters
    private String mId;
    /**
     * Raw server string; getTime and getDate drop anything after the first dot, such as fractional
     * seconds, before parsing.
     */
    private String mCollectedOn;
    private String mCalculatedOn;
    private String mStartOn;
    private int mDuration;
    private String mError;
    private double mResult;
    private int mStatus;
    private String mPatientId;
    private String mCreatedBy;
    private String mPatientName;
    private String mBeltID;
    private int mBpm;
    private OpenCase mOpenCase;


    public enum ResultStatus {
        NotInit,
        Calculating,
        Ready,
        Error
    }

    /**
     * Sets only these six fields; the rest keep Java defaults (null, 0, 0.0), and the shared pin
     * code and formatter zones are left as they are.
     */
    public SessionOnlineEntity(String id, String collectedOn, String calculatedOn, String error, double result, int status) {
        mId = id;
        mCollectedOn = collectedOn;
        mCalculatedOn = calculatedOn;
        mError = error;
        mResult = result;
        mStatus = status;
    }

    public SessionOnlineEntity(String json) {
        // Fetched first because the patient id and name below are decrypted with it; this needs
        // MainActivity.getAppContext() to return a usable context.
        pinCode = Utils.getPinCode(MainActivity.getAppContext());
        // Set here rather than at declaration, so the getters parse server times as UTC only after
        // some JSON construction has run.
        mFromJsonToString.setTimeZone(TimeZone.getTimeZone("UTC"));
        fullDateLocalTime.setTimeZone(TimeZone.getDefault());
        dateToStringFormatNoYear.setTimeZone(TimeZone.getDefault());
        timeToStringFormat.setTimeZone(TimeZone.getDefault());

        try {
            JSONObject obj = new JSONObject(json);
            // isNull is true both for a missing key and for an explicit JSON null, so absent
            // values leave the field at its default.
            if (!obj.isNull("id")) {
                mId = obj.getString("id");
            }
            if (!obj.isNull("collectedOn")) {
                mCollectedOn = obj.getString("collectedOn");
            }
            if (!obj.isNull("calculatedOn")) {
                mCalculatedOn = obj.getString("calculatedOn");
            }
            if (!obj.isNull("startOn")) {
                mStartOn = obj.getString("startOn");
            }
            if (!obj.isNull("duration")) {
                mDuration = obj.getInt("duration");
            }
            if (!obj.isNull("error")) {
                mError = obj.getString("error");
            }
            if (!obj.isNull("result")) {
                mResult = obj.getDouble("result");
            }
            if (!obj.isNull("status")) {
                mStatus = obj.getInt("status");
            }
            if (!obj.isNull("patientId")) {
                try {
                    // makeDecryption returns the text unchanged when it is not base64 of whole AES
                    // blocks; if decryption throws, for example a wrong pin giving
                    // BadPaddingException, the stack trace is printed and mPatientId stays null.
                    mPatientId = Utils.makeDecryption(obj.getString("patientId"), pinCode);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (!obj.isNull("createdBY")) {
                mCreatedBy = obj.getString("createdBY");
            }
            if (!obj.isNull("patientName")) {
                Log.d("devlog1", "SessionOnlineEntity: " + obj.getString("patientName"));
                try {
                    // Same fallback rules as patientId: plain values pass through, and a failed
                    // decryption leaves mPatientName null.
                    mPatientName = Utils.makeDecryption(obj.getString("patientName"), pinCode);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (!obj.isNull("beltID")) {
                mBeltID = obj.getString("beltID");
            }
            if (!obj.isNull("bpm")) {
                mBpm = obj.getInt("bpm");
            }
            // Parsed from the whole JSON text, not from obj; a JSONException in any earlier getter
            // jumps past this line, leaving mOpenCase null while fields read before the failure
            // keep their values.
            mOpenCase = OpenCase.fromResultJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Produces "dd.MM | HH:mm | result" in local time; with no collection time both date and
        // time appear as the text null.
        return getDate() + " | " + getTime() + " | " + getResult();
    }

    public String getTime() {
        if (mCollectedOn != null) {
            String time;
            try {
                // Strips the fraction at the first dot, parses the rest as UTC and prints local
                // hours and minutes: a value ending in T12:05:09.123 shows as 14:05 on a UTC+2
                // device. On any failure it falls back to the five characters after the T, which
                // are the unconverted UTC time.
                time = timeToStringFormat.format(mFromJsonToString.parse(mCollectedOn.split("\\.")[0]));
            } catch (Exception e) {
                e.printStackTrace();
                time = mCollectedOn.split("T")[1].substring(0, 5);
            }

            return time;
        }

        return null;
    }

    public String getDate() {
        if (mCollectedOn != null) {
            String date;
            try {
                date = dateToStringFormatNoYear.format(mFromJsonToString.parse(mCollectedOn.split("\\.")[0]));
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback is the raw yyyy-MM-dd part before the T, in UTC and with the year,
                // unlike the normal dd.MM output.
                date = mCollectedOn.split("T")[0];
            }

            return date;
        }

        return null;
    }

    public String getStartOn() {
        String str = mStartOn;
        try {
            if (mStartOn != null) {
                // The fraction is not stripped here, since DateFormat.parse(String) stops after
                // the seconds and ignores trailing text; on a ParseException the raw string is
                // returned.
                str = fullDateLocalTime.format(mFromJsonToString.parse(mStartOn).getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public String getStartOnWithoutSecond() {
        String str = mStartOn;
        try {
            if (mStartOn != null) {
                // Same conversion as getStartOn, but to minute precision.
                str = dateLocalTime.format(mFromJsonToString.parse(mStartOn).getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void setStartOn(String mStartOn) {
        this.mStartOn = mStartOn;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getCollectedOn() {
        String str = mCollectedOn;
        try {
            if (mCollectedOn != null) {
                // Returns local time, while setCollectedOn stores the raw UTC form, so passing
                // this result back to the setter would shift the time by the local offset.
                str = fullDateLocalTime.format(mFromJsonToString.parse(mCollectedOn).getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void setCollectedOn(String mCollectedOn) {
        this.mCollectedOn = mCollectedOn;
    }

    public String getCalculatedOn() {
        String str = mCalculatedOn;
        try {
            if (mCalculatedOn != null) {
                str = fullDateLocalTime.format(mFromJsonToString.parse(mCalculatedOn).getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void setCalculatedOn(String mCalculatedOn) {
        this.mCalculatedOn = mCalculatedOn;
    }

    public String getError() {
        return mError;
    }

    public void setError(String mError) {
        this.mError = mError;
    }

    public double getResult() {
        return mResult;
    }

    public void setResult(double mResult) {
        this.mResult = mResult;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public String getPatientId() {
        return mPatientId;
    }

    public void setPatientId(String mPatientId) {
        this.mPatientId = mPatientId;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String mCreatedBy) {
        this.mCreatedBy = mCreatedBy;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public String getBeltID() {
        return mBeltID;
    }

    public int getBpm() {
        return mBpm;
    }

    public OpenCase getOpenCase() {
        return mOpenCase;
    }

    public void setOpenCase(OpenCase mOpenCase) {
        this.mOpenCase = mOpenCase;
    }

}
