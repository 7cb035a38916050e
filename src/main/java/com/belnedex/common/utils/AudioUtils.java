/*
 * Singleton that owns one AudioRecord and one AudioTrack, both 16-bit PCM; the init methods must
 * run before the start, play and release methods use them. Recording and playback each run on
 * their own thread, guided by a volatile flag: a start first stops the previous run, and a stop
 * clears the flag, joins the thread and then stops the device. The worker threads store the peak
 * of each buffer, and the stop methods reset it to 0.
 */
package com.belnedex.common.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the microphone as 16-bit PCM to a file and plays such a file back, on both channels
 * or one; the energy is the peak level 0..32767 of the last buffer.
 */
public class AudioUtils {
    private static AudioUtils s_instance;
    private AudioRecord m_record;
    private AudioTrack m_track;
    /**
     * Minimum buffer sizes the platform reports for the chosen rate and channels; the worker
     * threads read and write in chunks of this size.
     */
    private int m_recBufSize;
    private int m_playBufSize;
    /**
     * With 2 channels, the mono bytes read from a file are spread to stereo before they are
     * written to the track.
     */
    private int m_trackChannels;
    private volatile boolean m_recording;
    private volatile boolean m_playing;
    private Thread m_recThread;
    private Thread m_playThread;
    private volatile int m_recEnergy;
    private volatile int m_playEnergy;

    public static synchronized AudioUtils getInstance() {
        if (s_instance == null) {
            s_instance = new AudioUtils();
        }
        return s_instance;
    }

    public synchronized void initAudioRecord(int channels, int rate) {
        int config = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        m_recBufSize = AudioRecord.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT);
        m_record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, config,
                AudioFormat.ENCODING_PCM_16BIT, m_recBufSize);
    }

    public synchronized void initAudioTrack(int channels, int rate) {
        int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        m_trackChannels = channels;
        m_playBufSize = AudioTrack.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT);
        m_track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, config,
                AudioFormat.ENCODING_PCM_16BIT, m_playBufSize, AudioTrack.MODE_STREAM);
    }

    public synchronized void AudioRecordStart(final String path) {
        // Stopping first ends any earlier recording thread, so only one thread reads from the
        // device.
        AudioRecordStop();
        m_recording = true;
        // The device starts recording before the thread starts, so the first read finds it
        // running.
        m_record.startRecording();
        m_recThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[m_recBufSize];
                try {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
                    while (m_recording) {
                        int n = m_record.read(buf, 0, buf.length);
                        if (n > 0) {
                            out.write(buf, 0, n);
                            // Keeps only the latest buffer's peak: a buffer whose loudest sample
                            // is -16384 gives 16384.
                            m_recEnergy = peak(buf, n);
                        }
                    }
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "AudioRecord");
        m_recThread.start();
    }

    public synchronized void AudioRecordStop() {
        if (m_recThread != null) {
            // Clearing the flag ends the loop after its current read, and the join waits for the
            // file to close before the device is stopped.
            m_recording = false;
            join(m_recThread);
            m_recThread = null;
            m_record.stop();
        }
        // Reset even when nothing was recording, so a reader of the energy sees 0.
        m_recEnergy = 0;
    }

    /**
     * Plays a mono PCM file: channel 0 left, 1 right, 2 both. onDone runs when the file ends.
     */
    public synchronized void AudioTrackPlay(final String path, final int channel, final Runnable onDone) {
        AudioTrackStop();
        m_playing = true;
        m_track.play();
        m_playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[m_playBufSize];
                try {
                    InputStream in = new FileInputStream(path);
                    int n;
                    // The loop ends at the end of the file, where read returns -1, or when
                    // AudioTrackStop clears the flag.
                    while (m_playing && (n = in.read(buf)) > 0) {
                        m_playEnergy = peak(buf, n);
                        // Stereo doubles the length: n mono bytes become n * 2 output bytes, which
                        // is the length written next.
                        byte[] out = m_trackChannels == 2 ? toStereo(buf, n, channel) : buf;
                        m_track.write(out, 0, m_trackChannels == 2 ? n * 2 : n);
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This runs whenever the loop ends, including after AudioTrackStop. That method
                // holds this object's lock while it waits in join, so onDone must not call a
                // synchronized method of this class.
                m_playEnergy = 0;
                if (onDone != null) {
                    onDone.run();
                }
            }
        }, "AudioTrack");
        m_playThread.start();
    }

    public synchronized void AudioTrackStop() {
        if (m_playThread != null) {
            m_playing = false;
            join(m_playThread);
            m_playThread = null;
            m_track.stop();
        }
        m_playEnergy = 0;
    }

    public int getRecEnergy() {
        return m_recEnergy;
    }

    public int getPlayEnergy() {
        return m_playEnergy;
    }

    public synchronized void release() {
        AudioRecordStop();
        AudioTrackStop();
        // Both init methods must have run first, because both devices are released here without a
        // null check.
        m_record.release();
        m_track.release();
    }

    /** Each 16-bit little-endian sample of buf goes to the left, right or both channels. */
    static byte[] toStereo(byte[] buf, int n, int channel) {
        // Each 2-byte sample takes 4 output bytes. For bytes b0 b1 b2 b3, channel 2 gives b0 b1 b0
        // b1 b2 b3 b2 b3 and channel 0 gives b0 b1 0 0 b2 b3 0 0; the side left out stays 0 from
        // array creation.
        byte[] out = new byte[n * 2];
        // The test i + 1 < n drops a trailing odd byte.
        for (int i = 0; i + 1 < n; i += 2) {
            if (channel != 1) {
                out[2 * i] = buf[i];
                out[2 * i + 1] = buf[i + 1];
            }
            if (channel != 0) {
                out[2 * i + 2] = buf[i];
                out[2 * i + 3] = buf[i + 1];
            }
        }
        return out;
    }

    static int peak(byte[] buf, int n) {
        int max = 0;
        for (int i = 0; i + 1 < n; i += 2) {
            // The low byte is masked, the high byte shifted, and the cast to short restores the
            // sign: bytes 0x00 then 0x80 give -32768.
            int sample = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
            // abs(-32768) is 32768 as an int, so the min caps it at 32767.
            max = Math.max(max, Math.min(32767, Math.abs(sample)));
        }
        return max;
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it; the caller then goes on without
            // waiting for the thread.
            Thread.currentThread().interrupt();
        }
    }
}
