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
        int[] ids = { Commands.GOTO, Commands.BOOKMARKS, Commands.DOWNLOADS, Commands.FILES, Commands.SAVED,
                Commands.SCREENSHOT, Commands.KEYTEST, Commands.SETTINGS, Commands.EXIT };
        for (int i = 0; i < ids.length; i++)
            assertTrue(AppConfig.getText(ids[i]), Emulator.hasCommand(Browser.instance, ids[i]));
    }
}
