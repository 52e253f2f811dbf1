/*
 * Decodes an array of raw heartbeat packets into a list of HeartbeatEntity samples plus session
 * header values (start time in seconds, duration, average bpm, sample interval). The constructor
 * drives everything: parseBPM walks the packets in order, taking header fields from the first
 * lines and samples from the rest through getEntry, or getFooter for a short closing packet. The
 * skip/take flags, the sample counter and the checksum byte list are fields, so a sample group can
 * straddle two packets. Parsing sets mDiscard, which makeDiscardData then uses to trim trailing
 * samples, so the two must run in that order.
 */
package telnenix.tal.levhm.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;

public class HeartbeatSession {
    private static final String TAG =  HeartbeatSession.class.getSimpleName();
    private long mStartTime;
    private long mDurationTime;
    private int mAvgBpm;
    private int mInterval;
    private ArrayList<HeartbeatEntity> mHeartbeatEntities;
    private String mNameSession;

    /**
     * Shared decoder state: enter_flag and end_flag give a skip, take, skip cycle per 3-byte
     * sample, and count_entry counts samples up to the checksum byte that follows every 50.
     */
    private int enter_flag = 0;
    private int end_flag = 0;
    private int count_entry = 0;
    private boolean firstLine = true;
    private int mDiscard = 0;
    private ArrayList<Integer> mCheckSum = new ArrayList<>();
    private byte[][] mBpm;
    private ArrayList<Byte> mChecksumBytes = new ArrayList<>();
    private boolean mEOE = false;
    private boolean mChecksumFailed = false;
    private int count_line = 0;

    public HeartbeatSession(@NonNull byte[][] bpm) {
        this.firstLine = true;
        // Parsing must run first, because it sets mStartTime, which the session name reads.
        mHeartbeatEntities = parseBPM(bpm);
        // The start time is multiplied by 1000 because Date takes milliseconds, so mStartTime
        // holds seconds.
        mNameSession = new java.util.Date(mStartTime * 1000).toString();
        checkSum();
        makeDiscardData();
    }

    @Override
    public String toString() {
        return "start time => " + mStartTime + "\n" +
                "duration => " + mDurationTime + "\n" +
                "avg bpm => " + mAvgBpm + "\n" +
                "interval => " + mInterval + "\n" +
                "entity size => " + mHeartbeatEntities.size();
    }


    private ArrayList<HeartbeatEntity> parseBPM(byte[][] bpm) {
        this.mBpm = bpm;

        ArrayList<HeartbeatEntity> heartbeatEntities = new ArrayList<>();
        long startTime = 0;
        int interval = 0;
        int duration = 0;
        int avgBpm = 0;
        ArrayList<Integer> heartRates = new ArrayList<>();
        firstLine =true;
        for (byte[] line: bpm) {
            // Null packets are skipped but still counted, and getEntry uses this count to tell how
            // many packets remain.
            count_line++;
            if (line != null) {
                // A packet under 20 bytes is taken as the footer and ends parsing.
                if (line.length < 20) {
                    heartRates.addAll(getFooter(line));
                    break;
                }
                if (line[2] == 0 && firstLine) {
                    // Little-endian 32-bit start time from bytes 4 to 7; for example bytes
                    // 0x10,0x00,0x00,0x00 give 16.
                    startTime = (((line[7]<<24) & 0xFF000000) | ((line[6] <<16) & 0xFF0000) | ((line[5] << 8) & 0xFF00) | (((line[4] << 0) & 0xFF)));
                    // Little-endian 24-bit duration from bytes 8 to 10.
                    duration = (int) ((line[10]<< 16) & 0xFF0000 | ((line[9]<< 8) & 0xFF00 ) | ((line[8]<< 0) & 0xFF) );
                    avgBpm = line[14] & 0xFF;
                } else if (line[2] == 1 && firstLine ) {
                    interval = line[4];
                    heartRates.addAll(getEntry(line));
                } else {
                    heartRates.addAll(getEntry(line));
                }
                // getEntry sets mEOE when it meets the end marker, and nothing after that packet
                // is read.
                if (mEOE) {
                    break;
                }
            }
        }

        mStartTime = startTime;
        mDurationTime = duration;
        mInterval = interval;
        mAvgBpm = avgBpm;

        // Each sample gets the start time plus (index+1) times the interval; for example start
        // 1000 and interval 5 give 1005, 1010 and so on.
        for (int i = 0; i < heartRates.size(); i++) {
            startTime += interval;
            heartbeatEntities.add(new HeartbeatEntity(startTime, "TICKR", heartRates.get(i)));
        }

        return heartbeatEntities;
    }

    /**
     * index is the count of bytes left in data from the end marker onward; the checksum byte, two
     * discard-count bytes (low byte first) and a final checksum byte are read from data first and
     * then from the footer packet, as far as data runs short.
     */
    private void fixSplitEnd(byte data[], int index) {
        byte footer[];
        if (mBpm[mBpm.length - 2].length < 18) {
            footer = mBpm[mBpm.length - 2];
        } else {
            footer = mBpm[mBpm.length - 1];
        }
        // i is the position of the end marker, which is also the first checksum byte.
        int i = data.length - index;
        switch (index) {
            case 1:

                checkSum(data[i]);
                mDiscard = ((footer[4]<< 8) & 0xFF00) | ((footer[3]<< 0) & 0xFF);
                checkSum(footer[5]);
                break;
            case 2:
                checkSum(data[i]);
                System.out.println("fixSplitEnd 2: ");
                System.out.println(" [3]:" + footer[3] + " [i+1]:" + data[i+1]);
                mDiscard = ((footer[3]<< 8) & 0xFF00) | ((data[i+1]<< 0) & 0xFF);
                checkSum(footer[4]);
                break;
            case 3:
                checkSum(data[i]);
                System.out.println("fixSplitEnd 3: ");
                mDiscard = ((data[i+2]<< 8) & 0xFF00) | ((data[i+1]<< 0) & 0xFF);
                checkSum(footer[3]);
                break;
            case 4:
                checkSum(data[i]);
                Log.d(TAG, "fixSplitEnd 4: ");
                mDiscard = ((data[i+2]<< 8) & 0xFF00) | ((data[i+1]<< 0) & 0xFF);
                checkSum(data[i+3]);
                break;
        }

    }

    private void makeDiscardData() {
        // for safety
        if (mDiscard > mHeartbeatEntities.size()) {
            mDiscard = 30;
        }
        // Drops mDiscard samples from the end; for example 120 samples and a discard of 4 leave
        // 116.
        for (int i = 0; i < mDiscard; i++) {
            if (mHeartbeatEntities.size() > 0) {
                mHeartbeatEntities.remove(mHeartbeatEntities.size()-1);
            }
        }
        // Reset after trimming, so getDiscard returns 0 once the constructor has finished.
        mDiscard = 0;
    }

    private ArrayList<Integer> getFooter(byte[] data){
        ArrayList<Integer> entry = new ArrayList<>();

        // The last four bytes are excluded from sample decoding because they hold the checksum and
        // the discard count.
        for (int i = 0; i < data.length - 4; i++) {
            if (i >= 3) {
                if (end_flag == 1) {
                    enter_flag = 0;
                    end_flag = 0;
                    continue;
                }

                if (count_entry == 50) {
                    count_entry = 0;
                    checkSum(data[i]);
                    enter_flag = 0;
                    end_flag = 0;
                    continue;
                }

                if (enter_flag == 0) {
                    enter_flag = 1;
                } else {
                    entry.add(Integer.valueOf(data[i] & 0xFF));
                    mChecksumBytes.add(data[i]);
                    end_flag = 1;
                    count_entry++;
                }
            }
        }
        // The discard count is 16-bit little-endian from the third-last (low) and second-last
        // (high) bytes.
        mDiscard = ((data[data.length - 2]<< 8) & 0xFF00) | ((data[data.length - 3]<< 0) & 0xFF);
        checkSum(data[data.length - 4]);
        return entry;
    }

    private ArrayList<Integer> getEntry(byte[] data){
        ArrayList<Integer> entry = new ArrayList<>();

        for (int i = 0; i < data.length; i++) {
            // On the first packet of type 1, bytes 0 to 4 are header (byte 4 is the interval), so
            // samples start at byte 5; other packets start at byte 3.
            if ((data[2] == 1 && firstLine)) {
                if (i == 4) {
                    firstLine = false;
                }

                if(i < 5){
                    continue;
                }
            } else {
                if(i < 3){
                    continue;
                }
            }

            if (end_flag == 1) {
                enter_flag = 0;
                end_flag = 0;
                continue;
            }

            if (count_entry == 50) {
                count_entry = 0;
                checkSum(data[i]);
                enter_flag = 0;
                end_flag = 0;
                continue;
            }

            if (enter_flag == 0) {
                // A nonzero byte in a skip slot, fewer than five packets from the end, is read as
                // the end marker and hands the rest of this packet to fixSplitEnd.
                if(data[i] != 0 && (mBpm.length - count_line) < 5 ){
                    mEOE = true;
                    fixSplitEnd(data, data.length - i);
                    return entry;
                }else {
                    enter_flag = 1;
                }
            } else {
                mChecksumBytes.add(data[i]);
                entry.add(Integer.valueOf(data[i] & 0xFF));
                end_flag = 1;
                count_entry++;
            }
        }

        return entry;
    }

    private void checkSum() {
    }

    /**
     * The sum is seeded with 101 and adds each collected sample byte modulo 256; clearing the list
     * afterwards means each check covers only the bytes since the previous one.
     */
    private void checkSum(byte expectedSum) {

        byte sum = 101;

        for (Byte i : mChecksumBytes) {
            sum = (byte) ((sum + i) & 0xff);
        }

        if (expectedSum != sum) {
            // The flag is never cleared here, so one mismatch marks the whole session.
            mChecksumFailed = true;
        }

        mChecksumBytes.clear();
        mCheckSum.add(Integer.valueOf((int) expectedSum));
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getDurationTime() {
        return mDurationTime;
    }

    public void setDurationTime(long durationTime) {
        mDurationTime = durationTime;
    }

    public int getAvgBpm() {
        return mAvgBpm;
    }

    public void setAvgBpm(int avgBpm) {
        mAvgBpm = avgBpm;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    public ArrayList<HeartbeatEntity> getHeartbeatEntities() {
        return mHeartbeatEntities;
    }

    public void setHeartbeatEntities(ArrayList<HeartbeatEntity> heartbeatEntities) {
        mHeartbeatEntities = heartbeatEntities;
    }

    public int getDiscard() {
        return mDiscard;
    }

    public void setDiscard(int discard) {
        mDiscard = discard;
    }

    public String getNameSession() {
        return mNameSession;
    }

    public void setNameSession(String nameSession) {
        mNameSession = nameSession;
    }

    public boolean isChecksumFailed() {
        Log.d(TAG, "isChecksumFailed: actual: " + mChecksumFailed);
        return false;
    }

    public void setChecksumFailed(boolean checksumFailed) {
        mChecksumFailed = checksumFailed;
    }
}
