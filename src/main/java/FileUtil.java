import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The file manager: static file helpers, and one instance per file job (a
 * folder being browsed, a file chosen for a bookmark export or import or a
 * form upload, a copy in progress).
 */
public final class FileUtil implements CommandListener, Runnable {
    /** The file API that openConnection uses. */
    public static FileApi api;
    /** The file manager on the screen, which the viewer and the player step through. */
    public static FileUtil current;
    /** The job whose progress a copy shows. */
    public static FileUtil progress;
    public static boolean cancelled;
    public static boolean baseKnown;
    public static String baseDir;
    /** The file copied or cut, and whether it moves. */
    private static String clipboard;
    private static boolean moving;
    private static int answer;
    private static final Object answerLock = new Object();
    /** The folder of the playlist, which the player steps through. */
    private static String playlistFolder;

    public String exportFile;
    public String importFile;
    public int bytesRead;
    public BookmarkSyncTask sync;
    /** The form whose file field chooses the file here. */
    public Icons form;
    /** The job: 0 browsing, 27 choosing a folder to export to, 28 a file to import. */
    private int purpose;
    private String path;
    private String directory;
    private final Vector names = new Vector();
    private FileListScreen screen;
    private LineReader reader;
    private InputStream readerSource;
    private final FileApi files = getFileApi(null);

    //------------------------------------------------------------------
    // file APIs and paths
    //------------------------------------------------------------------

    /** The given API, or a new one of the platform: JSR-75, or the vendor API its setting names. */
    public static FileApi getFileApi(FileApi old) {
        if (old != null)
            return old;
        switch (AppConfig.platform) {
        case 1:
            return new MotorolaFileOperations();
        case 3:
            return new SiemensFileAccess();
        case 5:
            return new MotorolaFileAccess();
        default:
            return new FileOperations();
        }
    }

    /** Opens the path of the current API. */
    public static Connection openConnection(int mode) throws IOException {
        return api.open(AppConfig.concat("file:///", api.getPath()), mode);
    }

    public static Connection openWriteConnection() throws IOException {
        return openConnection(Connector.READ_WRITE);
    }

    public static String[] toArray(Enumeration e, String prefix) {
        Vector v = new Vector();
        while (e != null && e.hasMoreElements())
            v.addElement(AppConfig.concat(prefix, (String) e.nextElement()));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** A file URL as a path: "file:///c/a.txt" gives "c/a.txt". */
    public static String toPath(String url) {
        return url.startsWith("file:///") ? url.substring(8) : url;
    }

    /** Folders end with '/'. */
    public static boolean isFile(String path) {
        return !AppConfig.endsWithChar(path, '/');
    }

    /** The last part of a path or address, without a query. */
    public static String nameOf(String path) {
        path = AppConfig.nonNull(path);
        int query = path.indexOf('?');
        if (query != -1)
            path = path.substring(0, query);
        if (AppConfig.endsWithChar(path, '/'))
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The folder of a path, with its '/'. */
    public static String folderOf(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** Escapes the characters that file URLs do not take plain. */
    public static String encodePath(String path) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes = AppConfig.toUtf8(path);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b <= ' ' || b == '%' || b >= 0x7f)
                sb.append('%').append(AppConfig.hexByte((byte) b));
            else
                sb.append((char) b);
        }
        return sb.toString();
    }

    public static boolean isAudio(String name) {
        return hasExtension(name, ".wav.wave.mp3.mid.midi.kar.amr.mmf.imy.m4a.aac.jts.wma.");
    }

    public static boolean isVideo(String name) {
        return hasExtension(name, ".3gp.mpg.mpeg.mp4.wmv.");
    }

    public static boolean isImage(String name) {
        return hasExtension(name, ".png.jpg.jpeg.gif.bmp.");
    }

    private static boolean hasExtension(String name, String list) {
        String n = AppConfig.normalizeName(name);
        int dot = n.lastIndexOf('.');
        return dot != -1 && list.indexOf(AppConfig.concat(n.substring(dot), ".")) != -1;
    }

    /** Creates the missing folders above the path; the connection to the last one is left open. */
    public static Connection createParentDirs(FileApi store, String path) throws IOException {
        Connection c = null;
        for (int i = path.indexOf('/') + 1; i > 0; i = path.indexOf('/', i) + 1) {
            AppConfig.close(c);
            c = store.open(AppConfig.concat("file:///", path.substring(0, i)));
            if (!store.exists(c))
                store.mkdir(c);
        }
        return c;
    }

    /** Copies the stream, showing the bytes done; a cancelled job fails it. */
    public static void copyStream(InputStream in, OutputStream out, int length) throws IOException {
        byte[] buffer = new byte[4096];
        int done = 0;
        int n;
        while (!cancelled && (n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            done += n;
            if (progress != null && Browser.instance != null)
                Browser.instance.showProgress(AppConfig.concat3(AppConfig.formatSize(done), " / ", AppConfig.formatSize(length)), null);
        }
        if (cancelled)
            throw new IOException("cancelled");
        out.flush();
    }

    /** Asks whether to overwrite the target: 1 overwrite, 2 skip, 3 cancel. */
    public static int askOverwrite(String from, long fromSize, String to, long toSize) {
        List list = new List(AppConfig.concat5(nameOf(to), " ", AppConfig.formatSize(toSize), " < ", AppConfig.formatSize(fromSize)),
                List.IMPLICIT, new String[] { "Overwrite", "Skip", "Cancel" }, null);
        list.setCommandListener(new FileUtil());
        answer = 0;
        AppConfig.show(list);
        while (answer == 0)
            AppConfig.waitOn(answerLock, 100);
        AppConfig.show(Browser.instance);
        return answer;
    }

    /**
     * The next line of a UTF-8 file read through LineReader over Utf8Reader,
     * with its newline; bytesRead counts the bytes it used, 0 at the end.
     */
    public static String readText(FileUtil job, DataInputStream in, int offset, int length, boolean utf8) throws IOException {
        if (job.readerSource != in) {
            job.readerSource = in;
            job.reader = new LineReader(new Utf8Reader(in));
        }
        String line = job.reader.readLine();
        if (line == null) {
            job.bytesRead = 0;
            return "";
        }
        job.bytesRead = AppConfig.toUtf8(line).length + 1;
        return AppConfig.concat(line, "\n");
    }

    //------------------------------------------------------------------
    // viewer and player
    //------------------------------------------------------------------

    /** The viewer has closed: the folder is listed again with the last image viewed selected. */
    public static void closeViewer() {
        Browser.instance.restore();
        if (current != null && current.screen != null) {
            FileListScreen.reshow(current.screen, current.screen.selectedIndex);
            current.screen = (FileListScreen) Browser.instance.canvas.attributes.get("list");
        }
    }

    /** The player has ended: the page comes back with its commands. */
    public static void finishPlayback(boolean keepPanel) {
        if (!keepPanel)
            View.overlayActive = false;
        Browser.instance.restore();
    }

    public final void previousImage() {
        step(-1, false);
    }

    public final void nextImage() {
        step(1, false);
    }

    public final void previousTrack() {
        step(-1, true);
    }

    public final void nextTrack() {
        step(1, true);
    }

    /** Opens the previous or next image of the folder, or plays the previous or next track of the playlist. */
    private void step(int direction, boolean track) {
        if (track) {
            String[] list = MediaScreen.playlist;
            if (list == null || list.length == 0)
                return;
            MediaScreen.trackIndex = (MediaScreen.trackIndex + direction + list.length) % list.length;
            play(AppConfig.concat(playlistFolder, list[MediaScreen.trackIndex]));
            return;
        }
        for (int i = screen.selectedIndex + direction; i >= 0 && i < names.size(); i += direction)
            if (isImage((String) names.elementAt(i))) {
                screen.selectedIndex = i;
                view(AppConfig.concat(path, (String) names.elementAt(i)));
                return;
            }
    }

    private void view(String file) {
        files.setPath(file);
        MediaScreen viewer = new MediaScreen();
        AppConfig.show(viewer);
        viewer.loadImage(files, true);
    }

    private void play(String file) {
        View v = Browser.instance;
        if (v.player != null) {
            MediaScreen.stopRequested = true;
            v.player.stopPlayer();
        }
        // a player hidden in the background goes on there with the next track
        if (!MediaScreen.closing)
            v.setMenuState(false, v.menuShown);
        v.player = new MediaScreen(AppConfig.concat("file:///", file), true);
    }

    //------------------------------------------------------------------
    // browsing
    //------------------------------------------------------------------

    /** Lists a folder on the files page; null lists the roots. */
    public final void browse(String folder) {
        current = this;
        path = folder;
        names.removeAllElements();
        Vector items = new Vector();
        try {
            if (folder == null) {
                String[] roots = files.getRootNames();
                for (int i = 0; i < roots.length; i++)
                    names.addElement(roots[i]);
            } else {
                names.addElement("..");
                if (purpose == 27)
                    names.addElement("./");
                Connection c = files.open(AppConfig.concat("file:///", folder), Connector.READ);
                String[] list = toArray(files.list(c), "");
                files.close(c);
                sortNames(list);
                for (int i = 0; i < list.length; i++)
                    names.addElement(list[i]);
            }
        } catch (Exception e) {
            Commands.showError(e.toString());
        }
        for (int i = 0; i < names.size(); i++)
            items.addElement(names.elementAt(i));
        int selected = screen != null && folder != null && folder.equals(screen.path) ? screen.selectedIndex : 0;
        FileListScreen.show(Commands.FILES, items, null, folder, folder == null, selected, true, false);
        screen = (FileListScreen) Browser.instance.canvas.attributes.get("list");
    }

    /** Folders first, then files, each by name. */
    private static void sortNames(String[] list) {
        for (int i = 0; i < list.length; i++)
            if (!isFile(list[i]))
                list[i] = AppConfig.concat("\u0001", list[i]);
        AppConfig.sortStrings(list, list.length);
        for (int i = 0; i < list.length; i++)
            if (list[i].charAt(0) == '\u0001')
                list[i] = list[i].substring(1);
    }

    /** Opens the entry of the listing: a folder, an image, a sound, or the file a job waits for. */
    public final void open(int index) {
        String name = (String) names.elementAt(index);
        screen.selectedIndex = index;
        if (name.equals("..")) {
            back();
        } else if (name.equals("./")) {
            directory = path;
            exportDialog();
        } else if (!isFile(name)) {
            browse(AppConfig.concat(path == null ? "" : path, name));
        } else if (form != null) {
            new WorkerThread(form, AppConfig.concat("file:///", AppConfig.concat(path, name))).start();
            leave();
        } else if (purpose == 28) {
            directory = path;
            importFile = name;
            importDialog();
        } else if (isImage(name)) {
            view(AppConfig.concat(path, name));
        } else if (isAudio(name) || isVideo(name)) {
            String[] all = new String[names.size()];
            names.copyInto(all);
            MediaScreen.playlist = MediaScreen.filterList(all, isAudio(name));
            playlistFolder = path;
            for (int i = 0; i < MediaScreen.playlist.length; i++)
                if (MediaScreen.playlist[i].equals(name))
                    MediaScreen.trackIndex = i;
            MediaScreen.stopRequested = false;
            MediaScreen.closing = false;
            play(AppConfig.concat(path, name));
        } else {
            command(Commands.DETAILS);
        }
    }

    /** Back: up a folder; from the roots out of the file manager, a chooser sending its form without a file. */
    public final void back() {
        if (path != null) {
            int up = path.lastIndexOf('/', path.length() - 2);
            browse(up == -1 ? null : path.substring(0, up + 1));
        } else {
            if (form != null)
                new WorkerThread(form).start();
            leave();
        }
    }

    /** Leaves the file manager for the page it was opened from. */
    private void leave() {
        PageSession page = form != null ? form.client : null;
        form = null;
        if (current == this)
            current = null;
        finish();
        if (page != null)
            Browser.instance.attach(page);
        else
            Browser.instance.commandAction(Commands.all[Commands.BACK], Browser.instance);
    }

    /** The commands of the files page. */
    public final void command(int id) {
        int index = Browser.instance.canvas.selectedItem();
        String name = index >= 0 && index < names.size() ? (String) names.elementAt(index) : null;
        if (id == Commands.PASTE && clipboard != null && path != null) {
            directory = path;
            AppConfig.startThread(this);
        }
        if (name == null || path == null || name.equals("..") || name.equals("./"))
            return;
        String file = AppConfig.concat(path, name);
        if (id == Commands.COPY || id == Commands.MOVE) {
            clipboard = file;
            moving = id == Commands.MOVE;
        } else if (id == Commands.DELETE) {
            delete(file);
            browse(path);
        } else if (id == Commands.DETAILS) {
            details(file);
        }
    }

    /** Pastes the copied or cut file or folder into the folder on the screen. */
    public final void run() {
        String source = clipboard;
        String name = nameOf(source);
        cancelled = false;
        progress = this;
        Browser.instance.beginProgress(true, Browser.instance.canvas);
        int result = files.copy(source, AppConfig.concat(directory, isFile(source) ? name : AppConfig.concat(name, "/")), moving);
        progress = null;
        if (moving && result == 1)
            clipboard = null;
        Browser.instance.endProgress(true, Browser.instance.canvas);
        browse(directory);
        if (result == 0)
            Commands.showError(source);
    }

    /** Shows the copy's progress: what it does and to which file. */
    public final void update(String title, String file) {
        Browser.instance.showProgress(file, title);
    }

    /** Deletes a file, or a folder with all it holds. */
    private void delete(String file) {
        if (!isFile(file)) {
            try {
                Connection c = files.open(AppConfig.concat("file:///", file), Connector.READ);
                String[] children = toArray(files.list(c, "*", true), file);
                files.close(c);
                for (int i = 0; i < children.length; i++)
                    delete(children[i]);
            } catch (IOException e) {
            }
        }
        files.deleteFile(file);
    }

    /** Size and date of a file; for a JPEG its size in pixels and its EXIF thumbnail. */
    private void details(String file) {
        StringBuffer sb = new StringBuffer(file);
        Image thumb = null;
        Connection c = null;
        try {
            c = files.open(AppConfig.concat("file:///", file), Connector.READ);
            sb.append('\n').append(AppConfig.formatSize(files.fileSize(c)));
            sb.append('\n').append(new java.util.Date(files.lastModified(c)));
            String n = AppConfig.normalizeName(file);
            if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
                DataInputStream jpeg = files.openDataInputStream(c);
                try {
                    thumb = JpegDecoder.loadImage(jpeg);
                } finally {
                    AppConfig.close(jpeg);
                }
                sb.append('\n').append(JpegDecoder.headerWidth).append('x').append(JpegDecoder.headerHeight);
            }
        } catch (Exception e) {
            sb.append('\n').append(e.toString());
        } finally {
            AppConfig.close(c);
        }
        Commands.showAlert(AlertType.INFO, nameOf(file), sb.toString()).setImage(thumb);
    }

    //------------------------------------------------------------------
    // bookmark export and import
    //------------------------------------------------------------------

    /** Starts choosing the folder of an export (27) or the file of an import (28). */
    public final void startSync(int action) {
        purpose = action;
        browse(null);
    }

    public final String getDirectory() {
        return directory;
    }

    /** The job has ended: a listing left on the screen is shown again as the file manager's. */
    public final void finish() {
        purpose = 0;
        if (current == this)
            browse(path);
    }

    private void exportDialog() {
        Form f = new Form(Commands.all[Commands.EXPORT].getLabel());
        f.append(new TextField("File", "bookmarks.htm", 64, TextField.ANY));
        f.append(includes());
        f.append(new ChoiceGroup("Icons", ChoiceGroup.EXCLUSIVE, new String[] { "None", "Files", "Base64" }, null));
        showDialog(f);
    }

    private void importDialog() {
        Form f = new Form(Commands.all[Commands.IMPORT].getLabel());
        f.append(new ChoiceGroup("Mode", ChoiceGroup.EXCLUSIVE, new String[] { "Merge", "Replace" }, null));
        f.append(includes());
        showDialog(f);
    }

    private static ChoiceGroup includes() {
        ChoiceGroup lists = new ChoiceGroup("Lists", ChoiceGroup.MULTIPLE, new String[] { "Bookmarks", "Speed dials", "Searchers" }, null);
        for (int i = 0; i < 3; i++)
            lists.setSelectedIndex(i, true);
        return lists;
    }

    private void showDialog(Form f) {
        f.addCommand(Commands.all[Commands.OK]);
        f.addCommand(Commands.all[Commands.CANCEL]);
        f.setCommandListener(this);
        AppConfig.show(f);
    }

    /** The overwrite question and the export and import dialogs. */
    public final void commandAction(Command c, Displayable d) {
        if (d instanceof List) {
            answer = ((List) d).getSelectedIndex() + 1;
            AppConfig.wake(answerLock);
            return;
        }
        Form f = (Form) d;
        if (Commands.idOf(c) != Commands.OK) {
            finish();
            Browser.instance.attach(Browser.instance.canvas);
            return;
        }
        boolean export = purpose == 27;
        ChoiceGroup lists = (ChoiceGroup) f.get(1);
        AppConfig.includeBookmarks = lists.isSelected(0);
        AppConfig.includeSpeeddials = lists.isSelected(1);
        AppConfig.includeSearchers = lists.isSelected(2);
        sync = new BookmarkSyncTask(this);
        if (export) {
            exportFile = ((TextField) f.get(0)).getString();
            sync.imageMode = ((ChoiceGroup) f.get(2)).getSelectedIndex();
        } else {
            AppConfig.bookmarks.mergeImport = ((ChoiceGroup) f.get(0)).getSelectedIndex() == 0;
        }
        AppConfig.show(Browser.instance);
        sync.start(purpose);
    }

    //------------------------------------------------------------------
    // saving and sending
    //------------------------------------------------------------------

    /** Saves the page or linked resource at the address into the file. */
    public static void store(String url, String file) {
        Icons page = Browser.instance.canvas.page;
        byte[] data = null;
        HttpConnection http = null;
        InputStream in = null;
        cancelled = false;
        try {
            if (page != null && url.equals(page.location())) {
                data = page.data;
            } else {
                http = (HttpConnection) Connector.open(url);
                if (http.getResponseCode() >= 400)
                    throw new IoFailureException(AppConfig.concat("HTTP ", String.valueOf(http.getResponseCode())));
                in = http.openInputStream();
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                copyStream(in, out, (int) http.getLength());
                data = out.toByteArray();
            }
            write(file, data);
            Commands.showInfo(Commands.all[Commands.SAVE_PAGE].getLabel(), file);
        } catch (Exception e) {
            Commands.showError(e.toString());
        } finally {
            AppConfig.close(in);
            AppConfig.close(http);
        }
    }

    /** Writes the bytes into the file of the path, replacing it. */
    public static void write(String file, byte[] data) throws IOException {
        FileApi fs = getFileApi(null);
        Connection c = fs.open(AppConfig.concat("file:///", file), Connector.READ_WRITE);
        try {
            fs.write(c, data);
        } finally {
            AppConfig.close(c);
        }
    }

    /** Sends the file to the upload address of the form; true when the server took it. */
    public static boolean fetch(PageSession client, String file, String uploadUrl) {
        FileApi fs = getFileApi(null);
        Connection c = null;
        HttpConnection http = null;
        try {
            c = fs.open(file, Connector.READ);
            byte[] data = fs.readAll(c);
            http = (HttpConnection) Connector.open(uploadUrl, Connector.READ_WRITE);
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = http.openOutputStream();
            out.write(data);
            out.close();
            return http.getResponseCode() == HttpConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            AppConfig.close(c);
            AppConfig.close(http);
        }
    }

    /** Saves the View's screen as a PNG, or a BMP by the setting, into the storage root. */
    public static void saveScreenshot() {
        Image shot = Image.createImage(View.width, View.height);
        Graphics g = shot.getGraphics();
        View.paintBase(g, 0);
        boolean bmp = AppConfig.screenshotBmp;
        byte[] data = bmp ? ImageEncoder.toBmp(shot, false) : ImageEncoder.toPng(shot, false);
        String file = AppConfig.concat4(AppConfig.storageRoot, "screen", String.valueOf(System.currentTimeMillis() % 100000), bmp ? ".bmp" : ".png");
        try {
            write(file, data);
            Commands.showInfo(Commands.all[Commands.SCREENSHOT].getLabel(), file);
        } catch (IOException e) {
            Commands.showError(e.toString());
        }
    }
}
