/*
 * Exercises media playback, alert sounds, the settings form, the key test and SMS links inside the
 * emulated MIDlet. The class setup builds a c/music folder with two silent WAVs, a text file and a
 * generated MIDI file, and the playlist tests depend on exactly that content. Tests read private
 * MediaScreen state by reflection and poll shared statics with Emulator.waitFor. The MIDlet and
 * its statics live for the whole JVM, so tests set statics such as AppConfig.autoPlayNext
 * themselves, and several put them back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MediaTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        new File(Emulator.root, "c/music").mkdirs();
        // a.wav lasts 2 s and b.wav 0.3 s; with tune.mid they form the three sound files of the
        // folder, in the order a.wav, b.wav, tune.mid that the playlist tests rely on, while
        // notes.txt stays out of the playlist.
        wav("c/music/a.wav", 2000);
        wav("c/music/b.wav", 300);
        Files.write(new File(Emulator.root, "c/music/notes.txt").toPath(), "x".getBytes());
        Files.write(new File(Emulator.root, "c/music/tune.mid").toPath(), midi());
    }

    @Before
    public void showView() throws Exception {
        Emulator.showView();
    }

    static void wav(String path, int ms) throws Exception {
        // The format is 8000 Hz, 16-bit, mono, signed little-endian, which is 16000 bytes a
        // second, so ms * 16 zero bytes hold ms milliseconds of silence; the length is given in
        // two-byte frames, e.g. 300 ms gives 4800 bytes and 2400 frames.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        byte[] data = new byte[ms * 16];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 2), AudioFileFormat.Type.WAVE,
                new File(Emulator.root, path));
    }

    /** Eight half notes at 120 beats a minute: eight seconds. */
    static byte[] midi() {
        byte[] track = new byte[8 * 9 + 4];
        int p = 0;
        for (int i = 0; i < 8; i++) {
            // Each group is nine bytes: delta 0, note on of key 60 + i at velocity 100, then delta
            // 0x83 0x60, a variable-length number worth 3 * 128 + 96 = 480 ticks, then note off of
            // the same key.
            byte[] notes = { 0, (byte) 0x90, (byte) (60 + i), 100, (byte) 0x83, 0x60, (byte) 0x80, (byte) (60 + i), 0 };
            System.arraycopy(notes, 0, track, p, 9);
            p += 9;
        }
        // Closes the track with the end-of-track meta event at delta 0, filling the last four of
        // the 76 bytes.
        System.arraycopy(new byte[] { 0, (byte) 0xff, 0x2f, 0 }, 0, track, p, 4);
        // Header chunk of length 6: format 0, one track, 240 ticks a quarter note, so each
        // 480-tick note is a half note, one second at the default 120 beats a minute; the track
        // length 76 fits in the last of its four length bytes.
        byte[] head = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, (byte) 240, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length };
        byte[] file = new byte[head.length + track.length];
        System.arraycopy(head, 0, file, 0, head.length);
        System.arraycopy(track, 0, file, head.length, track.length);
        return file;
    }

    /**
     * Reads a private field of the screen by reflection; primitive fields come back boxed, as the
     * Boolean casts in the tests expect.
     */
    static Object field(MediaScreen screen, String name) throws Exception {
        Field f = MediaScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** The player has started and the screen waits for its end: the keys of the panel act on it. */
    static boolean playing(MediaScreen screen) throws Exception {
        return field(screen, "player") != null && screen.active && screen.finished;
    }

    /**
     * Picks the named file of c/music/ through the file list, as a user would: browse leaves the
     * list screen in the page attributes under "list", and the item's index there is passed to
     * open.
     */
    static FileUtil music(String name) throws Exception {
        FileUtil files = new FileUtil();
        files.browse("c/music/");
        FileListScreen list = (FileListScreen) Browser.instance.canvas.attributes.get("list");
        files.open(list.items.indexOf(name));
        return files;
    }

    @Test
    public void aWavPlaysToItsEndAndTheNextTrackOfThePlaylistFollows() throws Exception {
        // b.wav is second of three, so with auto play the short clip ends and tune.mid follows.
        AppConfig.autoPlayNext = true;
        music("b.wav");
        assertEquals(3, MediaScreen.playlist.length);
        assertEquals("b.wav", MediaScreen.playlist[MediaScreen.trackIndex]);
        MediaScreen first = Browser.instance.player;
        Emulator.waitFor(() -> View.overlayActive && first.active);
        // The next track gets a new MediaScreen; the old one must end up inactive and must have
        // released its player.
        Emulator.waitFor(() -> Browser.instance.player != first && "tune.mid".equals(MediaScreen.playlist[MediaScreen.trackIndex]));
        assertFalse(first.active);
        assertNull(field(first, "player"));
        Emulator.waitFor(() -> Browser.instance.player != null && View.overlayActive && playing(Browser.instance.player));
        // Key -7 stops playback altogether: the overlay closes and the playlist is cleared.
        Emulator.key(-7);
        Emulator.waitFor(() -> !View.overlayActive && MediaScreen.playlist == null);
    }

    @Test
    public void theKeysChangeTheVolumePauseAndStepThroughThePlaylist() throws Exception {
        AppConfig.autoPlayNext = false;
        Field volume = MediaScreen.class.getDeclaredField("volume");
        volume.setAccessible(true);
        // volume is static; starting it at 20 lets one press of the up key be checked, giving 40.
        volume.setInt(null, 20);
        music("tune.mid");
        MediaScreen player = Browser.instance.player;
        Emulator.waitFor(() -> playing(player));
        Emulator.key(Browser.instance.getKeyCode(Canvas.UP));
        Emulator.waitFor(() -> volume.getInt(null) == 40);
        // FIRE toggles pause: the first press pauses and the second resumes playing.
        Emulator.key(Browser.instance.getKeyCode(Canvas.FIRE));
        Emulator.waitFor(() -> (Boolean) field(player, "paused"));
        Emulator.key(Browser.instance.getKeyCode(Canvas.FIRE));
        Emulator.waitFor(() -> !(Boolean) field(player, "paused") && playing(player));
        // tune.mid is the last track, so right wraps round to a.wav, and left then goes back to
        // tune.mid.
        Emulator.key(Browser.instance.getKeyCode(Canvas.RIGHT));
        Emulator.waitFor(() -> Browser.instance.player != player && "a.wav".equals(MediaScreen.playlist[MediaScreen.trackIndex]));
        Emulator.waitFor(() -> playing(Browser.instance.player));
        Emulator.key(Browser.instance.getKeyCode(Canvas.LEFT));
        Emulator.waitFor(() -> "tune.mid".equals(MediaScreen.playlist[MediaScreen.trackIndex]) && playing(Browser.instance.player));
        Emulator.key(-7);
        Emulator.waitFor(() -> !View.overlayActive);
    }

    @Test
    public void thePlaylistKeepsTheSoundFilesInOrder() {
        String[] names = { "..", "a.wav", "clip.3gp", "notes.txt", "song.MP3", "tune.mid" };
        // With true only sound files pass, matched regardless of case as song.MP3 shows; with
        // false only the video clip.3gp passes. Neither list keeps .. or notes.txt, and the input
        // order is kept.
        assertEquals("[a.wav, song.MP3, tune.mid]", java.util.Arrays.toString(MediaScreen.filterList(names, true)));
        assertEquals("[clip.3gp]", java.util.Arrays.toString(MediaScreen.filterList(names, false)));
    }

    @Test
    public void theAlertPlaysItsSoundFileAndReportsTheToneSequenceUnsupported() throws Exception {
        // Mode 4 plays the file named by alertSoundFile; the alarm screen ends finished and
        // inactive, and no alert is shown.
        RequestQueue.soundMode = 4;
        RequestQueue.alertSoundFile = "c/music/a.wav";
        MediaScreen.startPlayback(true);
        MediaScreen alarm = RequestQueue.alarm;
        Emulator.waitFor(() -> alarm.finished && !alarm.active);
        assertNull(Commands.alert);
        // Mode 2 is a tone sequence, which ends in an alert saying unsupported; soundMode goes
        // back to 0 for later tests.
        RequestQueue.soundMode = 2;
        MediaScreen.startPlayback(true);
        Emulator.waitFor(() -> Commands.alert != null);
        assertTrue(Commands.alert.getString(), Commands.alert.getString().contains("unsupported"));
        RequestQueue.soundMode = 0;
    }

    @Test
    public void aVideoReportsThatItIsUnsupported() throws Exception {
        // 64 zero bytes with a video extension are enough to reach the unsupported alert; the file
        // is deleted afterwards, so the folder is back to what start built.
        Files.write(new File(Emulator.root, "c/music/clip.3gp").toPath(), new byte[64]);
        music("clip.3gp");
        Emulator.waitFor(() -> Commands.alert != null);
        assertTrue(Commands.alert.getString(), Commands.alert.getString().contains("unsupported"));
        new File(Emulator.root, "c/music/clip.3gp").delete();
    }

    static int[] panel(MediaScreen player) {
        // Draws only the panel, without the background, into an image the size of the view and
        // returns its pixels, so that two captures can be compared.
        Image image = Image.createImage(View.width, View.height);
        player.drawBackground = false;
        player.drawPanel(image.getGraphics());
        int[] rgb = new int[View.width * View.height];
        image.getRGB(rgb, 0, View.width, 0, 0, View.width, View.height);
        return rgb;
    }

    @Test
    public void thePanelCountsTheTimeOfAPlayingWav() throws Exception {
        AppConfig.autoPlayNext = false;
        music("a.wav");
        MediaScreen player = Browser.instance.player;
        Emulator.waitFor(() -> playing(player));
        int[] first = panel(player);
        // a.wav lasts two seconds; after more than a second of play the shown time must have moved
        // on, so the pixels differ.
        Thread.sleep(1100);
        assertFalse(java.util.Arrays.equals(first, panel(player)));
        Emulator.key(-7);
        Emulator.waitFor(() -> !View.overlayActive);
    }

    @Test
    public void aWavThatDoesNotPlayShowsTheErrorAndEndsLikeABrokenMidi() throws Exception {
        AppConfig.autoPlayNext = true;
        new File(Emulator.root, "c/broken").mkdirs();
        // c/broken holds a playable a.wav and a bad.wav of 3000 random bytes from seed 1, the same
        // in every run; with auto play the good clip ends and the bad one follows.
        wav("c/broken/a.wav", 300);
        byte[] noise = new byte[3000];
        new java.util.Random(1).nextBytes(noise);
        Files.write(new File(Emulator.root, "c/broken/bad.wav").toPath(), noise);
        FileUtil files = new FileUtil();
        files.browse("c/broken/");
        files.open(((FileListScreen) Browser.instance.canvas.attributes.get("list")).items.indexOf("a.wav"));
        // bad.wav can't be played: the alert says unsupported, and the screen then ends as after a
        // broken MIDI, finished, inactive and with the overlay closed.
        Emulator.waitFor(() -> "bad.wav".equals(MediaScreen.playlist[MediaScreen.trackIndex]) && Commands.alert != null);
        assertTrue(Commands.alert.getString(), Commands.alert.getString().contains("unsupported"));
        MediaScreen bad = Browser.instance.player;
        Emulator.waitFor(() -> bad.finished && !bad.active && !View.overlayActive);
    }

    @Test
    public void theLastDownloadPlaysTheAlertSound() throws Exception {
        // Empties the queue and drops any earlier alarm, so a non-null alarm can only come from
        // this download.
        RequestQueue.requests.removeAllElements();
        RequestQueue.alarm = null;
        RequestQueue.soundMode = 4;
        RequestQueue.alertSoundFile = "c/music/b.wav";
        Browser.instance.download(TestServer.url("/media/small.bin", "small"));
        Emulator.waitFor(() -> RequestQueue.alarm != null);
        RequestQueue.soundMode = 0;
    }

    @Test
    public void theSettingsKeepTheAlertVolumeAndWhenToAlert() throws Exception {
        Emulator.command(Commands.SETTINGS);
        Emulator.waitFor(() -> Emulator.current() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Emulator.current();
        ((javax.microedition.lcdui.Gauge) form.get(3)).setValue(4);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        // The gauge at index 3 was set to 4 and the choice at index 4 to its second entry. After
        // OK, the statics are zeroed and load reads them back from storage: 4 becomes volume 40,
        // and alertAfter becomes 1.
        Emulator.command(Commands.OK);
        RequestQueue.alertVolume = RequestQueue.alertAfter = 0;
        AppConfig.load(String.valueOf(AppConfig.platform));
        assertEquals(40, RequestQueue.alertVolume);
        assertEquals(1, RequestQueue.alertAfter);
        // Put back to 0 for the tests that follow.
        RequestQueue.alertAfter = 0;
    }

    @Test
    public void theKeyTestShowsTheKeyAndZeroReturns() throws Exception {
        Emulator.command(Commands.KEYTEST);
        Emulator.waitFor(() -> Emulator.current() instanceof MediaScreen);
        MediaScreen test = (MediaScreen) Emulator.current();
        // Only keyPressed is sent, and the character '5' serves as the key code; the screen
        // records both the code and the event name.
        Emulator.display().keyPressed('5');
        Emulator.waitFor(() -> Integer.valueOf('5').equals(field(test, "keyCode")) && "pressed".equals(field(test, "eventName")));
        // Key 0 leaves the key test and returns to the View.
        Emulator.display().keyPressed('0');
        Emulator.waitFor(() -> Emulator.current() == Browser.instance);
    }

    static String outbox() throws Exception {
        File f = new File(System.getProperty("sms.outbox"));
        // The file named by sms.outbox, set in Emulator.start, collects sent messages; it reads as
        // empty while it doesn't exist yet.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void anSmsLinkSendsThroughTheNetworkAndLogsItsResult() throws Exception {
        RequestQueue.updateCursorView();
        Browser.instance.open("sms:+1 (555) 01-00?body=Hi%20there");
        // The number is reduced to + and digits, +15550100, and the body's %20 is decoded; each
        // message is one line of number, tab and text.
        Emulator.waitFor(() -> outbox().contains("+15550100\tHi there\n"));
        Emulator.waitFor(() -> String.valueOf(RequestQueue.cursor.getLog()).endsWith("SMS[71]\n"));
        // A link with no number still ends in a log entry, with a different code in brackets from
        // the sent one.
        Browser.instance.open("sms:?body=nobody");
        Emulator.waitFor(() -> RequestQueue.cursor.getLog().endsWith("SMS[55]\n"));
    }
}
