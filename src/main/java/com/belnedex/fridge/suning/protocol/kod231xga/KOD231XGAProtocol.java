/*
 * Encodes settings from a UMDB into the board's fixed settings frame, and decodes its fixed state
 * frame back into a UMDB. Both frames are built by the shared frame and checksum helpers. The
 * order of WRITE_KEYS and READ_KEYS is the wire layout, so inserting or reordering a key moves
 * every later byte. simulate stands in for the board by answering a settings frame with a state
 * frame derived from it.
 */
package com.belnedex.fridge.suning.protocol.kod231xga;

import com.belnedex.common.entities.UMDB;
import com.belnedex.common.serials.SerialProtocol;

/**
 * The KOD231XGA main board's frames:
 * <pre>
 * pad -> board, settings: A5 01 17 d0..d22 cs   d = WRITE_KEYS in order, one signed byte each
 * board -> pad, state:    A5 81 18 d0..d23 cs   d = READ_KEYS in order, one signed byte each;
 *                                               MainSoftVersion 0x12 reads "1.2"
 * cs = low byte of the sum of every byte before it.
 * </pre>
 * The serial device is the system property kod231xga.serial (default /dev/ttyMT1).
 */
public class KOD231XGAProtocol extends SerialProtocol {
    static final int HEAD = 0xA5;
    static final int CMD_SET = 0x01;
    static final int CMD_STATE = 0x81;
    static final int SIM_VERSION = 0x10;
    static final String[] WRITE_KEYS = {"ChillTemp", "VarTemp", "FreezeTemp", "ChillRoomClose",
            "VarRoomClose", "FastFreeze", "Fresh", "Holiday", "ChildLock", "ShortTime", "Show",
            "TestMode", "ForceF", "ForceRF", "ForceVF", "ForceRVF", "TestCompressor", "TestFan",
            "TestHeater", "TestChillLight", "TestFreshLight", "TestV1", "TestV2"};
    static final String[] READ_KEYS = {"ChillSensorTemp", "ChillEvaTemp", "VarSensorTemp",
            "VarEvaTemp", "FreezeSensorTemp", "EnvSensorTemp", "ChillRoomDoorOpen",
            "CompressorStatus", "Valve1Status", "Valve2Status", "HeaterStatus", "FanStatus",
            "FreshLightStatus", "ChillLightStatus", "FastFreeze", "FastChill", "FastFreezeCmplt",
            "ForceFCmplt", "ForceRFCmplt", "ForceVFCmplt", "ForceRVFCmplt",
            "ChillDoorOpen2MAlarm", "ChillDoorOpen5MAlarm", "MainSoftVersion"};

    @Override
    protected String getDevicePath() {
        return System.getProperty("kod231xga.serial", "/dev/ttyMT1");
    }

    @Override
    protected int getAnswerSize() {
        // Head, command, length and checksum add four bytes: 24 + 4 = 28.
        return READ_KEYS.length + 4;
    }

    @Override
    public byte[] pack(UMDB status) {
        byte[] data = new byte[WRITE_KEYS.length];
        for (int i = 0; i < data.length; i++) {
            // Each value is cast to one byte, so -18 goes out as 0xEE, and values outside
            // -128..127 wrap, e.g. 200 becomes -56.
            data[i] = (byte) toInt(status.getValue(WRITE_KEYS[i]));
        }
        return frame(CMD_SET, data);
    }

    @Override
    public UMDB unpack(byte[] frame) {
        int n = READ_KEYS.length;
        // Head and command are masked because 0xA5 and 0x81 are negative as signed bytes. The 24
        // data bytes span indexes 3..26, and the checksum sits at 27.
        if (frame.length != n + 4 || (frame[0] & 0xff) != HEAD || (frame[1] & 0xff) != CMD_STATE
                || frame[2] != n || frame[n + 3] != checksum(frame, n + 3)) {
            return null;
        }
        UMDB db = new UMDB();
        // Stops one short so MainSoftVersion is decoded from its nibbles below. Other bytes stay
        // signed, so a sensor byte 0xEE reads -18.
        for (int i = 0; i < n - 1; i++) {
            db.setValue(READ_KEYS[i], frame[i + 3]);
        }
        int version = frame[n + 2] & 0xff;
        // High nibble before the dot, low nibble after: 0x2B reads "2.11".
        db.setValue("MainSoftVersion", (version >> 4) + "." + (version & 0xf));
        return db;
    }

    /** A board at rest: sensors at the setpoints written to it, FastFreeze as written. */
    @Override
    protected byte[] simulate(byte[] frame) {
        // Anything but a 27-byte settings frame gets no answer.
        if (frame.length != WRITE_KEYS.length + 4 || frame[1] != CMD_SET) {
            return null;
        }
        // Data follows the 3-byte header, so frame[3..5] hold ChillTemp, VarTemp and FreezeTemp in
        // WRITE_KEYS order.
        byte chill = frame[3], var = frame[4], freeze = frame[5];
        byte[] data = new byte[READ_KEYS.length];
        data[0] = chill;
        data[1] = chill;
        data[2] = var;
        data[3] = var;
        data[4] = freeze;
        data[5] = 22;
        // frame[8] is WRITE_KEYS[5], FastFreeze, echoed into READ_KEYS[14]; status bytes not set
        // here stay 0.
        data[14] = frame[8];
        data[READ_KEYS.length - 1] = SIM_VERSION;
        return frame(CMD_STATE, data);
    }

    private static byte[] frame(int cmd, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) HEAD;
        frame[1] = (byte) cmd;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[data.length + 3] = checksum(frame, data.length + 3);
        return frame;
    }

    private static byte checksum(byte[] frame, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            // Summing signed bytes gives the same low byte as summing unsigned ones: -91 + 1 + 1 +
            // 5 = -84, which casts to 0xAC, the same as 0xA5 + 1 + 1 + 5.
            sum += frame[i];
        }
        return (byte) sum;
    }

    private static int toInt(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            // A null or non-numeric value is sent as 0.
            return 0;
        }
    }
}
