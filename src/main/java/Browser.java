import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the browser's parts and shows the View. */
public final class Browser extends MIDlet {
    /** The View, the one main canvas. */
    public static View instance;
    public static Display display;
    /** The ResponseStream of the page being loaded. */
    public static ResponseStream stream;
    public static Browser midlet;

    protected final void startApp() {
        // resumed: the screen shown before the pause stays
        if (instance != null)
            return;
        midlet = this;
        display = Display.getDisplay(this);
        AppConfig.load(getAppProperty("Platform"));
        if (RequestQueue.timeoutMs == 0)
            RequestQueue.timeoutMs = 20000;
        instance = new View();
        // the log of the Downloads page takes the lines of tasks that start before the page is opened
        RequestQueue.updateCursorView();
        RequestQueue.resolveStorageRoot();
        AppConfig.cacheDir = AppConfig.concat(AppConfig.storageRoot, "cache/");
        AppConfig.loadTasks();
        RequestQueue.stopped = false;
        RequestQueue.startNextTask();
        if (RequestQueue.hasTimedTask())
            RequestQueue.startRefreshTimer(false);
        instance.cache = new ResourceCache(1);
        new WorkerThread().start();
        instance.attach(instance.canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (instance != null)
            RequestQueue.saveAndClose();
    }
}
