/*
 * Holds one heartbeat sample, with a time in seconds, a session number and a beats-per-minute
 * value, and turns it into the entities package's heartbeat type.
 */
package telnenix.tal.levhm.utils;

import telnenix.tal.levhm.entities.HeartBeatEntity;

public class HeartbeatEntity {

    private long timeStamp; // in seconds
    private String sessionNumber;
    private int bpm;

    /**
     * The boxed bpm is unboxed into the int field, so passing null throws a NullPointerException.
     */
    public HeartbeatEntity(long timeStamp, String sessionNumber, Integer bpm) {
        this.timeStamp = timeStamp;
        this.sessionNumber = sessionNumber;
        this.bpm = bpm;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(String sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    @Override
    public String toString() {
        return "timestamp => " + getTimeStamp() + " session => " + getSessionNumber() + " bpm => " + getBpm();
    }

    /**
     * Converts the stored seconds to milliseconds, e.g. 5 becomes 5000, and drops the session
     * number.
     */
    public HeartBeatEntity toHeartBeatEntity() {
        return new HeartBeatEntity(timeStamp * 1000, bpm);
    }
}
