/*
 * Stand-in for a sound card's mixer (see SilentMixerProvider): any number of
 * PCM Clips and SourceDataLines, which keep real time and play nothing.
 */
package silentaudio;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class SilentMixer implements Mixer {

    private static final int ANY = AudioSystem.NOT_SPECIFIED;

    /** PCM of any rate, size and channels, either byte order. */
    private static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, true),
    };

    private static final DataLine.Info CLIP = new DataLine.Info(Clip.class, FORMATS, ANY, ANY);
    private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY);

    private final Mixer.Info info = new Mixer.Info("Silent", "stand-in", "Keeps time, plays nothing", "1.0") {
    };

    /** The open lines. */
    private final Vector lines = new Vector();

    private boolean open;

    public Mixer.Info getMixerInfo() {
        return info;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {CLIP, SOURCE};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info wanted) {
        Vector found = new Vector();
        if (wanted.matches(CLIP)) {
            found.addElement(CLIP);
        }
        if (wanted.matches(SOURCE)) {
            found.addElement(SOURCE);
        }
        Line.Info[] result = new Line.Info[found.size()];
        found.copyInto(result);
        return result;
    }

    public Line.Info[] getTargetLineInfo(Line.Info wanted) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info wanted) {
        return wanted.matches(CLIP) || wanted.matches(SOURCE);
    }

    public Line getLine(Line.Info wanted) throws LineUnavailableException {
        if (wanted.matches(CLIP)) {
            return new SilentClip(this, CLIP);
        }
        if (wanted.matches(SOURCE)) {
            return new SilentSourceDataLine(this, SOURCE);
        }
        throw new IllegalArgumentException("No such line: " + wanted);
    }

    public int getMaxLines(Line.Info wanted) {
        return isLineSupported(wanted) ? ANY : 0;
    }

    public Line[] getSourceLines() {
        synchronized (lines) {
            Line[] result = new Line[lines.size()];
            lines.copyInto(result);
            return result;
        }
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    void opened(Line line) {
        lines.addElement(line);
    }

    void closed(Line line) {
        lines.removeElement(line);
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * Only the flag changes, and no OPEN or CLOSE event reaches any listener. Java Sound's
     * Line.open dispatches OPEN to a line's listeners, mixers included.
     */
    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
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
        // The mixer itself sends no events.
    }

    public void removeLineListener(LineListener listener) {
    }
}
