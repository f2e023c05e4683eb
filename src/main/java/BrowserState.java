/*
 * Edits a long text in a TextBox one page at a time: the full text lives in a StringBuffer, and
 * the box shows only the pageSize characters starting at (pageIndex - 1) * pageSize. Methods that
 * read or reshape the text, such as getFormattedText and nextPage, first call refreshWindow to
 * merge the box's visible contents back into the buffer. They then change the buffer or page index
 * and call applyPage to redraw the window. The selection flag, length counters, lastText, history
 * and clipboard are static, so every instance shares them. cutSelection and commitToHistory fill
 * lastText and history, and insertHistoryItem reads lastText back.
 */
import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class BrowserState extends TextBox {
    /**
     * Text most recently copied by cutSelection or commitToHistory; insertHistoryItem inserts it.
     */
    public static String lastText = "";
    /**
     * Shared list of copied texts, with the newest at index 0; created by the constructor,
     * addToHistory or clearHistory if still null.
     */
    public static Vector history;
    private static String clipboard = "";
    /**
     * Size the platform accepted in the latest constructor call, after any halving by setMaxSize.
     */
    public static int maxSizeApplied;
    private static boolean selectionActive;
    /**
     * Length of the full text as of the last setText, applyPage or direct insert; markSelection
     * compares it with measureText to detect edits in the box that have not been merged yet.
     */
    private static int cachedLength;
    /**
     * Value of cachedLength captured by markSelection; cutSelection completes only if the merged
     * length still equals it.
     */
    private static int savedLength;
    /**
     * Replacement strings kept in step with the Cyrillic letter string in transliterateText, so
     * entry k belongs to letter k.
     */
    private static final String[] transliterationTable = AppConfig.split("",
	    33, '\0');
    public int lastAction;
    public boolean modified;
    private String title;
    private final String originalTitle;
    /**
     * Full text across all pages; the TextBox itself holds only the current page window.
     */
    private StringBuffer text;
    private int maxSize;
    private final int pageSize;
    private int pageCount;
    private int pageIndex;
    /**
     * Selection bounds as absolute indexes into the full text: the page-relative caret plus the
     * page start.
     */
    private int selStart;
    private int selEnd;
    /**
     * Caret stored by saveCaret and returned once by the next getCaretPosition; -1 means nothing
     * is stored.
     */
    private int pendingCaret = -1;

    public BrowserState(String originalTitle, String content, int size, int pageSize, int constraints, boolean useTicker) {
	// With useTicker and hideTitles both set, the box gets no title; the title is kept in the
	// field instead and may be shown as a ticker.
	super(useTicker && AppConfig.hideTitles ? null : originalTitle, "", size, constraints);
	this.originalTitle = originalTitle;
	if (useTicker && AppConfig.hideTitles) {
	    title = originalTitle;
	    if (AppConfig.showTicker) {
		setTicker(new Ticker(AppConfig.convertText(originalTitle)));
	    }
	}
	maxSizeApplied = setMaxSize(size);
	this.pageSize = pageSize;
	if (history == null)
	    history = new Vector<>(0);
	// pageIndex is still 0 here, so caretOffset(true) yields -pageSize and applyPage clamps the
	// window start to 0, showing the first page.
	setText(AppConfig.convertText(content));
	pageCount = 1;
	pageIndex = 1;
    }

    public final void setTitle(String title) {
	if (AppConfig.hideTitles) {
	    this.title = title;
	    if (AppConfig.showTicker) {
		setTicker(new Ticker(AppConfig.convertText(this.title)));
	    }
	} else {
	    super.setTitle(title);
	}
    }

    public final String getFormattedText() {
	// Merges unsaved edits from the visible page first, so the returned text is complete.
	refreshWindow();
	String value;
	// Phone number input keeps only digits and dialing symbols.
	if (!AppConfig.isEmpty(value = text.toString()) && getConstraints() == TextField.PHONENUMBER) {
	    StringBuffer buffer = new StringBuffer(value);
	    int index = 0;
	    while (index < buffer.length()) {
		char ch;
		if (!Character.isDigit(ch = buffer.charAt(index)) && ch != '(' && ch != ')' && ch != '-' && ch != '+'
			&& ch != ' ') {
		    buffer.deleteCharAt(index);
		} else {
		    index++;
		}
	    }
	    return new String(buffer);
	}
	return value;
    }

    public final String getTitle() {
	if (AppConfig.hideTitles) {
	    return title;
	}
	return super.getTitle();
    }

    public final String getOriginalTitle() {
	return originalTitle;
    }

    public final void setString(String s) {
	setText(s);
    }

    public final void setText(String s) {
	text = new StringBuffer(s);
	cachedLength = text.length();
	applyPage();
    }

    public final void clearDisplay() {
	super.setString("");
    }

    public final char[] getChars() {
	refreshWindow();
	char[] chars = new char[text.length()];
	text.getChars(0, text.length(), chars, 0);
	return chars;
    }

    public final String getRawText() {
	return text.toString();
    }

    public final int getPageCount() {
	return pageCount;
    }

    public final int getPageIndex() {
	return pageIndex;
    }

    // Falls back to halving the size until the platform accepts it.
    public final int setMaxSize(int size) {
	try {
	    return maxSize = super.setMaxSize(size);
	} catch (Exception e) {
	    // Example: if 4000 is rejected, 2000 is tried, then 1000, until one is accepted; the
	    // accepted value is stored in maxSize.
	    return maxSize = setMaxSize(size >> 1);
	}
    }

    public final int getMaxSize() {
	return maxSize;
    }

    public static boolean isSelectionActive() {
	return selectionActive;
    }

    public final void saveCaret() {
	// Cleared first so that the following getCaretPosition reads the live caret rather than an
	// older saved value.
	pendingCaret = -1;
	pendingCaret = getCaretPosition();
    }

    public final int getCaretPosition() {
	// A saved caret is consumed here, so only the first call after saveCaret sees it.
	int previousCaret = pendingCaret;
	pendingCaret = -1;
	if (previousCaret != -1)
	    return previousCaret;
	return super.getCaretPosition();
    }

    /**
     * Turns the page-relative caret into an index in the full text by adding the page start.
     */
    public final int getAbsoluteCaret() {
	return getCaretPosition() + caretOffset(true);
    }

    public final void nextPage() {
	refreshWindow();
	updatePageCount();
	// Moving past the last page grows pageCount, so pageIndex never exceeds it; the new page is
	// empty when the text ends before it.
	if (pageIndex == pageCount) {
	    pageCount++;
	}
	pageIndex++;
	applyPage();
    }

    public final void previousPage() {
	if (pageIndex != 1) {
	    refreshWindow();
	    updatePageCount();
	    pageIndex--;
	    applyPage();
	}
    }

    public final void setPage(int page) {
	refreshWindow();
	updatePageCount();
	if (page <= 0)
	    page = 1;
	// Clamps to 1..pageCount after recounting; for example, with 250 characters and pageSize 100,
	// setPage(7) shows page 3.
	if (page > pageCount)
	    page = pageCount;
	pageIndex = page;
	applyPage();
    }

    private int updatePageCount() {
	if (pageSize > 0) {
	    // Example: 250 characters with pageSize 100 give 3 pages, and exactly 200 also give 3, the
	    // last one empty. A pageSize of 0 or less keeps the current count.
	    pageCount = text.length() / pageSize + 1;
	}
	return pageCount;
    }

    // Copies the visible page from the text box back into the full text.
    private void refreshWindow() {
	int b1;
	// Example: pageSize 100, pageIndex 3, 250 characters: b1 = min(200, 250) = 200 and b2 =
	// min(300, 250) = 250, so characters 200..249 are replaced by the box contents.
	int b2 = AppConfig.min((b1 = AppConfig.min(caretOffset(true), text.length())) + pageSize, text.length());
	replaceRange(text, b1, b2);
    }

    // Shows the current page of the full text in the text box.
    private void applyPage() {
	int start;
	// Negative only while pageIndex is 0, as during construction.
	if ((start = caretOffset(true)) < 0)
	    start = 0;
	int b1;
	int b2 = AppConfig.min((b1 = AppConfig.min(start, text.length())) + pageSize, text.length());
	// The box is emptied first; if the window string cannot be set, it stays empty.
	super.setString("");
	try {
	    super.setString(text.toString().substring(b1, b2));
	} catch (Exception e) {
	    super.setString("");
	}
	AppConfig.refreshEditor(this);
	cachedLength = text.length();
    }

    public final void updatePage() {
	refreshWindow();
	updatePageCount();
	applyPage();
    }

    public final void markSelection() {
	clearSelection();
	// Equal lengths mean the box still holds what applyPage last showed; otherwise the page is
	// resynced and no selection starts.
	if (cachedLength == measureText()) {
	    selStart = getCaretPosition() + caretOffset(true);
	    selectionActive = true;
	    savedLength = cachedLength;
	} else {
	    updatePage();
	}
    }

    /**
     * Does the same merge as refreshWindow but on a copy, so the merged length is known without
     * changing text.
     */
    private int measureText() {
	StringBuffer buffer = new StringBuffer(text.toString());
	int b1;
	int b2 = AppConfig.min((b1 = AppConfig.min(caretOffset(true), buffer.length())) + pageSize, buffer.length());
	replaceRange(buffer, b1, b2);
	return buffer.length();
    }

    /**
     * Replaces the page window with the box contents; an exception leaves the buffer as it stands
     * at that point.
     */
    private void replaceRange(StringBuffer buffer, int start, int end) {
	try {
	    buffer.delete(start, end).insert(start, getString());
	} catch (Exception e) {
	    return;
	}
    }

    public final void clearSelection() {
	selStart = 0;
	selEnd = 0;
	selectionActive = false;
    }

    /**
     * Copies rather than removes: the text between the marked start and the current caret becomes
     * lastText and, when record is set, a history entry.
     */
    public final void cutSelection(boolean record) {
	if (savedLength == measureText()) {
	    selEnd = getCaretPosition() + caretOffset(true);
	    selectionActive = false;
	    String s;
	    if (AppConfig.hasText(s = getFormattedText())) {
		// The bounds are ordered and clamped, so a backwards selection works: selStart 120 and
		// selEnd 105 give substring(105, 120).
		lastText = s.substring(
			AppConfig.max(AppConfig.min(selStart, selEnd), 0),
			AppConfig.min(AppConfig.max(selStart, selEnd), s.length()));
		addToHistory(lastText, record);
	    }
	} else {
	    updatePage();
	}
	clearSelection();
    }

    public final void commitToHistory(boolean record) {
	clearSelection();
	String string;
	if (AppConfig.hasText(string = getFormattedText())) {
	    lastText = string;
	    addToHistory(string, record);
	}
    }

    public static void addToHistory(String s, boolean record) {
	if (record && AppConfig.hasText(s)) {
	    if (history == null)
		history = new Vector<>(1);
	    // Both branches put the entry at index 0, so the newest entry is always first.
	    if (history.isEmpty())
		history.addElement(s);
	    else
		history.insertElementAt(s, 0);
	    AppConfig.saveHistory();
	}
    }

    public static void clearHistory() {
	if (history != null) {
	    history.removeAllElements();
	} else {
	    history = new Vector<>(0);
	}
	lastText = "";
	AppConfig.saveHistory();
    }

    public final void insertHistoryItem(boolean atCaret) {
	insertText(lastText, atCaret);
    }

    public final void insertText(String s, boolean atCaret) {
	// Absolute target: the caret plus the page start when atCaret is set, otherwise the end of the
	// visible page (page start plus box size).
	int i = (atCaret ? getCaretPosition() : 0) + caretOffset(atCaret);
	refreshWindow();
	// A position outside the text, or an empty text, appends at the end.
	if (i < 0 || text.length() <= 0 || i >= text.length()) {
	    text.append(s);
	} else {
	    text.insert(i, s);
	}
	updatePageCount();
	l1: {
	    // When enabled, the same string goes into the box at the page-relative position, clamped
	    // to the box size, so box and buffer stay in step without a redraw; if that fails,
	    // applyPage redraws instead.
	    if (AppConfig.directInsert) {
		try {
		    super.insert(s, AppConfig.min(i - caretOffset(true), super.size()));
		    AppConfig.refreshEditor(this);
		    cachedLength = text.length();
		    break l1;
		} catch (Exception e) {
		}
	    }
	    applyPage();
	}
	clearSelection();
    }

    public static void resetLastText() {
	lastText = "";
    }

    private int caretOffset(boolean atCaret) {
	// (pageIndex - 1) * pageSize is the page start; when atCaret is false, the box length is
	// added. Example: page 2, pageSize 100 and 40 characters shown give 140.
	return (pageIndex - 1) * pageSize + (atCaret ? 0 : size());
    }

    public final void pasteClipboard() {
	setText(clipboard);
    }

    public final void saveClipboard() {
	if (AppConfig.clipboardEnabled) {
	    clipboard = getFormattedText();
	}
    }

    public static void setClipboard(String b1) {
	if (AppConfig.clipboardEnabled) {
	    clipboard = b1;
	}
    }

    public static void clearClipboard() {
	clipboard = "";
    }

    public static boolean hasClipboard() {
	if (clipboard.length() > 0) {
	    return true;
	}
	return false;
    }

    // Converts between Cyrillic letters and their entries in transliterationTable.
    public final void transliterateText(boolean fromCyrillic) {
	refreshWindow();
	if (text == null || text.length() == 0)
	    return;
	if (fromCyrillic) {
	    int i = 0;
	    while (i < text.length()) {
		char ch;
		char mapped;
		// changed records whether the character was upper case, so that the whole replacement is
		// upper-cased.
		int changed = (mapped = AppConfig.toLowerCase(ch = text.charAt(i))) != ch ? 1 : 0;
		int indexOf;
		if ((indexOf = "\u0430\u0431\u0432\u0433\u0434\u0435\u0437\u0438\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0446\u044b\u044c\u0451\u0436\u0439\u0445\u0447\u0448\u0449\u044a\u044d\u044e\u044f".indexOf(mapped)) != -1) {
		    text.deleteCharAt(i);
		    String s = transliterationTable[indexOf];
		    text.insert(i, changed != 0 ? s.toUpperCase() : s);
		    // Skips past the inserted replacement so that its letters are not looked up again.
		    i += s.length();
		} else {
		    i++;
		}
	    }
	} else {
	    StringBuffer buffer = new StringBuffer(0);
	    for (int i = 0; i < text.length(); i++) {
		int matchIndex = -1;
		int upper = 0;
		int twoChar = 0;
		buffer.setLength(0);
		// Looks at a lower-cased two-character window so that two-letter table entries can match.
		buffer.append(AppConfig.toLowerCase(text.charAt(i)));
		if (i < text.length() - 1)
		    buffer.append(AppConfig.toLowerCase(text.charAt(i + 1)));
		// The loop does not break, so when several entries are prefixes of the window, the last
		// one in the table wins.
		for (int k = 0; k < transliterationTable.length; k++) {
		    if (buffer.toString().startsWith(transliterationTable[k])) {
			matchIndex = k;
			twoChar = transliterationTable[k].length() == 2 ? 1 : 0;
			char ch;
			upper = AppConfig.toLowerCase(ch = text.charAt(i)) != ch ? 1 : 0;
		    }
		}
		if (matchIndex != -1) {
		    text.deleteCharAt(i);
		    // A two-character match removes both source characters before the single letter is
		    // inserted; the loop's i++ then moves past it.
		    if (twoChar != 0)
			text.deleteCharAt(i);
		    text.insert(i, upper != 0 ? AppConfig.toUpperCase("\u0430\u0431\u0432\u0433\u0434\u0435\u0437\u0438\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0446\u044b\u044c\u0451\u0436\u0439\u0445\u0447\u0448\u0449\u044a\u044d\u044e\u044f".charAt(matchIndex)) : "\u0430\u0431\u0432\u0433\u0434\u0435\u0437\u0438\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0446\u044b\u044c\u0451\u0436\u0439\u0445\u0447\u0448\u0449\u044a\u044d\u044e\u044f".charAt(matchIndex));
		}
	    }
	}
	applyPage();
    }

    public final void returnToBrowser() {
	// Acts only when the browser has an active edit request: it applies this editor, sets status
	// to 1 and resumes the request.
	if (Browser.instance.editRequest == null)
	    return;
	if (Browser.instance.editRequest.active) {
	    Browser.instance.applyEditor(this);
	    Browser.instance.editRequest.status = 1;
	    Browser.instance.resumeRequest();
	}
    }
}
