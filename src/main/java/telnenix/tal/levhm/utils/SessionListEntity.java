/*
 * Decodes a session list received as byte rows into SessionEntity objects. The first constructor
 * also reads a header row for a format byte and a 16-bit session count, while the second leaves
 * both at -1. parseSessionList runs a byte-level state machine whose state carries across rows, so
 * one session may be split over two rows.
 */
package telnenix.tal.levhm.utils;

import java.util.ArrayList;

public class SessionListEntity {

    /**
     * Format byte of the session list header.
     */
    private int format = -1;
    private int sessionCount = -1;

    private ArrayList<SessionEntity> sessionEntities = new ArrayList<>();

    // firstRow holds the format at index 3 and the session count (low byte at index 4, high byte at index 5)
    public SessionListEntity(byte[] firstRow, byte[][] sessionDataRows) {

        // Kept as a signed byte value, so a header byte above 0x7F becomes negative.
        format = firstRow[3];

        int maxBits = 0xFF00;

        int firstPart = (firstRow[5] << 8) & maxBits,
                secondPart = firstRow[4] & 0x00FF;

        // Example: firstRow[4] = 0x10 and firstRow[5] = 0x01 give 0x0110 = 272.
        sessionCount = firstPart | secondPart;
        sessionEntities = parseSessionList(sessionDataRows);
    }

    public SessionListEntity(byte[][] sessionDataRows) {

        sessionEntities = parseSessionList(sessionDataRows);
    }

    // Each session is read as: timestamp (4 bytes), duration (3), flags (2), activity type (1),
    // average bpm (1), motion count (3). The first three bytes of every row are skipped.
    private ArrayList<SessionEntity> parseSessionList(byte[][] sessionDataRows) {

        ArrayList<SessionEntity> retSessionEntities = new ArrayList<>();

        boolean isTimestampSeq, isDurationSeq, isSessionFlagsSeq, isAvgBpmSeq, isActivitySeq, isMotionCountSeq;
        isTimestampSeq = true;
        isAvgBpmSeq = isActivitySeq = isMotionCountSeq = isSessionFlagsSeq = isDurationSeq = false;
        int fieldIndex = 0, motionIndex = 0;

        // These buffers are reused for every session; SessionEntity clones them, so earlier
        // entries are not overwritten.
        byte[] ts = new byte[4], dur = new byte[3], flags = new byte[2], motionCount = new byte[3];
        int avgBpm = 0;
        byte activityType = 0;

        // Parsing stops at the first null row or a row of three bytes or fewer, and a session
        // still incomplete at that point is dropped.
        for (byte[] row : sessionDataRows) {
            if (row == null || row.length <= 3)
                break;
            for (int i = 0; i < row.length; i++) {
                if (i < 3)
                    continue;
                if (isTimestampSeq && fieldIndex < 4) {
                    ts[fieldIndex++] = row[i];
                } else if (isTimestampSeq && fieldIndex == 4) {
                    isTimestampSeq = false;
                    isDurationSeq = true;
                    fieldIndex = 0;
                }

                if ((!isTimestampSeq) && isDurationSeq && fieldIndex < 3) {
                    dur[fieldIndex++] = row[i];
                } else if (isDurationSeq && fieldIndex == 3) {
                    isSessionFlagsSeq = true;
                    fieldIndex = 0;
                    isDurationSeq = false;
                }
                if (isSessionFlagsSeq && fieldIndex < 2) {
                    flags[fieldIndex++] = row[i];
                } else if (isSessionFlagsSeq && fieldIndex == 2) {
                    isActivitySeq = true;
                    fieldIndex = 0;
                    isSessionFlagsSeq = false;
                }

                // Activity comes before bpm in the data; the else-if chain lets only one of these
                // three states take each byte.
                if (isAvgBpmSeq) {
                    // Unsigned byte: 0xB4 is 180.
                    avgBpm = row[i] & 0xFF;
                    isAvgBpmSeq = false;
                    isMotionCountSeq = true;
                } else if (isActivitySeq) {
                    activityType = row[i];
                    isAvgBpmSeq = true;
                    isActivitySeq = false;
                } else if (isMotionCountSeq) {
                    // motionIndex counts motion bytes on its own, while fieldIndex is shared by the
                    // other multi-byte fields.
                    motionCount[motionIndex] = row[i];
                    if (motionIndex == 2) {
                        // The third motion byte completes a session, and the state returns to
                        // timestamp.
                        retSessionEntities.add(new SessionEntity(ts, dur, flags, avgBpm, activityType, motionCount));
                        isMotionCountSeq = false;
                        isTimestampSeq = true;
                        motionIndex = 0;
                    } else {
                        motionIndex++;
                    }
                }
            }
        }

        return retSessionEntities;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public int getFormat() {
        return format;
    }

    public ArrayList<SessionEntity> getSessionEntities() {
        return sessionEntities;
    }
}
