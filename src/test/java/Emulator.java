import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the MIDlet once per test JVM inside MicroEmulator, on a file system root of its own. */
final class Emulator {
    static File root;

    static synchronized void start() throws Exception {
        if (Browser.instance != null)
            return;
        File home = File.createTempFile("browser", "");
        home.delete();
        root = new File(home, "fs");
        new File(root, "c").mkdirs();
        new File(root, "e").mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("sms.outbox", new File(home, "outbox.txt").getPath());
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Browser" });
        waitFor(() -> Browser.instance != null && ResourceCache.isBrowserIdle());
    }

    /** Back to the View, as after a test that left another screen. */
    static void showView() throws Exception {
        Commands.alert = null;
        AppConfig.show(Browser.instance);
        waitFor(() -> current() == Browser.instance);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Runs a command of the displayed screen, as the user picks it from the menu. */
    static void command(int id) {
        display().commandAction(Commands.all[id], current());
    }

    /** Waits until the event thread has ended what it was doing. */
    static void idle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Browser.display.callSerially(done::countDown);
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    static Vector commandsOf(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    static boolean hasCommand(Displayable d, int id) throws Exception {
        return commandsOf(d).contains(Commands.all[id]);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
