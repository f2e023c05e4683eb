import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * A page of the View: loads a web address over HTTP or builds an internal
 * page ("[n]" addresses), lays its text out in lines and paints them. While a
 * web page loads it is also the connection that feeds the ResponseStream of
 * the page.
 */
public final class PageSession implements Runnable {
    /** Internal pages by number. */
    public static final int BOOKMARKS = 49, SAVED = 50, DOWNLOADS = 17456, DETAIL = 53361, FILES = 53394;

    public Icons page;
    public View view;
    /** 0 a web page, 1 an internal list page, 2 a status page that DownloadView paints. */
    public int mode;
    public int left, top, right, height, maxHeight;
    public char[] textChars = new char[0];
    public int[] lineStarts = new int[1];
    public int totalLines, visibleLines, scrollLine;
    /** Position and width of the selected item on the screen. */
    public int x, y, width;
    /** The selected item of the page. */
    public Icons link;
    public int folderIndex;
    public boolean active;
    public boolean connected;
    public boolean closed;
    public int status;
    public String errorMessage;
    public String title = "";
    public String url = "";
    public Hashtable attributes;
    public Vector items = new Vector();
    /** Hidden form fields: sent with their form, never shown. */
    public final Vector hidden = new Vector();

    private final StringBuffer text = new StringBuffer();
    private final Vector itemStarts = new Vector();
    private int selected = -1;
    private ImageBuffer buffer;
    private String referer;
    private String body;
    private HttpConnection http;
    private InputStream input;
    private int handle;
    private Thread loader;
    private long lastData;
    private long received;

    public PageSession() {
        left = 0;
        top = AppConfig.fontHeight(1) + 2;
        right = View.width;
        height = View.height - top;
        maxHeight = height;
    }

    public static int charWidth(char c) {
        return AppConfig.fonts[0].charWidth(c);
    }

    //------------------------------------------------------------------
    // building the text
    //------------------------------------------------------------------

    /** Starts a new page text. */
    public final synchronized void clear(String pageTitle) {
        title = AppConfig.nonNull(pageTitle);
        text.setLength(0);
        items.removeAllElements();
        hidden.removeAllElements();
        itemStarts.removeAllElements();
        selected = -1;
        link = null;
        scrollLine = 0;
    }

    public final void addLine(String line) {
        text.append(AppConfig.nonNull(line)).append('\n');
    }

    /** Adds an item as a line of its own that the user can select. */
    public final void addItem(Icons item) {
        itemStarts.addElement(new Integer(text.length()));
        items.addElement(item);
        addLine(item.alt);
    }

    /** Lays the built text out and shows it. */
    public final synchronized void finish() {
        textChars = text.toString().toCharArray();
        if (selected == -1 && !items.isEmpty())
            select(0, -1);
        refresh(true);
    }

    //------------------------------------------------------------------
    // layout and painting
    //------------------------------------------------------------------

    /** Breaks textChars into lines that fit between left and right. */
    public final synchronized void layoutText() {
        int w = right - left - 4;
        Vector starts = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        starts.addElement(new Integer(0));
        for (int i = 0; i < textChars.length; i++) {
            char c = textChars[i];
            if (c == '\n') {
                lineStart = i + 1;
                starts.addElement(new Integer(lineStart));
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            if (c == ' ')
                lastSpace = i;
            lineWidth += charWidth(c);
            if (lineWidth > w && i > lineStart) {
                lineStart = lastSpace > lineStart ? lastSpace + 1 : i;
                starts.addElement(new Integer(lineStart));
                lineWidth = 0;
                for (int k = lineStart; k <= i; k++)
                    lineWidth += charWidth(textChars[k]);
                lastSpace = -1;
            }
        }
        if (textChars.length > 0 && textChars[textChars.length - 1] == '\n')
            starts.removeElementAt(starts.size() - 1);
        totalLines = starts.size();
        lineStarts = new int[totalLines + 1];
        for (int i = 0; i < totalLines; i++)
            lineStarts[i] = ((Integer) starts.elementAt(i)).intValue();
        lineStarts[totalLines] = textChars.length;
        if (view != null)
            view.contentHeight = totalLines * lineHeight();
    }

    /** Counts the lines that fit in maxHeight. */
    public final void layoutLines() {
        visibleLines = Math.max(1, maxHeight / lineHeight());
    }

    public static int lineHeight() {
        return AppConfig.fontHeight(0) + 1;
    }

    /** Paints the lines from the given one on, the selected item highlighted. */
    public final synchronized void paintText(Graphics g, int first) {
        int lh = lineHeight();
        int selStart = selected >= 0 ? ((Integer) itemStarts.elementAt(selected)).intValue() : -1;
        for (int i = first; i < totalLines && i < first + visibleLines; i++) {
            int start = lineStarts[i];
            int end = lineStarts[i + 1];
            while (end > start && textChars[end - 1] == '\n')
                end--;
            int ly = top + (i - first) * lh;
            int item = itemAt(start);
            if (item != -1 && start >= selStart && selStart >= 0 && item == selected) {
                g.setColor(AppConfig.palette[64]);
                g.fillRect(left, ly, right - left, lh);
                g.setColor(0xffffff);
                x = left;
                y = ly;
                width = right - left;
            } else {
                g.setColor(item != -1 && mode != 2 ? 0x0000c0 : AppConfig.palette[77]);
            }
            g.setFont(AppConfig.fonts[0]);
            g.drawChars(textChars, start, end - start, left + 2, ly, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The item whose line holds the character, or -1. */
    private int itemAt(int offset) {
        for (int i = itemStarts.size(); --i >= 0;) {
            int start = ((Integer) itemStarts.elementAt(i)).intValue();
            if (start <= offset) {
                for (int k = start; k < offset; k++)
                    if (textChars[k] == '\n')
                        return -1;
                return i;
            }
        }
        return -1;
    }

    /** The item on the line, or -1. */
    public final int itemAtLine(int line) {
        return itemAt(lineStarts[line]);
    }

    private int lineOf(int offset) {
        int line = 0;
        while (line + 1 < totalLines && lineStarts[line + 1] <= offset)
            line++;
        return line;
    }

    /** Paints the page through its ImageBuffer. */
    public final synchronized void paint(Graphics g) {
        if (buffer == null || buffer.width != right - left || buffer.height != maxHeight)
            buffer = new ImageBuffer(this, right - left, maxHeight);
        Graphics bg = buffer.getImageFor(1, this).getGraphics();
        bg.setColor(AppConfig.themed ? AppConfig.palette[76] : 0xffffff);
        bg.fillRect(0, 0, buffer.width, buffer.height);
        bg.translate(-left, -top);
        paintText(bg, scrollLine);
        g.drawImage(buffer.getImageFor(1, this), left, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Paints the loading status line at the bottom of the page. */
    public final void drawStatus(Graphics g) {
        int h = AppConfig.fontHeight(0) + 2;
        int by = top + maxHeight - h;
        AppConfig.drawPanel(g, 0xffffe0, left, by, right - 1, h);
        g.setColor(0);
        AppConfig.drawString(g, 0, AppConfig.fit(0, AppConfig.concat4(AppConfig.getText(389), " ",
                AppConfig.formatSize(received), active ? "..." : ""), right - left - 4, false), left + 2, by + 1,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Lays the page out again when asked and repaints it. */
    public final void refresh(boolean relayout) {
        if (view != null) {
            right = View.width;
            maxHeight = View.height - top;
            height = maxHeight;
        }
        if (mode == 2 && view != null) {
            view.contentHeight = (RequestQueue.requests == null ? 0 : RequestQueue.requests.size()) * DownloadView.getRowHeight();
            // the rows show from 8 below the top down to the five lines of the selected task's details
            maxHeight -= 5 * (AppConfig.fontHeight(0) + 3) + 9;
            view.scrollY = 0;
        } else if (relayout) {
            layoutText();
            layoutLines();
        }
        View.refresh();
    }

    /** Selects an item (-1: none) and scrolls to a line (-1: keep). */
    public final void select(int item, int line) {
        selected = item < items.size() ? item : -1;
        link = selected >= 0 ? (Icons) items.elementAt(selected) : null;
        if (line >= 0)
            scrollLine = line;
        View.refresh();
    }

    /** Moves the selection to the next or previous item in view, or scrolls a line. */
    public final void move(int direction) {
        int first = scrollLine;
        int last = scrollLine + visibleLines;
        for (int i = selected + direction; i >= 0 && i < items.size(); i += direction) {
            int line = lineOf(((Integer) itemStarts.elementAt(i)).intValue());
            if (line >= first - 1 && line <= last) {
                select(i, line < first ? line : line >= last ? line - visibleLines + 1 : -1);
                return;
            }
            // items left behind the view are passed over, the ones ahead wait for the scroll
            if (direction > 0 ? line > last : line < first - 1)
                break;
        }
        int target = Math.max(0, Math.min(scrollLine + direction, totalLines - visibleLines));
        select(selected, Math.max(0, target));
    }

    /** Scrolls a screen up or down. */
    public final void page(int direction) {
        select(selected, Math.max(0, Math.min(scrollLine + direction * visibleLines, totalLines - visibleLines)));
    }

    /** The index of the selected item, or -1. */
    public final int selectedItem() {
        return selected;
    }

    //------------------------------------------------------------------
    // loading
    //------------------------------------------------------------------

    /** Loads an address: an internal page at once, a web page on a thread of its own. */
    public final void navigate(String address, String referer, String postBody) {
        stopLoading();
        url = AppConfig.normalize(address);
        this.referer = referer;
        body = postBody;
        errorMessage = null;
        if (url.startsWith("[")) {
            mode = 1;
            int id = AppConfig.parseInt(url.substring(1, url.length() - 1), 0);
            if (id == DOWNLOADS || id == DETAIL) {
                mode = 2;
                clear(Commands.all[Commands.DOWNLOADS].getLabel());
                if (view != null) {
                    view.statusShown = true;
                    view.listShown = id == DOWNLOADS;
                }
                refresh(true);
            } else {
                build(id);
            }
            Commands.setMode(this);
            return;
        }
        mode = 0;
        if (view != null)
            view.statusShown = false;
        Commands.setMode(this);
        active = true;
        loader = AppConfig.startThread(this);
    }

    /** Ends a load still running, so that its page does not replace the next one. */
    private void stopLoading() {
        Thread running = loader;
        if (running != null && running.isAlive() && running != Thread.currentThread()) {
            AppConfig.close(http);
            AppConfig.close(input);
            try {
                running.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Posts a form body to an address and shows the answer in this session. */
    public final void post(String action, String endpoint, String content) {
        AppConfig.postingPage = this;
        title = action;
        // the form page for Back; a chooser's page is no page to go back to
        if (Browser.instance.canvas == this)
            Browser.instance.remember();
        navigate(endpoint, url, content);
    }

    /** Loads the same address again. */
    public final void reconnect() {
        navigate(url, referer, body);
    }

    public final void run() {
        active = true;
        if (AppConfig.postingPage != this)
            AppConfig.loadingPage = this;
        Browser.instance.pendingSince = System.currentTimeMillis();
        received = 0;
        ResponseStream stream = new ResponseStream();
        stream.connection = this;
        stream.handle = handle = handle + 1;
        Browser.stream = stream;
        AppConfig.aborted = false;
        String address = url;
        try {
            byte[] data = null;
            for (int redirects = 0; data == null && redirects < 5; redirects++) {
                open(address);
                stream.status = status;
                String location = http.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    AppConfig.close(http);
                    address = resolve(address, location);
                    body = null;
                    continue;
                }
                if (status >= 400)
                    throw new IoFailureException(AppConfig.concat("HTTP ", String.valueOf(status)));
                input = http.openInputStream();
                data = readAll(stream);
            }
            url = address;
            page = new Icons(0, url, url);
            page.contentType = url;
            page.contentEncoding = "";
            page.setData(data);
            AppConfig.fromCache = false;
            show(data);
            page.lastModified = title;
            RequestQueue.lastUrl = url;
            RequestQueue.lastTitle = title;
            if (AppConfig.cacheEnabled && Browser.instance.cache != null)
                Browser.instance.cache.scheduleSave(page);
        } catch (Throwable e) {
            if (errorMessage == null)
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            if (!showSaved(address)) {
                clear(AppConfig.getText(37));
                addLine(stream.errorText());
                addLine(address);
                finish();
            }
        } finally {
            AppConfig.close(input);
            AppConfig.close(http);
            input = null;
            http = null;
            connected = false;
            View v = Browser.instance;
            if (v == null || v.editRequest != this)
                active = false;
            if (v != null)
                v.pendingSince = -1;
            if (AppConfig.postingPage == this) {
                AppConfig.postingPage = null;
                AppConfig.workDone(2);
            } else {
                AppConfig.workDone(1);
            }
            View.refresh();
        }
    }

    /** Opens the connection, sends the cookies and the body, and stores the cookies it gets. */
    private void open(String address) throws Exception {
        String host = hostOf(address);
        http = (HttpConnection) Connector.open(address, Connector.READ_WRITE);
        connected = true;
        http.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
        String cookie = CookieStore.getCookie(host);
        if (cookie != null)
            http.setRequestProperty("Cookie", cookie);
        if (referer != null && !referer.startsWith("["))
            http.setRequestProperty("Referer", referer);
        if (body != null) {
            byte[] bytes = AppConfig.toUtf8(body);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            OutputStream out = http.openOutputStream();
            out.write(bytes);
            out.close();
        }
        lastData = System.currentTimeMillis();
        Browser.instance.timer.schedule(new java.util.TimerTask() {
            public void run() {
                if (checkTimeout() || !active)
                    cancel();
            }
        }, 1000, 1000);
        status = http.getResponseCode();
        for (int i = 0; http.getHeaderFieldKey(i) != null; i++)
            if ("set-cookie".equalsIgnoreCase(http.getHeaderFieldKey(i)))
                CookieStore.setCookie(host, http.getHeaderField(i));
    }

    /** Reads the page body through the ResponseStream. */
    private static byte[] readAll(ResponseStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = stream.read(chunk, 0, chunk.length)) > 0)
            out.write(chunk, 0, n);
        return out.toByteArray();
    }

    /**
     * Serves a read of the ResponseStream from the connection. The bytes are
     * read here, so the stream's read loop must not wait afterwards: the
     * interrupt makes its wait return at once.
     */
    public final void fill(ResponseStream s) {
        try {
            int n = AppConfig.aborted ? -1 : input.read(s.buffer, s.offset, s.length);
            if (s.timedOut)
                throw new IoFailureException(s.errorText());
            lastData = System.currentTimeMillis();
            if (n > 0)
                received += n;
            s.length = n;
            s.buffer = null;
        } catch (Exception e) {
            errorMessage = e.toString();
            s.eof = true;
        }
        Thread.currentThread().interrupt();
    }

    /** Watchdog: closes a connection that got no data for the timeout. */
    public final boolean checkTimeout() {
        if (!active || !connected)
            return false;
        if (System.currentTimeMillis() - lastData > RequestQueue.timeoutMs) {
            if (Browser.stream != null && Browser.stream.connection == this)
                Browser.stream.timedOut = true;
            errorMessage = "Timeout";
            AppConfig.close(http);
            AppConfig.close(input);
            return true;
        }
        return false;
    }

    /** Commands on the request with the handle: 6 closes it. */
    public final void control(int requestHandle, int command) {
        if (requestHandle == handle && command == 6) {
            AppConfig.close(http);
            AppConfig.close(input);
        }
    }

    /** Shows a page that failed to load from the cache; false when it has none. */
    private boolean showSaved(String address) {
        ResourceCache cache = Browser.instance.cache;
        Object[] entry = cache == null || !ResourceCache.isBrowserIdle() ? null : cache.getEntry(TextUtil.normalize(address), "", true);
        if (entry == null || entry[0] == null)
            return false;
        DataInputStream in = (DataInputStream) entry[0];
        try {
            byte[] data = new byte[(in.readUnsignedByte() << 16) | in.readUnsignedShort()];
            in.readFully(data);
            AppConfig.fromCache = true;
            url = address;
            show(data);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            AppConfig.close(in);
            AppConfig.close(cache.entryConnection);
        }
    }

    /** Shows page data through the page renderer. */
    private void show(byte[] data) throws Exception {
        clear(url);
        PageRenderer.render(this, new String(data, "UTF-8"), url);
        finish();
    }

    static String hostOf(String address) {
        int start = address.indexOf("://") + 3;
        int end = address.indexOf('/', start);
        return address.substring(start, end == -1 ? address.length() : end);
    }

    /** An address relative to the page made absolute. */
    public static String resolve(String base, String ref) {
        if (ref.indexOf(':') > 0 && ref.indexOf(':') < 8)
            return ref;
        if (ref.startsWith("//"))
            return AppConfig.concat(base.substring(0, base.indexOf(':') + 1), ref);
        if (ref.startsWith("/"))
            return AppConfig.concat(base.substring(0, base.indexOf('/', base.indexOf("://") + 3) == -1 ? base.length()
                    : base.indexOf('/', base.indexOf("://") + 3)), ref);
        if (ref.startsWith("?") || ref.startsWith("#")) {
            int end = base.indexOf(ref.charAt(0));
            return AppConfig.concat(end == -1 ? base : base.substring(0, end), ref);
        }
        int query = base.indexOf('?');
        String dir = query == -1 ? base : base.substring(0, query);
        int slash = dir.lastIndexOf('/');
        if (slash < dir.indexOf("://") + 3)
            return AppConfig.concat3(dir, "/", ref);
        return AppConfig.concat(dir.substring(0, slash + 1), ref);
    }

    //------------------------------------------------------------------
    // internal pages and items
    //------------------------------------------------------------------

    /** Builds the internal page of the number. */
    private void build(int id) {
        if (id == BOOKMARKS) {
            SyncTree tree = AppConfig.bookmarks;
            String path = tree.pathOf(folderIndex);
            clear(tree.displayPath(folderIndex));
            if (!AppConfig.isRootPath(path))
                addItem(new Icons(Icons.UP, path, ".."));
            tree.allIndices = new Vector();
            for (int i = 0; i < tree.entries().size(); i++) {
                Object[] e = tree.rowAt(i);
                if (e == null || AppConfig.intAt(e, 5) == 82 || !AppConfig.normalizePath((String) e[9]).equals(AppConfig.normalizePath(path)))
                    continue;
                tree.allIndices.addElement(new Integer(i));
                boolean folder = SyncTree.isDirectoryEntry(e);
                Icons item = new Icons(Icons.BOOKMARK, (String) e[0], AppConfig.concat3(tree.indexOfSelection(i) != -1 ? "* " : "",
                        folder ? "+ " : "", folder ? AppConfig.baseName((String) e[1]) : (String) e[1]));
                item.query = String.valueOf(i);
                addItem(item);
            }
            if (AppConfig.hasText(tree.statusText)) {
                addLine("");
                addLine(tree.statusText);
            }
        } else if (id == SAVED) {
            ResourceCache cache = Browser.instance.cache;
            clear(Commands.all[Commands.SAVED].getLabel());
            for (int i = 0; cache != null && cache.entries != null && i < cache.entries.size(); i++) {
                Object[] e = (Object[]) cache.entries.elementAt(i);
                Icons item = new Icons(Icons.ENTRY, (String) e[1], AppConfig.concat3(cache.indexOfQueued(i) != -1 ? "* " : "",
                        AppConfig.hasText((String) e[4]) ? (String) e[4] : "", AppConfig.concat(" ", (String) e[1])));
                item.query = String.valueOf(i);
                addItem(item);
            }
        } else if (id == FILES && attributes == null) {
            // a files page reached by Back in another session: the file manager starts again
            new FileUtil().browse(null);
            return;
        } else if (id == FILES) {
            FileListScreen list = (FileListScreen) attributes.get("list");
            clear(AppConfig.concat3(list.getTitle(), " ", list.path == null ? "" : list.path));
            for (int i = 0; i < list.items.size(); i++) {
                Icons item = new Icons(Icons.PATH, (String) list.items.elementAt(i), (String) list.items.elementAt(i));
                item.query = String.valueOf(i);
                addItem(item);
            }
            finish();
            select(Math.min(list.selectedIndex, items.size() - 1), -1);
            if (selected >= 0 && visibleLines > 0)
                scrollLine = Math.max(0, Math.min(lineOf(((Integer) itemStarts.elementAt(selected)).intValue()), totalLines - visibleLines));
            return;
        } else {
            clear(AppConfig.getText(id));
            addLine(url);
        }
        finish();
    }

    /** Opens the internal page again with its current content. */
    public final void rebuild() {
        int line = scrollLine;
        int item = selected;
        navigate(url, referer, null);
        select(item >= 0 ? Math.min(item, items.size() - 1) : selected, Math.min(line, Math.max(0, totalLines - visibleLines)));
    }

    /** Acts on the selected item: follows a link, opens an entry, edits a field. */
    public final void activate() {
        if (link == null)
            return;
        int index = AppConfig.parseInt(link.query, -1);
        switch (link.kind) {
        case Icons.LINK:
            Browser.instance.open(link.source);
            break;
        case Icons.SMS:
            String number = link.source.substring(4);
            int q = number.indexOf('?');
            String message = q == -1 ? "" : AppConfig.getParam(number.substring(q + 1), "body");
            RequestQueue.updateCursorView();
            AppConfig.startThread(new SmsSender(q == -1 ? number : number.substring(0, q), TextUtil.decode(message)));
            break;
        case Icons.UP:
            AppConfig.bookmarks.takeLeafName(folderIndex);
            rebuild();
            break;
        case Icons.BOOKMARK:
            if (AppConfig.bookmarks.enterFolder(index, folderIndex))
                navigate(url, null, null);
            else
                Browser.instance.open(link.source);
            break;
        case Icons.ENTRY:
            Browser.instance.cache.toggleQueued(index);
            rebuild();
            break;
        case Icons.PATH:
            FileUtil.current.open(index);
            break;
        default:
            useField(link);
        }
    }

    /** Form fields: edits a text, picks a colour, chooses a file to send, or sends the form. */
    private void useField(Icons field) {
        String name = AppConfig.getParam(field.query, "n");
        String value = AppConfig.getParam(field.query, "c");
        View v = Browser.instance;
        if (field.kind == Icons.TEXT) {
            v.editRequest = this;
            active = true;
            v.edit(name, TextUtil.decode(value), 1);
        } else if (field.kind == Icons.COLOR) {
            v.picker = new MediaScreen(AppConfig.parseInt(value, 0), field.alt, this, right - left);
            View.refresh();
        } else if (field.kind == Icons.FILE) {
            FileUtil chooser = new FileUtil();
            chooser.form = form(field);
            chooser.form.uploadUrl = AppConfig.concat4(field.endpoint, field.endpoint.indexOf('?') == -1 ? "?" : "&", "upload=", name);
            chooser.browse(null);
        } else if (field.kind == Icons.SUBMIT) {
            Icons form = form(field);
            String body = formBody(field);
            // a GET form requests its action with the fields as the query
            if ("get".equals(field.form.properties)) {
                form.endpoint = AppConfig.concat3(form.endpoint, "?", body);
                body = null;
            }
            new WorkerThread(form, url, body).start();
        }
    }

    /** The form of a field: the page sends it to the field's endpoint. */
    private Icons form(Icons field) {
        Icons form = new Icons(0, url, title);
        form.client = this;
        form.endpoint = field.endpoint;
        return form;
    }

    /** The body of the submit's form: name=value of each of its fields. */
    private String formBody(Icons submit) {
        StringBuffer sb = new StringBuffer();
        Vector fields = new Vector();
        for (int i = 0; i < items.size() + hidden.size(); i++)
            fields.addElement(i < items.size() ? items.elementAt(i) : hidden.elementAt(i - items.size()));
        for (int i = 0; i < fields.size(); i++) {
            Icons f = (Icons) fields.elementAt(i);
            if (f.kind < Icons.TEXT || f.kind > Icons.HIDDEN || f.kind == Icons.FILE || f.form != submit.form
                    || f.kind == Icons.SUBMIT && f != link || AppConfig.getParam(f.query, "n").length() == 0)
                continue;
            String value = AppConfig.getParam(f.query, "c");
            if (f.kind == Icons.COLOR)
                value = AppConfig.concat("%23", AppConfig.toHex(AppConfig.parseInt(value, 0)));
            if (sb.length() > 0)
                sb.append('&');
            sb.append(AppConfig.getParam(f.query, "n")).append('=').append(value);
        }
        return sb.toString();
    }

    /** Puts an edited text into the field the editor was opened for. */
    public final void setFieldText(String value) {
        if (link != null && link.kind == Icons.TEXT) {
            link.query = AppConfig.concat3("n=", AppConfig.getParam(link.query, "n"), AppConfig.concat("&c=", TextUtil.encode(value)));
            showField();
        }
    }

    /** Shows the selected field's value, as its query holds it, in its line. */
    public final void showField() {
        String name = AppConfig.getParam(link.query, "n");
        String value = AppConfig.getParam(link.query, "c");
        link.alt = AppConfig.concat3(name, ": ", link.kind == Icons.COLOR ? AppConfig.concat("#", AppConfig.toHex(AppConfig.parseInt(value, 0)))
                : TextUtil.decode(value));
        int index = selected;
        rebuildText();
        select(index, -1);
    }

    /** Lays the items out again after one of them changed its label. */
    private void rebuildText() {
        StringBuffer old = new StringBuffer(text.toString());
        int shift = 0;
        for (int i = 0; i < items.size(); i++) {
            int start = ((Integer) itemStarts.elementAt(i)).intValue() + shift;
            int end = old.toString().indexOf('\n', start);
            String label = AppConfig.nonNull(((Icons) items.elementAt(i)).alt);
            old.delete(start, end).insert(start, label);
            itemStarts.setElementAt(new Integer(start), i);
            shift += label.length() - (end - start);
        }
        text.setLength(0);
        text.append(old.toString());
        textChars = text.toString().toCharArray();
        refresh(true);
    }
}
