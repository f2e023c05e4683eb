import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void theMidletShowsTheViewWithTheCommandsOfEveryJob() throws Exception {
        Emulator.waitFor(() -> Emulator.current() == Browser.instance);
        String[] labels = { "Go to", "Bookmarks", "Downloads", "Files", "Saved pages", "Save screenshot", "Key test", "Settings", "Exit" };
        for (int i = 0; i < labels.length; i++)
            assertTrue(labels[i], Emulator.hasCommand(Browser.instance, labels[i]));
    }
}
