/*
 * Holds one recorded session decoded from little-endian bytes: a start time in seconds, a
 * duration, an average bpm, an activity type, and copies of the flag and motion-count bytes.
 * setHeartbeatSession links a HeartbeatSession only when its start time equals this timestamp, and
 * the default name is the start time as a Date string.
 */
package telnenix.tal.levhm.utils;

import java.util.Date;

public class SessionEntity {

    private long mTimestamp;
    private byte[] mTimestampByteArray;
    private int mDuration;
    private byte[] mDurationByteArray;

    private byte[] mSessionFlags = new byte[2];

    private byte mWahooMotionAnalysisActivityType;

    private int mAvgBpm;

    private byte[] mMotionCount = new byte[3];

    private HeartbeatSession mHeartbeatSession;

    private String mName;

    /**
     * ts needs at least 4 bytes and dur at least 3, or an ArrayIndexOutOfBoundsException is
     * thrown. Each byte is masked after shifting because it is sign-extended to int; ts = {0x10,
     * 0x0E, 0, 0} gives 0x0E10 = 3600 seconds.
     */
    public SessionEntity(byte[] ts, byte[] dur, byte[] flags, int avgBpm, byte activityType, byte[] motionCount) {

        // little-endian timestamp in seconds
        mTimestamp = ((int) (ts[3] << 24) & 0xff000000) |
                ((int) (ts[2] << 16) & 0x00ff0000) |
                ((int) (ts[1] << 8) & 0x0000ff00) |
                ((int) (ts[0] << 0) & 0x000000ff);

        // Cloned so callers can reuse their buffers for the next session, as SessionListEntity
        // does.
        mTimestampByteArray = ts.clone();

        // Three bytes, low first: dur = {0x2C, 0x01, 0x00} gives 300.
        mDuration = ((int) (dur[2] << 16) & 0x00ff0000) |
                ((int) (dur[1] << 8) & 0x0000ff00) |
                ((int) (dur[0] << 0) & 0x000000ff);


        mDurationByteArray = dur.clone();
        mSessionFlags = flags.clone();

        mAvgBpm = avgBpm;

        mWahooMotionAnalysisActivityType = activityType;

        mMotionCount = motionCount.clone();

        // Multiplied by 1000 because Date takes milliseconds.
        mName = (new Date(mTimestamp * 1000L)).toString();
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getSessionFlags() {
        return mSessionFlags;
    }

    public byte getWahooMotionAnalysisActivityType() {
        return mWahooMotionAnalysisActivityType;
    }

    public int getAvgBpm() {
        return mAvgBpm;
    }

    public byte[] getMotionCount() {
        return mMotionCount;
    }

    public byte[] getTimeStampByteArray() {
        return mTimestampByteArray;
    }

    public byte[] getDurationByteArray() {
        return mDurationByteArray;
    }

    public HeartbeatSession getHeartbeatSession() {
        return mHeartbeatSession;
    }


    /**
     * Stores the session and returns true only when it is non-null, this timestamp is nonzero and
     * both start times match exactly; otherwise nothing changes.
     */
    public boolean setHeartbeatSession(HeartbeatSession hSession) {


        if (hSession == null || mTimestamp == 0)
            return false;

        if (mTimestamp != hSession.getStartTime()) {
            return false;
        }


        mHeartbeatSession = hSession;
        return true;
    }

    @Override
    public String toString() {
        return "time=> " + new Date(mTimestamp * 1000L) + " duration=> " + mDuration + " bpm=> " + mAvgBpm;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
