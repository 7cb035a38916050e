package com.belnedex.common.serials;

import com.belnedex.common.entities.UMDB;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A main board's serial protocol: the pad writes a frame and the board answers with one of
 * getAnswerSize() bytes. When the serial device can't be opened, a simulated board answers.
 */
public abstract class SerialProtocol {
    private static final int READ_TRIES = 60;
    private FileInputStream m_in;
    private FileOutputStream m_out;
    private boolean m_simulate = true;

    protected abstract String getDevicePath();

    protected abstract int getAnswerSize();

    /** The settings frame for this status. */
    public abstract byte[] pack(UMDB status);

    /** The board's state from an answer frame, or null if it is not one. */
    public abstract UMDB unpack(byte[] frame);

    /** The simulated board's answer to a frame. */
    protected abstract byte[] simulate(byte[] frame);

    public boolean isSimulate() {
        return m_simulate;
    }

    public void open() {
        close();
        try {
            m_in = new FileInputStream(getDevicePath());
            m_out = new FileOutputStream(getDevicePath());
            m_simulate = false;
        } catch (IOException e) {
            close();
            m_simulate = true;
        }
    }

    public void close() {
        try {
            if (m_in != null) {
                m_in.close();
            }
            if (m_out != null) {
                m_out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_in = null;
        m_out = null;
    }

    /** Writes the frame and returns the answer, or null when none comes in time. */
    public byte[] transfer(byte[] frame) {
        if (m_simulate) {
            return simulate(frame);
        }
        try {
            byte[] answer = new byte[getAnswerSize()];
            while (m_in.available() > 0) {
                m_in.read(answer);
            }
            m_out.write(frame);
            m_out.flush();
            int n = 0;
            for (int i = 0; i < READ_TRIES && n < answer.length; i++) {
                if (m_in.available() > 0) {
                    n += m_in.read(answer, n, answer.length - n);
                } else {
                    Thread.sleep(5);
                }
            }
            return n == answer.length ? answer : null;
        } catch (Exception e) {
            return null;
        }
    }
}
