/*
 * Stand-in for a sound card's SourceDataLine (see SilentMixerProvider): its
 * buffer empties at the real byte rate while the line runs, so write blocks
 * as long as real playback would. Nothing is played.
 */
package silentaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

class SilentSourceDataLine extends SilentLine implements SourceDataLine {

    private int bufferSize;
    /** Frames written since the line opened. */
    private long written;

    SilentSourceDataLine(SilentMixer mixer, DataLine.Info info) {
        super(mixer, info);
    }

    public void open() {
        open(new AudioFormat(44100f, 16, 2, true, false));
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    /** A buffer size not given is half a second. */
    public void open(AudioFormat format, int bufferSize) {
        int frameSize = format.getFrameSize();
        synchronized (this) {
            if (bufferSize <= 0) {
                bufferSize = (int) (format.getFrameRate() / 2) * frameSize;
            }
            this.bufferSize = bufferSize - bufferSize % frameSize;
            written = 0;
        }
        opened(format);
    }

    /** Frames waiting in the buffer. */
    private double queued() {
        tick();
        return written - position;
    }

    protected void tick() {
        super.tick();
        position = Math.min(position, written);
    }

    public int write(byte[] b, int off, int len) {
        int frameSize = format.getFrameSize();
        int frames = len / frameSize;
        int done = 0;
        synchronized (this) {
            while (done < frames && open) {
                int free = (int) (bufferSize / frameSize - Math.ceil(queued()));
                if (free > 0) {
                    int n = Math.min(free, frames - done);
                    written += n;
                    done += n;
                    continue;
                }
                try {
                    if (running) {
                        wait(millis(Math.min(frames - done, bufferSize / frameSize)));
                    } else {
                        wait();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return done * frameSize;
    }

    public void drain() {
        synchronized (this) {
            while (open && running && queued() > 0) {
                try {
                    wait(millis(queued()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public synchronized void flush() {
        tick();
        written = (long) position;
        position = written;
        notifyAll();
    }

    public synchronized boolean isActive() {
        return running && queued() > 0;
    }

    public synchronized int available() {
        return format == null ? 0 : (int) (bufferSize - Math.ceil(queued()) * format.getFrameSize());
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /** Wakes a write waiting for the line to start. */
    protected void started() {
        notifyAll();
    }
}
