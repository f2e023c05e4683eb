import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** The program's commands by number, the command sets of the pages, and its dialogs. */
public final class Commands {
    public static final int GOTO = 0, BOOKMARKS = 1, DOWNLOADS = 2, PLAY = 3, BACK = 4, FILES = 5, SAVED = 6,
            SCREENSHOT = 7, KEYTEST = 8, OK = 9, CANCEL = 10, EXIT = 11, RELOAD = 12, DOWNLOAD_LINK = 13,
            SAVE_PAGE = 14, SAVE_LINK = 15, ADD_PAGE = 16, ADD_FOLDER = 17, MARK = 18, SELECT_ALL = 19,
            DELETE = 20, STATUS = 21, EXPORT = 22, IMPORT = 23, PAUSE = 24, STOP = 25, REMOVE = 26,
            SCHEDULE = 27, DETAILS = 28, QUEUE_ALL = 29, REMOVE_ONE = 30, COPY = 31, MOVE = 32, PASTE = 33,
            NEXT_PAGE = 35, PREVIOUS_PAGE = 36, MARK_TEXT = 37, COPY_TEXT = 38, INSERT_LAST = 39,
            CLEAR_HISTORY = 40, TO_CLIPBOARD = 41, FROM_CLIPBOARD = 42, TRANSLIT = 43, TRANSLIT_BACK = 44,
            DOWNLOAD_ADDRESS = 45, CANCEL_JOB = 46, QUEUE_SIZE = 47, SETTINGS = 48, HIDE = 61, STOP_PLAYER = 62;

    /** The numbers that are commands; command i is labelled with text i. */
    private static final int[] IDS = { GOTO, BOOKMARKS, DOWNLOADS, PLAY, BACK, FILES, SAVED, SCREENSHOT, KEYTEST, OK,
            CANCEL, EXIT, RELOAD, DOWNLOAD_LINK, SAVE_PAGE, SAVE_LINK, ADD_PAGE, ADD_FOLDER, MARK, SELECT_ALL, DELETE,
            STATUS, EXPORT, IMPORT, PAUSE, STOP, REMOVE, SCHEDULE, DETAILS, QUEUE_ALL, REMOVE_ONE, COPY, MOVE, PASTE,
            NEXT_PAGE, PREVIOUS_PAGE, MARK_TEXT, COPY_TEXT, INSERT_LAST, CLEAR_HISTORY, TO_CLIPBOARD, FROM_CLIPBOARD,
            TRANSLIT, TRANSLIT_BACK, DOWNLOAD_ADDRESS, CANCEL_JOB, QUEUE_SIZE, SETTINGS, HIDE, STOP_PLAYER };

    public static final Command[] all = new Command[STOP_PLAYER + 1];

    /** The kind of page whose commands the View shows; normalMode is a web page. */
    public static final int normalMode = 0;
    public static int currentMode;

    /** The commands of each page kind: web page, bookmarks, downloads, files, saved pages. */
    private static final int[][] MODES = { { GOTO, BACK, RELOAD, DOWNLOAD_LINK, SAVE_PAGE, SAVE_LINK, DOWNLOAD_ADDRESS },
            { BACK, ADD_PAGE, ADD_FOLDER, MARK, SELECT_ALL, DELETE, STATUS, EXPORT, IMPORT },
            { BACK, PAUSE, STOP, REMOVE, SCHEDULE, DETAILS, QUEUE_SIZE, DOWNLOAD_ADDRESS },
            { BACK, COPY, MOVE, PASTE, DELETE, DETAILS },
            { BACK, QUEUE_ALL, DELETE, REMOVE_ONE } };

    /** The commands every page has. */
    private static final int[] MAIN = { GOTO, BOOKMARKS, DOWNLOADS, FILES, SAVED, SCREENSHOT, KEYTEST, SETTINGS, EXIT };

    static {
        for (int k = 0; k < IDS.length; k++) {
            int i = IDS[k];
            all[i] = new Command(AppConfig.getText(i), i == BACK ? Command.BACK : i == OK ? Command.OK
                        : i == CANCEL || i == CANCEL_JOB ? Command.CANCEL : i == EXIT ? Command.EXIT : Command.SCREEN, i);
        }
    }

    private Commands() {
    }

    public static int idOf(Command c) {
        for (int i = 0; i < all.length; i++)
            if (all[i] == c)
                return i;
        return -1;
    }

    /** Adds the commands every screen of the program has. */
    public static void addDefaults(Displayable d) {
        d.addCommand(all[EXIT]);
    }

    /** The commands on the View now. */
    private static int[] shown = new int[0];

    /** Shows the commands of the session's page kind on the View; while a job runs, its Cancel alone. */
    public static synchronized void setMode(PageSession session) {
        View v = Browser.instance;
        if (v == null || session != v.canvas)
            return;
        String url = session.url;
        currentMode = session.mode == 0 ? normalMode
                : url.equals(AppConfig.getText(PageSession.BOOKMARKS)) ? 1
                : session.mode == 2 ? 2
                : url.equals(AppConfig.getText(PageSession.FILES)) ? 3
                : url.equals(AppConfig.getText(PageSession.SAVED)) ? 4 : normalMode;
        int[] own = MODES[currentMode];
        final int[] wanted = v.busy ? new int[] { CANCEL_JOB } : !v.menuShown ? new int[0] : new int[own.length + MAIN.length];
        if (v.menuShown && !v.busy) {
            System.arraycopy(own, 0, wanted, 0, own.length);
            System.arraycopy(MAIN, 0, wanted, own.length, MAIN.length);
        }
        // the emulator's command menu is changed on its event thread alone
        Browser.display.callSerially(new Runnable() {
            public void run() {
                show(wanted);
            }
        });
    }

    private static synchronized void show(int[] wanted) {
        View v = Browser.instance;
        if (v == null || java.util.Arrays.equals(wanted, shown))
            return;
        for (int i = 0; i < shown.length; i++)
            v.removeCommand(all[shown[i]]);
        for (int i = 0; i < wanted.length; i++)
            v.addCommand(all[wanted[i]]);
        shown = wanted;
    }

    public static void showError(String message) {
        showAlert(AlertType.ERROR, AppConfig.getText(37), message);
    }

    public static void showInfo(String title, String message) {
        showAlert(AlertType.INFO, title, message);
    }

    public static void showAlert(int timeout, String title, String message) {
        showAlert(AlertType.INFO, title, message).setTimeout(timeout);
    }

    /** The alert on the screen; the View comes back when it is dismissed. */
    public static Alert alert;

    private static final CommandListener DISMISS = new CommandListener() {
        public void commandAction(Command c, Displayable d) {
            alert = null;
            AppConfig.show(Browser.instance);
        }
    };

    static Alert showAlert(AlertType type, String title, String message) {
        Alert a = new Alert(title, message, null, type);
        a.setTimeout(Alert.FOREVER);
        a.setCommandListener(DISMISS);
        alert = a;
        Browser.display.setCurrent(a);
        return a;
    }

    /** Saves the state and ends the program. */
    public static void finish() {
        RequestQueue.stopAll(true);
        RequestQueue.saveAndClose();
        if (Browser.instance.cache != null)
            Browser.instance.cache.saveIndex();
        Browser.instance.timer.cancel();
        Browser.instance = null;
        Browser.midlet.notifyDestroyed();
    }

    /** The address to save: the selected link, else the page. */
    public static String target() {
        PageSession page = Browser.instance.canvas;
        return page.link != null && page.link.kind == Icons.LINK ? page.link.source : page.url;
    }
}
