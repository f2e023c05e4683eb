/*
 * Stand-in for a sound card's line (see SilentMixerProvider): what Clip and
 * SourceDataLine share. The position counts frames in real time while the
 * line runs; nothing is played.
 */
package silentaudio;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

abstract class SilentLine implements DataLine {

    private final SilentMixer mixer;
    private final DataLine.Info info;
    private final Vector listeners = new Vector();

    protected AudioFormat format;
    protected boolean open;
    protected boolean running;
    /** Frames played so far; for a clip, the position in it. */
    protected double position;
    /** The System.nanoTime() up to which position is counted. */
    private long counted;

    SilentLine(SilentMixer mixer, DataLine.Info info) {
        this.mixer = mixer;
        this.info = info;
    }

    /** Adds the frames played since the last call; subclasses keep position in bounds. */
    protected void tick() {
        long now = System.nanoTime();
        if (running) {
            position += (now - counted) * (double) format.getFrameRate() / 1e9;
        }
        counted = now;
    }

    /** Milliseconds to play the given number of frames, at least 1. */
    protected long millis(double frames) {
        return Math.max(1, (long) Math.ceil(frames * 1000 / format.getFrameRate()));
    }

    /** Marks the line open and sends OPEN. */
    protected void opened(AudioFormat format) {
        synchronized (this) {
            this.format = format;
            open = true;
            position = 0;
            counted = System.nanoTime();
        }
        mixer.opened(this);
        send(LineEvent.Type.OPEN);
    }

    public void close() {
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
            running = false;
            notifyAll();
        }
        mixer.closed(this);
        send(LineEvent.Type.CLOSE);
    }

    public void start() {
        synchronized (this) {
            if (!open || running) {
                return;
            }
            tick();
            running = true;
            started();
        }
        send(LineEvent.Type.START);
    }

    /** Called with the lock held when the line starts. */
    protected void started() {
    }

    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            tick();
            running = false;
            notifyAll();
        }
        send(LineEvent.Type.STOP);
    }

    /** Sends an event to the listeners, on the calling thread, holding no lock. */
    protected void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++) {
            ((LineListener) targets[i]).update(event);
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return isRunning();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public synchronized int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public synchronized long getLongFramePosition() {
        if (format == null) {
            return 0;
        }
        tick();
        return (long) position;
    }

    public long getMicrosecondPosition() {
        return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control " + control);
    }

    public void addLineListener(LineListener listener) {
        listeners.addElement(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.removeElement(listener);
    }
}
