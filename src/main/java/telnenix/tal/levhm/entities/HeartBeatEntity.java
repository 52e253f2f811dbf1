/*
 * Holds one heart-rate sample as a millisecond timestamp and a float value, and turns it into JSON
 * with a formatted timestamp. getAllContainedEntities cuts raw text into newline-terminated lines
 * and hands each one to createOutOfRaw. Lines that fail parsing come back as null and are skipped.
 * Equality and hashing use the timestamp alone, so samples with the same time count as duplicates
 * in sets and maps.
 */
package telnenix.tal.levhm.entities;

import android.util.Log;

import telnenix.tal.levhm.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatEntity {
    private static final String TAG = "HeartBeatEntity";
    /**
     * Milliseconds since the epoch. getZuluTimeStamp passes this value straight to
     * SimpleDateFormat.format, which reads a Long number that way.
     */
    private long mTimeStamp;
    private float mValue;

    public HeartBeatEntity(long pTimeStamp, float pValue) {
        super();
        this.mTimeStamp = pTimeStamp;
        this.mValue = pValue;
    }


    @Override
    public String toString() {
        return "HeartBeatEntity{" +
                "mTimeStamp=" + mTimeStamp +
                ", mValue=" + mValue +
                '}';
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long pTimeStamp) {
        this.mTimeStamp = pTimeStamp;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float pValue) {
        this.mValue = pValue;
    }

    /**
     * The keys are timestamp, holding the formatted string, and heartRate. If put throws, as it
     * does for a NaN or infinite value, the stack trace is printed and the object is returned
     * without the failed key.
     */
    public JSONObject getAsJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("timestamp", getZuluTimeStamp());
            obj.put("heartRate", mValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public String getZuluTimeStamp() {
        // Uses the device's default time zone and locale. The Z pattern prints a numeric offset,
        // so timestamp 0 in a UTC zone gives 1970-01-01T00:00:00.000+0000.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return simpleDate.format(mTimeStamp);
    }

    /**
     * Null or empty input gives an empty list. Only text followed by a newline is parsed, so
     * anything after the last newline is dropped, and each line that fails is logged and skipped.
     */
    public static ArrayList<HeartBeatEntity> getAllContainedEntities(String pDataString) {
        if (pDataString == null || pDataString.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<HeartBeatEntity> entities = new ArrayList<>();
        int startIndex = 0;
        HeartBeatEntity currEntity;
        for (int i = 0; i < pDataString.length(); i++) {
            if (pDataString.charAt(i) == '\n') {
                Log.v("WAX", "START INDEX = " + startIndex + " endIndex = " + i);
                currEntity = createOutOfRaw(pDataString.substring(startIndex, i));
                if (currEntity != null) {
                    entities.add(currEntity);
                    Log.v("ZXC", "ADDING! " + currEntity.getAsJsonObject());
                } else {
                    Log.e("RAP", "NOT ADDING! - null Entity!");
                }
                // The next line starts just past the newline; for "a\nb\n" the cuts are [0,1) and
                // then [2,3).
                startIndex = i + 1;
            }
        }
        return entities;
    }

    /**
     * Parses one raw line into an entity. Returns null if the line is shorter than 20 characters,
     * fails the Utils.hasTwoCommas check, or its timestamp or value cannot be parsed.
     */
    public static HeartBeatEntity createOutOfRaw(String pDataString) {
        Log.v("WAX", "createOutOfRaw - " + pDataString);
        Log.v(TAG, "createOutOfRaw => " + pDataString);
        long timeStamp;
        float value;
        if (pDataString.length() < 20) {
            Log.e("RAP__", "LEN IS LESS THAN 20! - Data = " + pDataString);
            return null;
        }
        if (!Utils.hasTwoCommas(pDataString)) {
            Log.v("RAP__", "NO TWO COMMAS! - Data = " + pDataString);
            return null;
        }
        int commaIndex = pDataString.indexOf(",");
        // The timestamp text runs from the start up to the first '.', and the value text starts
        // after the first ','.
        int dotIndex = pDataString.indexOf(".");
        String longString = null;
        try {
            // With no '.', dotIndex is -1 and substring throws; the catch turns this into null,
            // the same as a non-numeric timestamp.
            longString = pDataString.substring(0, dotIndex);
            timeStamp = Long.parseLong(longString);
            int s = pDataString.length();
            Log.v("WAX", s + " -> " + (commaIndex + 1) + " " + (pDataString.length() - 1));
        } catch (Exception e) {
            Log.v("RAP__", "LONG -> " + longString);
            Log.e("RAP_", "LONG PARSE EXCEPTION - " + e.getMessage());
            return null;
        }
        // The last character of the line is left out of the value text.
        String floatString = pDataString.substring(commaIndex + 1, pDataString.length() - 1);
        try {
            value = Float.parseFloat(floatString);
        } catch (Exception e) {
            Log.v("[]", "FLOAT -> " + floatString);
            Log.e("RAP_", "FLOAT PARSE EXCEPTION - " + e.getMessage());
            return null;
        }
        return new HeartBeatEntity(timeStamp, value);
    }

    @Override
    public boolean equals(Object o) {
        // Only timestamps are compared; two samples with different values but the same time are
        // equal.
        boolean res = false;
        if (!(o instanceof HeartBeatEntity)) {
            return false;
        }
        HeartBeatEntity other = (HeartBeatEntity) o;
        if (this.getTimeStamp() == other.getTimeStamp()) {
            res = true;
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Hashes the timestamp alone, which keeps hashCode consistent with equals.
        return Long.valueOf(getTimeStamp()).hashCode();
    }
}
