/*
 * Stand-in for a sound card's Clip (see SilentMixerProvider): knows the
 * length of its sound, moves its position in real time while running, loops
 * as asked, and stops (sending STOP) at the end. Nothing is played.
 */
package silentaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;

class SilentClip extends SilentLine implements Clip {

    private int frameLength;
    private int loopStart;
    /** The last frame of the loop. */
    private int loopEnd;
    /** Loops still to play; LOOP_CONTINUOUSLY for ever. */
    private int loopsLeft;
    /** The thread that stops the clip at its end. */
    private Thread timer;

    SilentClip(SilentMixer mixer, DataLine.Info info) {
        super(mixer, info);
    }

    public void open() {
        throw new IllegalArgumentException("A clip opens with its data");
    }

    /**
     * Only the frame count is kept; data and offset are ignored. The Java Sound Clip copies the
     * audio and throws IllegalArgumentException when bufferSize is not a whole number of frames;
     * this stub rounds it down.
     */
    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
        synchronized (this) {
            frameLength = bufferSize / format.getFrameSize();
            loopStart = 0;
            loopEnd = frameLength - 1;
            loopsLeft = 0;
        }
        opened(format);
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        open(stream.getFormat(), data.toByteArray(), 0, data.size());
    }

    protected void tick() {
        super.tick();
        while (loopsLeft != 0 && position >= loopEnd + 1) {
            position -= loopEnd + 1 - loopStart;
            if (loopsLeft > 0) {
                loopsLeft--;
            }
        }
        position = Math.min(position, frameLength);
    }

    protected void started() {
        final Thread thread = new Thread("silent clip") {
            public void run() {
                awaitEnd(this);
            }
        };
        timer = thread;
        thread.setDaemon(true);
        thread.start();
    }

    /** Sleeps until the clip has played to its end, then stops it. */
    private void awaitEnd(Thread thread) {
        synchronized (this) {
            while (true) {
                tick();
                if (!running || timer != thread) {
                    return;
                }
                if (position >= frameLength) {
                    break;
                }
                int next = loopsLeft != 0 ? loopEnd + 1 : frameLength;
                try {
                    wait(millis(next - position));
                } catch (InterruptedException e) {
                    return;
                }
            }
            running = false;
            notifyAll();
        }
        send(LineEvent.Type.STOP);
    }

    public void drain() {
        synchronized (this) {
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void flush() {
        // A clip holds no queued data.
    }

    public int available() {
        return 0;
    }

    public int getBufferSize() {
        return format == null ? 0 : frameLength * format.getFrameSize();
    }

    public int getFrameLength() {
        return frameLength;
    }

    public long getMicrosecondLength() {
        return format == null ? 0 : (long) (frameLength * 1e6 / format.getFrameRate());
    }

    public synchronized void setFramePosition(int frames) {
        tick();
        position = frames;
        notifyAll();
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
    }

    /**
     * Neither bound is checked here. A Java Sound Clip throws IllegalArgumentException when a loop
     * point lies outside the clip or start is after end.
     */
    public synchronized void setLoopPoints(int start, int end) {
        loopStart = start;
        loopEnd = end == -1 ? frameLength - 1 : end;
    }

    public void loop(int count) {
        synchronized (this) {
            tick();
            loopsLeft = position <= loopEnd ? count : 0;
            notifyAll();
        }
        start();
    }
}
