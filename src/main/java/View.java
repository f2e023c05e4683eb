/*
 * Drives the main screen: a PageSession supplies the page, and keys and pointer presses go first
 * to an overlaid player, then to the colour picker, then to the download status page, and
 * otherwise to the page. Navigation through load, open and back keeps a stack of addresses and
 * passes through attach, which makes a session current, refreshes it and resets the commands.
 * Progress and status messages are painted as a centred box over the page while busy narrows the
 * commands. The editor, the settings form and the schedule date picker report back through the two
 * commandAction methods. editMode, editRequest and editedText carry an edit from edit through
 * applyEditor to resumeRequest.
 */
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * The main canvas: paints the current PageSession, the player or colour
 * picker drawn over it, soft keys, progress and status, and runs the
 * program's commands.
 */
public final class View extends Canvas implements CommandListener, ItemCommandListener {
    /**
     * The screen size as last reported to sizeChanged. It is static so that paintBase, toScreenX/Y
     * and the soft key layout can read it without an instance.
     */
    public static int width;
    public static int height;
    /**
     * Height of the soft key bar: the height of font 0 plus 4 pixels, recomputed on each size
     * change.
     */
    public static int softKeyHeight;
    /**
     * Set together with a non-null player, this sends paint, keys and every pointer event to the
     * player's panel instead of the page.
     */
    public static boolean overlayActive;
    public static boolean legacyDevice;
    /** The commands on the soft keys that the View draws itself. */
    public static int leftCommand = Commands.HIDE;
    public static int rightCommand = Commands.STOP_PLAYER;
    public static int selectCommand = Commands.PLAY;

    /**
     * The session on the screen, reassigned by attach and load. The key, pointer and command
     * handlers dereference it without a null check.
     */
    public PageSession canvas;
    /**
     * The session whose editor is open. In mode 1 (field editing) the caller sets it; in the other
     * modes edit sets it to the current page. resumeRequest and Cancel clear it.
     */
    public PageSession editRequest;
    public ResourceCache cache;
    public final Timer timer = new Timer();
    public ProgressTask pendingTask;
    public long lastKeyTime;
    public boolean menuShown = true;
    /**
     * -1 means nothing is pending; any other value makes paintBase draw the page's status line.
     */
    public long pendingSince = -1;
    public int scrollY;
    public int contentHeight;
    public boolean statusShown;
    public boolean listShown;
    /** A job shows its progress; its Cancel is the only command. */
    public boolean busy;
    /** The player and the colour picker drawn over the page. */
    public MediaScreen player;
    public MediaScreen picker;

    /**
     * Addresses for Back, with the most recent last; remember keeps empty addresses, status pages
     * and repeats of the last entry out.
     */
    private final Vector history = new Vector();
    private String progressText;
    private String progressTitle;
    private String statusText;
    /**
     * The editor mode as listed on edit; applyEditor and resumeRequest branch on it.
     */
    private int editMode;
    private String editedText;
    /**
     * Hit boxes of the left, centre and right soft keys as {x, y, width, height, command id}.
     * drawSoftKeys fills them and commandAt reads them.
     */
    private final int[][] softKeys = new int[3][];

    public View() {
        setCommandListener(this);
        // This runs before any session exists, so width, height and softKeyHeight are set before
        // the first attach lays out a page. The null check in sizeChanged covers this first call.
        sizeChanged(getWidth(), getHeight());
        canvas = new PageSession();
        attach(canvas);
    }

    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
        softKeyHeight = AppConfig.fontHeight(0) + 4;
        if (canvas != null)
            canvas.refresh(true);
    }

    //------------------------------------------------------------------
    // pages
    //------------------------------------------------------------------

    /** Makes the session the page on the screen. */
    public final void attach(PageSession session) {
        canvas = session;
        session.view = this;
        // Mode 2 is the status page; listShown narrows it to the one whose address equals the
        // downloads page text.
        statusShown = session.mode == 2;
        listShown = session.mode == 2 && session.url.equals(AppConfig.getText(PageSession.DOWNLOADS));
        // Leaving the status page stops the download view's progress timer.
        if (RequestQueue.cursor != null && session.mode != 2)
            RequestQueue.cursor.stopProgressTimer();
        session.refresh(true);
        if (listShown && RequestQueue.cursor != null)
            RequestQueue.cursor.scrollToSelected(); // the refresh scrolled the list to its top
        // The commands depend on the session's mode, so they are reset on every attach before the
        // View is shown.
        Commands.setMode(session);
        AppConfig.show(this);
    }

    public final void showCanvas(boolean relayout, PageSession session) {
        // attach already refreshes with relayout true; this second refresh uses the caller's flag.
        attach(session);
        session.refresh(relayout);
    }

    /** A new session for the address on the screen. */
    public final PageSession load(String url, String referer, int mode, String body, java.util.Hashtable attributes) {
        PageSession session = new PageSession();
        session.attributes = attributes;
        // a listing that replaces a listing is no page to go back to
        if (canvas == null || !canvas.url.equals(url))
            remember();
        // remember must still see the old page in canvas, so the new session is installed only
        // after it.
        canvas = session;
        session.view = this;
        session.navigate(url, referer, body);
        attach(session);
        return session;
    }

    /** Opens an address in the current session, remembering the page for Back. */
    public final void open(String url) {
        // An sms: address is not loaded. It becomes an SMS link on the current page and is
        // activated there, without touching history.
        if (url.startsWith("sms:")) {
            canvas.link = new Icons(Icons.SMS, url, url);
            canvas.activate();
            return;
        }
        // This is recorded before navigate replaces canvas.url, so Back returns to the page being
        // left.
        remember();
        canvas.navigate(url, canvas.url, null);
        attach(canvas);
    }

    /** Keeps the address of the page for Back before another page takes its place. */
    final void remember() {
        // With history [a, b] and the canvas on b, nothing is added; on c the list becomes [a, b,
        // c].
        if (canvas != null && canvas.url.length() > 0 && canvas.mode != 2
                && (history.isEmpty() || !history.lastElement().equals(canvas.url)))
            history.addElement(canvas.url);
    }

    private void back() {
        // Back with an empty history does nothing.
        if (history.isEmpty())
            return;
        // The latest address is popped and loaded without a referer. remember isn't called, so
        // Back never pushes the page it leaves, and repeated Back walks down the stack.
        String url = (String) history.lastElement();
        history.removeElementAt(history.size() - 1);
        canvas.navigate(url, null, null);
        attach(canvas);
    }

    /** Shows the page again as it is, closing progress and dialogs. */
    public final void resetView() {
        progressText = null;
        statusText = null;
        // This forces menuShown to true and rebuilds the command set for the current session.
        setMenuState(true, menuShown);
    }

    /** Builds an internal page again, for content that changed. */
    public final void refreshView() {
        // Only mode 1 pages are rebuilt from their data; other modes are just repainted.
        if (canvas.mode == 1)
            canvas.rebuild();
        repaint();
    }

    //------------------------------------------------------------------
    // progress and status
    //------------------------------------------------------------------

    public final void beginProgress(boolean modal, PageSession session) {
        // Empty strings rather than null make paint draw the progress box at once.
        progressText = "";
        progressTitle = "";
        busy = true;
        Commands.setMode(canvas);
        AppConfig.show(this);
    }

    public final void showProgress(String text, String title) {
        progressText = text;
        progressTitle = title;
        repaint();
    }

    public final void endProgress(boolean done, PageSession session) {
        // busy is cleared before setMenuState so the full command set returns. With done true, the
        // session is refreshed with relayout.
        progressText = null;
        busy = false;
        setMenuState(true, menuShown);
        if (done)
            session.refresh(true);
        repaint();
    }

    /** Shows a status message while the program waits, with Cancel to stop waiting. */
    public final void showStatus(String text) {
        // paint draws statusText only while progressText is null, so an open progress box hides
        // this message.
        statusText = text;
        busy = true;
        Commands.setMode(canvas);
        AppConfig.show(this);
        repaint();
    }

    /** Shows or hides the View's commands. */
    public final void setMenuState(boolean show, boolean wasShown) {
        // The flag is stored and the commands are rebuilt for the current session.
        menuShown = show;
        Commands.setMode(canvas);
    }

    /** Back to the page after a player or job: the commands come back. */
    public final void restore() {
        setMenuState(true, menuShown);
        repaint();
    }

    /** Leaves the finished track's panel before the next one starts. */
    public final void prepareNext() {
        player = null;
        overlayActive = false;
    }

    public final void cancelPendingTask() {
        AppConfig.cancelTask(pendingTask);
        pendingTask = null;
    }

    //------------------------------------------------------------------
    // painting
    //------------------------------------------------------------------

    protected final void paint(Graphics g) {
        // The player's panel takes the whole screen, so nothing else is painted beneath it.
        if (overlayActive && player != null) {
            player.drawPanel(g);
            return;
        }
        paintBase(g, 0);
        // The drawing order sets the stacking: page, then colour picker, then the progress or
        // status box, then the debug readout on top.
        if (picker != null)
            picker.drawColorPicker(g);
        if (progressText != null || statusText != null) {
            // Progress shows its title and text on separate lines; otherwise the status text is
            // shown. Lines wrap at width - 16, leaving 8 pixels on each side inside the frame.
            String[] lines = AppConfig.wrap(progressText != null ? AppConfig.concat3(progressTitle, "\n", progressText) : statusText, width - 16);
            // The box height is the wrapped line count times the font height plus 8. For example,
            // 3 lines of 12 pixels on a 320-pixel screen give h = 44 and a top edge at (320 - 44)
            // >> 1 = 138.
            int h = lines.length * AppConfig.fontHeight(0) + 8;
            AppConfig.drawFrame(g, 4, (height - h) >> 1, width - 9, h, true);
            g.setColor(AppConfig.palette[77]);
            for (int i = 0; i < lines.length; i++)
                AppConfig.drawString(g, 0, lines[i], 8, ((height - h) >> 1) + 4 + i * AppConfig.fontHeight(0), Graphics.TOP | Graphics.LEFT);
        }
        if (AppConfig.debugLevel == 2)
            drawDebug(g, 0);
    }

    /** Paints the page on the screen; part 1 paints the background alone. */
    public static void paintBase(Graphics g, int part) {
        // This is static and reads the page through Browser.instance, so it paints only the
        // background until that View exists.
        View v = Browser.instance;
        g.setColor(AppConfig.themed ? AppConfig.palette[76] : 0xffffff);
        g.fillRect(0, 0, width, height);
        // Part 1, a missing View or a missing session all stop after the background fill.
        if (part == 1 || v == null || v.canvas == null)
            return;
        // On the status page the download view is drawn in place of the session's own content.
        if (v.canvas.mode == 2 && RequestQueue.cursor != null)
            RequestQueue.cursor.paint(g);
        else {
            v.canvas.paint(g);
            if (v.pendingSince != -1)
                v.canvas.drawStatus(g);
        }
        // The header band is as tall as the page's top offset and shaded from palette entry 40 to
        // 17. The title is drawn over it in white, cut to fit width - 4.
        fillGradient(g, 0, 0, width, v.canvas.top, AppConfig.palette[40], AppConfig.palette[17]);
        g.setColor(0xffffff);
        AppConfig.drawString(g, 1, AppConfig.fit(1, v.canvas.title, width - 4, false), 2, 1, Graphics.TOP | Graphics.LEFT);
    }

    public static void refresh() {
        if (Browser.instance != null)
            Browser.instance.repaint();
    }

    public static boolean isForeground() {
        return Browser.display.getCurrent() == Browser.instance;
    }

    /** A vertical gradient from the top colour to the bottom one. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int i = 0; i < h; i++) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = top >> shift & 0xff;
                int b = bottom >> shift & 0xff;
                // Blue (shift 0), green (8) and red (16) are interpolated separately, and the top
                // byte is dropped. For example, top 0x000000 and bottom 0x0000ff with h = 3 give
                // blue 0, 127, 255. Math.max keeps h = 1 from dividing by zero, so one line of the
                // top colour is drawn.
                c |= (a + (b - a) * i / Math.max(1, h - 1)) << shift;
            }
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** A row of the status page: a translucent fill and a border. */
    public final void drawRow(Graphics g, int x, int y, int w, int h, int fillTop, int fillBottom, int border, boolean rounded) {
        // Rows above the middle take fillTop and the rest take fillBottom. With h = 5, h / 2 = 2,
        // so rows 0 and 1 are fillTop and rows 2 to 4 fillBottom. The image is created with alpha
        // processing, so the alpha bytes are kept.
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = i / w < h / 2 ? fillTop : fillBottom;
        // as an image: the emulator's drawRGB ignores the translation and the alpha
        g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        // setColor takes RGB only, so the border's alpha byte is masked off.
        g.setColor(border & 0xffffff);
        if (rounded)
            g.drawRoundRect(x, y, w - 1, h - 1, 4, 4);
        else
            g.drawRect(x, y, w - 1, h - 1);
    }

    public final void scrollTo(int x, int y) {
        // Negative targets are clamped to 0; no upper limit is applied here.
        scrollY = Math.max(0, y);
        repaint();
    }

    /** Free memory in a corner, for debugging. */
    public static void drawDebug(Graphics g, int corner) {
        // Corner 0 anchors the text at the left edge, and any other value at the right edge.
        String s = AppConfig.formatSize(Runtime.getRuntime().freeMemory());
        g.setColor(0xff0000);
        AppConfig.drawString(g, 0, s, corner == 0 ? 0 : width, 0, Graphics.TOP | (corner == 0 ? Graphics.LEFT : Graphics.RIGHT));
    }

    /** Draws soft key labels of the three commands; commandAt finds them by position. */
    public final void drawSoftKeys(Graphics g, int left, int right, int center) {
        // The three command ids are recorded in the static fields before drawing.
        leftCommand = left;
        rightCommand = right;
        selectCommand = center;
        int y = height - softKeyHeight;
        AppConfig.drawPanel(g, AppConfig.palette[48], 0, y, width - 1, softKeyHeight);
        int[] ids = { left, center, right };
        int[] anchors = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT };
        for (int i = 0; i < 3; i++) {
            String label = Commands.all[ids[i]].getLabel();
            int w = AppConfig.stringWidth(0, label);
            // The left label starts at x 2, the centre label is centred on the middle, and the
            // right label ends 2 pixels from the edge. The hit box turns these anchors into a left
            // edge: x, x - w / 2 and x - w.
            int x = i == 0 ? 2 : i == 1 ? width >> 1 : width - 2;
            g.setColor(0);
            AppConfig.drawString(g, 0, label, x, y + 2, Graphics.TOP | anchors[i]);
            softKeys[i] = new int[] { i == 0 ? x : i == 1 ? x - w / 2 : x - w, y, w, softKeyHeight, ids[i] };
        }
    }

    public final Object commandAt(int x, int y) {
        for (int i = 0; i < 3; i++)
            if (AppConfig.contains(x, y, softKeys[i]))
                return Commands.all[softKeys[i][4]];
        return null;
    }

    public static int toScreenX(int x, int y) {
        // Clamps x into 0 .. width - 1; for example, -5 becomes 0 and width becomes width - 1.
        return Math.max(0, Math.min(x, width - 1));
    }

    public static int toScreenY(int x, int y) {
        return Math.max(0, Math.min(y, height - 1));
    }

    //------------------------------------------------------------------
    // keys and pointer
    //------------------------------------------------------------------

    /** The game action of a key, or the key code itself for keys without one. */
    public final int getAction(int key) {
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for codes that aren't valid keys.
            // Those codes, and keys whose game action is 0, fall back to the raw code.
            action = getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        return action != 0 ? action : key;
    }

    /** Raw codes of phones' navigation keys as game actions. */
    public final int mapAction(int action) {
        // The raw codes -1 to -5 become UP, DOWN, LEFT, RIGHT and FIRE, so the handlers test game
        // actions only. Any other value passes through unchanged.
        switch (action) {
        case -1:
            return UP;
        case -2:
            return DOWN;
        case -3:
            return LEFT;
        case -4:
            return RIGHT;
        case -5:
            return FIRE;
        default:
            return action;
        }
    }

    public final String getKeyLabel(int key) {
        try {
            // getKeyName also throws IllegalArgumentException for invalid codes, and the number
            // itself then serves as the label.
            return getKeyName(key);
        } catch (IllegalArgumentException e) {
            return String.valueOf(key);
        }
    }

    protected final void keyPressed(int key) {
        // This is recorded before any routing, so every key counts as activity even when the
        // player or the picker takes it.
        lastKeyTime = System.currentTimeMillis();
        AppConfig.onKeyActivity();
        if (overlayActive && player != null) {
            player.keyPressed(key);
            return;
        }
        // The mapping runs after getAction, so a code without a game action that falls in -1 to -5
        // still becomes a direction or FIRE.
        int action = mapAction(getAction(key));
        if (picker != null) {
            // FIRE or the raw codes -6 and -7 close the picker and return to the form field; any
            // other key adjusts the colour.
            if (action == FIRE || key == -6 || key == -7) {
                picker = null;
                canvas.showField();
            } else
                picker.adjustColor(action);
            return;
        }
        DownloadView status = RequestQueue.cursor;
        // On the status page, UP and DOWN move the selection and keep it scrolled into view. FIRE
        // toggles the detailed view, but only when there is a current task.
        if (canvas.mode == 2 && status != null) {
            if (action == UP || action == DOWN) {
                status.selectedIndex += action == UP ? -1 : 1;
                status.scrollToSelected();
            } else if (action == FIRE && RequestQueue.currentTask() != null) {
                status.detailed = !status.detailed;
                showTask();
            }
            repaint();
            return;
        }
        // UP and DOWN go to canvas.move with -1 or +1, LEFT and RIGHT to canvas.page, and FIRE to
        // canvas.activate; other keys are ignored.
        if (action == UP || action == DOWN)
            canvas.move(action == UP ? -1 : 1);
        else if (action == LEFT || action == RIGHT)
            canvas.page(action == LEFT ? -1 : 1);
        else if (action == FIRE)
            canvas.activate();
    }

    protected final void keyRepeated(int key) {
        // A held key repeats the whole press handling, including the activity time stamp.
        keyPressed(key);
    }

    protected final void pointerPressed(int x, int y) {
        if (overlayActive && player != null) {
            player.pointerPressed(x, y);
            return;
        }
        if (picker != null) {
            picker.pointerPressed(x, y);
            return;
        }
        DownloadView status = RequestQueue.cursor;
        if (canvas.mode == 2 && status != null) {
            // The hit test takes y relative to the page top. Any result other than -1 refreshes
            // the status page for the current task.
            if (status.hitTest(x, y - canvas.top) != -1)
                showTask();
            repaint();
            return;
        }
        // The tapped line is the scroll offset plus the whole lines below the page top. For
        // example, top 20, line height 15, scrollLine 4 and y 65 give 4 + 45 / 15 = 7.
        int line = canvas.scrollLine + (y - canvas.top) / PageSession.lineHeight();
        // A tap above the page top or past the last line gives -1. That value is passed to select,
        // and nothing is activated.
        int item = y >= canvas.top && line < canvas.totalLines ? canvas.itemAtLine(line) : -1;
        canvas.select(item, -1);
        if (item != -1)
            canvas.activate();
    }

    protected final void pointerDragged(int x, int y) {
        // Drags and releases go only to the player panel or the picker; pages react to presses
        // alone.
        if (overlayActive && player != null)
            player.pointerDragged(x, y);
        else if (picker != null)
            picker.pointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (overlayActive && player != null)
            player.pointerReleased(x, y);
        else if (picker != null)
            picker.pointerReleased(x, y);
    }

    /** Shows the selected task on the status page, with its transfer when it runs. */
    private void showTask() {
        // The current task becomes AppConfig.selection, which ProgressTask's status job reads. The
        // progress timer is then stopped and restarted around announce.
        AppConfig.selection = RequestQueue.currentTask();
        RequestQueue.cursor.stopProgressTimer();
        RequestQueue.cursor.announce();
        RequestQueue.cursor.startProgressTimer();
    }

    //------------------------------------------------------------------
    // the editor
    //------------------------------------------------------------------

    /** Opens the editor; mode 0 an address to go to, 1 a form field, 2 an address to download, 3 a folder name. */
    public final void edit(String title, String text, int mode) {
        editMode = mode;
        // In mode 1 the caller must already have set editRequest to the session that owns the
        // field.
        if (mode != 1)
            editRequest = canvas;
        editRequest.active = true;
        editRequest.status = 0;
        // Addresses get URL input. A field whose link properties are "tel" gets a phone number
        // field, and any other field gets free text.
        int constraints = mode != 1 ? TextField.URL : "tel".equals(editRequest.link.properties) ? TextField.PHONENUMBER : TextField.ANY;
        BrowserState editor = new BrowserState(title, text, 4096, 1024, constraints, true);
        int[] ids = { Commands.OK, Commands.CANCEL, Commands.NEXT_PAGE, Commands.PREVIOUS_PAGE, Commands.MARK_TEXT,
                Commands.COPY_TEXT, Commands.INSERT_LAST, Commands.CLEAR_HISTORY, Commands.TO_CLIPBOARD,
                Commands.FROM_CLIPBOARD, Commands.TRANSLIT, Commands.TRANSLIT_BACK };
        for (int i = 0; i < ids.length; i++)
            editor.addCommand(Commands.all[ids[i]]);
        editor.setCommandListener(this);
        AppConfig.show(editor);
    }

    /** Takes the editor's text for the request that opened it. */
    public final void applyEditor(BrowserState editor) {
        // Only field edits are written back at once. Addresses and folder names wait in editedText
        // for resumeRequest.
        editedText = editor.getFormattedText();
        if (editMode == 1)
            editRequest.setFieldText(editedText);
    }

    /** Goes on with the request after the editor: loads or downloads the address, or shows the page. */
    public final void resumeRequest() {
        PageSession request = editRequest;
        // editRequest is cleared and the View shown before acting, so a load started below runs on
        // the screen's current session.
        editRequest = null;
        request.active = false;
        AppConfig.show(this);
        // Empty text does nothing in any mode. Mode 3 adds a kind 12 entry named by the text with
        // a trailing slash.
        if (editMode == 0 && AppConfig.hasText(editedText))
            open(editedText);
        else if (editMode == 3 && AppConfig.hasText(editedText))
            addBookmark(AppConfig.getText(903), AppConfig.concat(editedText, "/"), 12);
        else if (editMode == 2 && AppConfig.hasText(editedText))
            download(AppConfig.normalize(editedText));
    }

    private void editorCommand(int id, BrowserState editor) {
        switch (id) {
        case Commands.OK:
            // OK leaves the editor through BrowserState, and no text is applied in this method.
            editor.returnToBrowser();
            break;
        case Commands.CANCEL:
            // Cancel drops the request without calling resumeRequest, so nothing is loaded,
            // downloaded or added.
            editRequest.active = false;
            editRequest = null;
            AppConfig.show(this);
            break;
        case Commands.NEXT_PAGE:
            editor.nextPage();
            break;
        case Commands.PREVIOUS_PAGE:
            editor.previousPage();
            break;
        case Commands.MARK_TEXT:
            if (BrowserState.isSelectionActive())
                editor.cutSelection(true);
            else
                editor.markSelection();
            break;
        case Commands.COPY_TEXT:
            editor.commitToHistory(true);
            break;
        case Commands.INSERT_LAST:
            editor.insertHistoryItem(true);
            break;
        case Commands.CLEAR_HISTORY:
            BrowserState.clearHistory();
            break;
        case Commands.TO_CLIPBOARD:
            editor.saveClipboard();
            break;
        case Commands.FROM_CLIPBOARD:
            editor.pasteClipboard();
            break;
        default:
            // Of the commands edit adds, only TRANSLIT and TRANSLIT_BACK reach this branch, and
            // the flag picks the direction.
            editor.transliterateText(id == Commands.TRANSLIT);
        }
    }

    //------------------------------------------------------------------
    // commands
    //------------------------------------------------------------------

    public final void commandAction(Command c, Displayable d) {
        // The displayable's type picks the handler: the editor first, then the schedule form, then
        // the settings form. Only the View's own commands reach the switch.
        int id = Commands.idOf(c);
        if (d instanceof BrowserState) {
            editorCommand(id, (BrowserState) d);
            return;
        }
        if (d instanceof Form && ((Form) d).get(0) instanceof DateField) {
            // the schedule form's commands are its date field's
            commandAction(c, ((Form) d).get(0));
            return;
        }
        if (d instanceof Form) {
            // Any other form is the settings form: OK applies it, and every command returns to the
            // View.
            if (id == Commands.OK)
                applySettings((Form) d);
            AppConfig.show(this);
            return;
        }
        switch (id) {
        case Commands.GOTO:
            edit(Commands.all[Commands.GOTO].getLabel(), canvas.mode == 0 ? canvas.url : "http://", 0);
            break;
        case Commands.DOWNLOAD_ADDRESS:
            edit(Commands.all[Commands.DOWNLOAD_ADDRESS].getLabel(), "http://", 2);
            break;
        case Commands.BACK:
            // In command mode 3, Back goes to the file browser's own back instead of the page
            // history.
            if (Commands.currentMode == 3 && FileUtil.current != null)
                FileUtil.current.back();
            else
                back();
            break;
        case Commands.RELOAD:
            canvas.reconnect();
            break;
        case Commands.BOOKMARKS:
            open(AppConfig.getText(PageSession.BOOKMARKS));
            break;
        case Commands.SAVED:
            open(AppConfig.getText(PageSession.SAVED));
            break;
        case Commands.DOWNLOADS:
            // The page being left is remembered first, and the download view starts in its
            // non-detailed form with the current task selected.
            remember();
            RequestQueue.updateCursorView();
            RequestQueue.cursor.detailed = false;
            showTask();
            attach(canvas);
            break;
        case Commands.FILES:
            new FileUtil().browse(null);
            break;
        case Commands.SCREENSHOT:
            FileUtil.saveScreenshot();
            break;
        case Commands.KEYTEST:
            AppConfig.show(new MediaScreen((byte) 0));
            break;
        case Commands.SETTINGS:
            settings();
            break;
        case Commands.EXIT:
            new WorkerThread(canvas).start();
            break;
        case Commands.DOWNLOAD_LINK:
            download(Commands.target());
            break;
        case Commands.SAVE_PAGE:
        case Commands.SAVE_LINK:
            // Saving the page clears the selection first, so Commands.target is read with nothing
            // selected. The file goes under storageRoot with a sanitized name; for example, a:b?c
            // becomes a_b_c.
            if (id == Commands.SAVE_PAGE)
                canvas.select(-1, -1);
            String source = Commands.target();
            new WorkerThread(canvas, AppConfig.concat(AppConfig.storageRoot, TextUtil.sanitize(FileUtil.nameOf(source)))).start();
            break;
        case Commands.CANCEL_JOB:
            if (WorkerThread.current != null) {
                // no exit: back to the page
                AppConfig.busyFlags = 0;
                AppConfig.wake(WorkerThread.current);
                statusText = null;
                busy = false;
                Commands.setMode(canvas);
            }
            // This is set even without a worker, so a running file operation or sync sees the
            // cancel too.
            FileUtil.cancelled = true;
            if (FileUtil.current != null && FileUtil.current.sync != null)
                FileUtil.current.sync.cancel();
            break;
        default:
            pageCommand(id);
        }
    }

    /**
     * Maps the index of the sound choice to the stored sound mode; choice 3, Sound file, stores 4.
     */
    private static final int[] SOUND_MODES = { 0, 1, 2, 4 };

    /** The settings form: screenshot format, alert sound, its file and volume, when to alert, and options. */
    private void settings() {
        Form f = new Form(Commands.all[Commands.SETTINGS].getLabel());
        ChoiceGroup shot = new ChoiceGroup("Screenshot", ChoiceGroup.EXCLUSIVE, new String[] { "PNG", "BMP" }, null);
        shot.setSelectedIndex(AppConfig.screenshotBmp ? 1 : 0, true);
        ChoiceGroup sound = new ChoiceGroup("Alert sound", ChoiceGroup.EXCLUSIVE, new String[] { "None", "Tone", "Tone sequence", "Sound file" }, null);
        for (int i = 0; i < SOUND_MODES.length; i++)
            sound.setSelectedIndex(i, SOUND_MODES[i] == RequestQueue.soundMode);
        ChoiceGroup options = new ChoiceGroup("Options", ChoiceGroup.MULTIPLE, new String[] { "Vibrate", "Confirm exit", "Play next track" }, null);
        options.setSelectedFlags(new boolean[] { RequestQueue.vibrateOn, AppConfig.confirmExit, AppConfig.autoPlayNext });
        f.append(shot);
        f.append(sound);
        f.append(new TextField("Sound file", AppConfig.nonNull(RequestQueue.alertSoundFile), 256, TextField.ANY));
        // The gauge runs from 0 to 10 in steps of ten volume points. A volume of 75 shows as 7 and
        // is saved back as 70.
        f.append(new Gauge("Alert volume", true, 10, RequestQueue.alertVolume / 10));
        ChoiceGroup when = new ChoiceGroup("Alert after", ChoiceGroup.EXCLUSIVE, new String[] { "Each download", "The last download" }, null);
        when.setSelectedIndex(RequestQueue.alertAfter, true);
        f.append(when);
        f.append(options);
        f.addCommand(Commands.all[Commands.OK]);
        f.addCommand(Commands.all[Commands.CANCEL]);
        f.setCommandListener(this);
        AppConfig.show(f);
    }

    private void applySettings(Form f) {
        // Items are read by position, so this order must match the append order in settings:
        // screenshot 0, sound 1, file 2, volume 3, when 4, options 5.
        AppConfig.screenshotBmp = ((ChoiceGroup) f.get(0)).getSelectedIndex() == 1;
        RequestQueue.soundMode = SOUND_MODES[((ChoiceGroup) f.get(1)).getSelectedIndex()];
        // Both alert file fields take the same text.
        RequestQueue.alertSoundFile = RequestQueue.alertSoundFileAlt = ((TextField) f.get(2)).getString();
        RequestQueue.alertVolume = ((Gauge) f.get(3)).getValue() * 10;
        RequestQueue.alertAfter = ((ChoiceGroup) f.get(4)).getSelectedIndex();
        boolean[] flags = new boolean[3];
        ((ChoiceGroup) f.get(5)).getSelectedFlags(flags);
        RequestQueue.vibrateOn = flags[0];
        AppConfig.confirmExit = flags[1];
        AppConfig.autoPlayNext = flags[2];
        AppConfig.saveState();
    }

    /** The commands of the bookmarks, downloads, files and saved pages pages. */
    private void pageCommand(int id) {
        SyncTree tree = AppConfig.bookmarks;
        // The selected link's query holds an entry index; no link or an unparsable query gives -1.
        int index = canvas.link == null ? -1 : AppConfig.parseInt(canvas.link.query, -1);
        DownloadItem task = Commands.currentMode == 2 ? RequestQueue.currentTask() : null;
        // The command mode times 100 plus the id gives one key per mode and command; for example,
        // mode 2 with STOP gives 200 + STOP. The keys stay distinct only while every command id is
        // below 100.
        switch (Commands.currentMode * 100 + id) {
        case 100 + Commands.ADD_PAGE:
            // The last loaded address is added as kind 8, named by its title when there is one.
            if (AppConfig.hasText(RequestQueue.lastUrl))
                addBookmark(RequestQueue.lastUrl, AppConfig.hasText(RequestQueue.lastTitle) ? RequestQueue.lastTitle : RequestQueue.lastUrl, 8);
            break;
        case 100 + Commands.ADD_FOLDER:
            edit(Commands.all[Commands.ADD_FOLDER].getLabel(), "", 3);
            break;
        case 100 + Commands.MARK:
            // Only a bookmark entry can be marked, but the page is rebuilt either way.
            if (index != -1 && canvas.link.kind == Icons.BOOKMARK)
                tree.toggleSelection(index);
            canvas.rebuild();
            break;
        case 100 + Commands.SELECT_ALL:
            tree.selectAll();
            canvas.rebuild();
            break;
        case 100 + Commands.DELETE:
            // This runs only with a marking or a selected bookmark, and then the whole list is
            // saved.
            if (tree.hasSelection || index != -1 && canvas.link.kind == Icons.BOOKMARK) {
                tree.applySelected(index, canvas.folderIndex, true);
                AppConfig.saveList(tree.entries(), true);
            }
            canvas.rebuild();
            break;
        case 100 + Commands.STATUS:
            Commands.showInfo(Commands.all[Commands.STATUS].getLabel(), tree.buildStatus());
            break;
        case 100 + Commands.EXPORT:
        case 100 + Commands.IMPORT:
            // Export and import run as file jobs 27 and 28.
            new FileUtil().startSync(id == Commands.EXPORT ? 27 : 28);
            break;
        case 200 + Commands.PAUSE:
            // pausing holds the task until it is resumed; pause() would only requeue it
            if (task != null && (task.isActive() || task.isWaiting()))
                task.stop();
            else if (task != null)
                task.resume();
            break;
        case 200 + Commands.STOP:
            if (task != null)
                task.stop();
            break;
        case 200 + Commands.REMOVE:
            // a finished task keeps its file; an unfinished one drops its partial file
            RequestQueue.removeTask(-1, task != null && !task.isDone());
            break;
        case 200 + Commands.SCHEDULE:
            // The date picker's commands come back through commandAction(Command, Item).
            if (task != null)
                RequestQueue.showDatePicker();
            break;
        case 200 + Commands.DETAILS:
            if (task == null)
                break;
            // Toggles between the list and the detailed view; without a task nothing changes.
            RequestQueue.cursor.detailed = !RequestQueue.cursor.detailed;
            showTask();
            break;
        case 200 + Commands.QUEUE_SIZE:
            // The queue size dialog opens only when a list of pending requests exists.
            if (RequestQueue.pendingTasks != null)
                RequestQueue.showQueueSize();
            break;
        case 400 + Commands.QUEUE_ALL:
            cache.queueAll();
            canvas.rebuild();
            break;
        case 400 + Commands.DELETE:
            // Deletion runs in the cache, and waitForCache holds until it is idle before the list
            // is rebuilt.
            cache.deleteQueued();
            waitForCache();
            break;
        case 400 + Commands.REMOVE_ONE:
            if (index != -1) {
                Object[] e = (Object[]) cache.entries.elementAt(index);
                // scheduleRemove takes the address and the key that findEntry compares as elements 0 and 4
                cache.scheduleRemove(new Object[] { e[1], null, null, null, e[2] });
                waitForCache();
            }
            break;
        default:
            // Any other pair goes to the file browser in mode 3 and is ignored elsewhere. Every
            // command ends with a repaint.
            if (Commands.currentMode == 3 && FileUtil.current != null)
                FileUtil.current.command(id);
        }
        repaint();
    }

    /** Shows the saved pages again once the cache has done its job. */
    private void waitForCache() {
        // Waits through AppConfig.waitOn on this View, in steps of 20, until the cache reports
        // idle. The calling thread is held the whole time.
        while (!ResourceCache.isBrowserIdle())
            AppConfig.waitOn(this, 20);
        canvas.rebuild();
    }

    /** Adds a bookmark or folder to the folder on the bookmarks page. */
    private void addBookmark(String url, String name, int kind) {
        SyncTree tree = AppConfig.bookmarks;
        // The entry goes into the folder currently selected on the bookmarks page.
        String path = tree.pathOf(canvas.folderIndex);
        Object[] e = AppConfig.newEntry(true, true);
        e[0] = url;
        // Kind 12 entries get a name made unique within the folder's path; other kinds keep the
        // name given.
        e[1] = kind == 12 ? tree.uniqueName(name, path) : name;
        e[3] = new Integer(kind);
        e[9] = path;
        // The hash is computed after the fields are set and before the entry joins the tree. The
        // list is then sorted and saved whole.
        AppConfig.updateHash(e);
        tree.putObject(e);
        AppConfig.sortEntries(tree.entries(), tree.entries().size());
        AppConfig.saveList(tree.entries(), true);
        canvas.rebuild();
    }

    /** Adds a download of the address to the queue, or to the waiting requests when it is full, and shows the list. */
    public final void download(String url) {
        // Element 0 is the address, 1 its file name, 2 the page it came from and 10 the retry
        // count; the rest start empty or "false".
        String[] item = { url, FileUtil.nameOf(url), canvas.url, "", "false", "false", "false", "", "false", "",
                String.valueOf(RequestQueue.maxRetries) };
        // The queue counts as full once active plus ready tasks reach threshold. With threshold 3,
        // 2 active tasks and 1 ready one, the request goes to the waiting list.
        if (RequestQueue.countActive() + RequestQueue.countReady() >= RequestQueue.threshold) {
            // the queue is full: the request waits until a task ends
            RequestQueue.enqueueStrings(item);
            RequestQueue.hasPending = true;
            RequestQueue.showQueueSize();
            return;
        }
        RequestQueue.addTask(item, true, -1);
        // Opens the downloads list as if its command had been chosen. Passing the View as the
        // displayable skips the form branches.
        commandAction(Commands.all[Commands.DOWNLOADS], this);
    }

    /** The date picker of a task's schedule: OK sets its start time. */
    public final void commandAction(Command c, Item item) {
        DownloadItem task = RequestQueue.currentTask();
        // Only OK with a current task and a picked date schedules a start; any command returns to
        // the View.
        if (Commands.idOf(c) == Commands.OK && task != null) {
            Date date = ((DateField) item).getDate();
            if (date != null) {
                task.schedule(date.getTime());
                // After scheduling, the queue's refresh timer is started.
                RequestQueue.startRefreshTimer(false);
            }
        }
        AppConfig.show(this);
        repaint();
    }
}
