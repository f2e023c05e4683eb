/*
 * Stand-in for a sound card: the build and test machines have none, so
 * MicroEmulator's WAV and MIDI players find no line. Registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, it offers
 * SilentMixer, whose lines take sound at its real rate and play nothing.
 */
package silentaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    private static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER.getMixerInfo())) {
            throw new IllegalArgumentException("Unknown mixer " + info);
        }
        return MIXER;
    }
}
