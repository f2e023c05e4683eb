/*
 * Drives page loading and the Go to editor of the running MIDlet against pages served by
 * TestServer. Each test starts from the View. goTo types an address into the editor and waits
 * until that page is loaded and shown; the tests then read the PageSession on the canvas or the
 * shared ResourceCache. Cache tests open a second ResourceCache over the same folder to check what
 * was written to storage. The timeout and the cache limit mode are changed for single tests and
 * put back in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PagesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @org.junit.Before
    public void showTheView() throws Exception {
        Emulator.showView();
    }

    static PageSession page() {
        return Browser.instance.canvas;
    }

    /**
     * The laid-out page text, whose lines are separated by newline characters, as the asserts
     * expect.
     */
    static String text() {
        return new String(page().textChars);
    }

    /** Types the address into the Go to editor and waits for the page. */
    static void goTo(String url) throws Exception {
        Emulator.waitFor(() -> Emulator.current() == Browser.instance);
        Emulator.command(Commands.GOTO);
        Emulator.waitFor(() -> Emulator.current() instanceof BrowserState);
        ((BrowserState) Emulator.current()).setString(url);
        Emulator.command(Commands.OK);
        // The page counts as loaded once its url is the typed one, it is no longer active and the
        // View is shown again.
        Emulator.waitFor(() -> page().url.equals(url) && !page().active && Emulator.current() == Browser.instance);
    }

    @Test
    public void goToLoadsThePageSendsItsCookieBackAndFollowsALink() throws Exception {
        String next = TestServer.url("/pages/next", "<title>Next</title><p>second page</p>");
        // Sends two cookies with different attributes; the second value contains '=', so it has to
        // be kept whole.
        String home = TestServer.url("/pages/home", (e, body) -> {
            e.getResponseHeaders().add("Set-Cookie", "k=v1; Path=/; HttpOnly");
            e.getResponseHeaders().add("Set-Cookie", "t=YWI=; path=/");
            TestServer.send(e, 200, ("<html><title>Home</title><body><h1>Hello</h1>Some &amp; text<a href=\"next\">Next page</a></body></html>").getBytes());
        });
        goTo(home);
        assertEquals("Home", page().title);
        // The heading, the text with &amp; decoded and the link text each start a line of their
        // own.
        assertTrue(text(), text().startsWith("Hello\nSome & text\nNext page"));
        // The relative href next is resolved against the home address.
        assertEquals(next, page().link.source);
        Emulator.key(Browser.instance.getKeyCode(Canvas.FIRE));
        Emulator.waitFor(() -> page().title.equals("Next") && !page().active);
        // Element 2 of the last request to /pages/next is split and sorted, so the order of the
        // cookies doesn't matter; only name=value pairs come back, without Path or HttpOnly.
        String[] sent = TestServer.last("/pages/next")[2].split("; ");
        java.util.Arrays.sort(sent);
        assertEquals("[k=v1, t=YWI=]", java.util.Arrays.toString(sent));
    }

    @Test
    public void aBadStatusOrATimeoutShowsItsErrorText() throws Exception {
        goTo(TestServer.url("/pages/missing", (e, body) -> TestServer.send(e, 404, "gone".getBytes())));
        assertTrue(text(), text().contains("HTTP 404"));
        long saved = RequestQueue.timeoutMs;
        // A one-second timeout meets a reply that stalls for four seconds after a partial body;
        // the saved value is restored in finally, so later loads keep the usual timeout.
        RequestQueue.timeoutMs = 1000;
        try {
            goTo(TestServer.url("/pages/slow", (e, body) -> {
                e.sendResponseHeaders(200, 0);
                e.getResponseBody().write("<p>start".getBytes());
                e.getResponseBody().flush();
                Thread.sleep(4000);
            }));
        } finally {
            RequestQueue.timeoutMs = saved;
        }
        assertTrue(text(), text().contains("Timeout"));
    }

    @Test
    public void aLongPageIsLaidOutInLinesThatScroll() throws Exception {
        StringBuffer html = new StringBuffer("<title>Long</title>");
        for (int i = 0; i < 60; i++)
            html.append("<p>line ").append(i).append(" with words enough to wrap on the small screen of the phone</p>");
        goTo(TestServer.url("/pages/long", html.toString()));
        PageSession p = page();
        // Sixty wrapping paragraphs give more than 60 lines, more than fit on the screen.
        assertTrue(p.totalLines > 60 && p.visibleLines < p.totalLines);
        for (int i = 0; i < 5; i++)
            Emulator.key(Browser.instance.getKeyCode(Canvas.DOWN));
        // Each down key scrolls one line, and right then scrolls by a whole screen of
        // visibleLines.
        Emulator.waitFor(() -> p.scrollLine == 5);
        Emulator.key(Browser.instance.getKeyCode(Canvas.RIGHT));
        Emulator.waitFor(() -> p.scrollLine == 5 + p.visibleLines);
    }

    /** Opens the Go to editor with the text and returns it. */
    static BrowserState editor(String text) throws Exception {
        Emulator.waitFor(() -> Emulator.current() == Browser.instance);
        Emulator.command(Commands.GOTO);
        Emulator.waitFor(() -> Emulator.current() instanceof BrowserState);
        BrowserState editor = (BrowserState) Emulator.current();
        editor.setString(text);
        return editor;
    }

    @Test
    public void theEditorPagesCopiesPastesAndKeepsItsHistory() throws Exception {
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 1500; i++)
            longText.append(i % 10);
        BrowserState editor = editor(longText.toString());
        // The 1500 characters span more than one page of the editor; pages count from 1, so next
        // goes to 2 and previous back to 1.
        Emulator.command(Commands.NEXT_PAGE);
        assertEquals(2, editor.getPageIndex());
        // Copy takes the whole text, not just the page on show, and puts it first in the history.
        Emulator.command(Commands.COPY_TEXT);
        assertEquals(longText.toString(), BrowserState.history.elementAt(0));
        Emulator.command(Commands.PREVIOUS_PAGE);
        assertEquals(1, editor.getPageIndex());

        editor.setString("copied text");
        Emulator.command(Commands.COPY_TEXT);
        assertEquals("copied text", BrowserState.history.elementAt(0));
        // The history is also stored in the history record, with the newest entry first.
        assertTrue(new String(AppConfig.readRecord("history")).startsWith("copied text"));
        editor.setString("");
        // Insert last fills the empty editor with the newest history entry.
        Emulator.command(Commands.INSERT_LAST);
        assertEquals("copied text", editor.getRawText());

        editor.setString("on the clipboard");
        Emulator.command(Commands.TO_CLIPBOARD);
        editor.setString("other");
        // From clipboard replaces the text with what To clipboard stored.
        Emulator.command(Commands.FROM_CLIPBOARD);
        assertEquals("on the clipboard", editor.getRawText());

        Emulator.command(Commands.CLEAR_HISTORY);
        assertTrue(BrowserState.history.isEmpty());
        // After clearing, the record is either gone or empty, and both cases are accepted.
        assertEquals("", AppConfig.readRecord("history") == null ? "" : new String(AppConfig.readRecord("history")));
        Emulator.command(Commands.CANCEL);
    }

    @Test
    public void aPhoneFieldKeepsOnlyDialingCharacters() throws Exception {
        BrowserState phone = new BrowserState("Phone", "", 100, 100, javax.microedition.lcdui.TextField.PHONENUMBER, false);
        // The PHONENUMBER field keeps digits, spaces, +, parentheses and '-', and drops the
        // letters and the '*'.
        phone.setString("+1 (555) 010-0 ext*9");
        assertEquals("+1 (555) 010-0 9", phone.getFormattedText());
    }

    @Test
    public void loadedPagesAreSavedShownWhenOfflineAndDeletedFromSavedPages() throws Exception {
        // A one-element array, so the handler lambda sees the flag change; true makes the server
        // answer 500.
        boolean[] down = { false };
        String url = TestServer.url("/pages/cached", (e, body) -> {
            if (down[0])
                TestServer.send(e, 500, "down".getBytes());
            else
                TestServer.send(e, 200, "<title>Kept</title><p>kept text</p>".getBytes());
        });
        goTo(url);
        ResourceCache cache = Browser.instance.cache;
        // Waits until the page has been stored in the cache in the background.
        Emulator.waitFor(() -> ResourceCache.isBrowserIdle() && cache.contains(new Object[] { url, null }));
        down[0] = true;
        goTo(url);
        // With the server failing, the cached copy is shown, and fromCache is set.
        assertTrue(text(), text().contains("kept text"));
        assertTrue(AppConfig.fromCache);

        Emulator.command(Commands.SAVED);
        // The saved pages list is itself a page whose url is the SAVED text.
        Emulator.waitFor(() -> page().url.equals(AppConfig.getText(PageSession.SAVED)));
        int index = -1;
        for (int i = 0; i < page().items.size(); i++)
            if (((Icons) page().items.elementAt(i)).source.equals(url))
                index = i;
        // Selects the item for this address; the same index is used in cache.entries, whose first
        // element is the stored file name.
        page().select(index, -1);
        Emulator.key(Browser.instance.getKeyCode(Canvas.FIRE));
        // FIRE on the selected saved page sets hasQueued.
        Emulator.waitFor(() -> cache.hasQueued);
        String file = (String) ((Object[]) cache.entries.elementAt(index))[0];
        // Delete drops the entry from the cache and its file from c/cache.
        Emulator.command(Commands.DELETE);
        assertFalse(cache.contains(new Object[] { url, null }));
        assertFalse(new File(Emulator.root, "c/cache/" + file).exists());
    }

    @Test
    public void removeOneRemovesTheSelectedSavedPageAndItsFile() throws Exception {
        String url = TestServer.url("/pages/removed", "<title>Removed</title>");
        goTo(url);
        ResourceCache cache = Browser.instance.cache;
        Emulator.waitFor(() -> ResourceCache.isBrowserIdle() && cache.contains(new Object[] { url, null }));
        Emulator.command(Commands.SAVED);
        Emulator.waitFor(() -> page().url.equals(AppConfig.getText(PageSession.SAVED)));
        for (int i = 0; i < page().items.size(); i++)
            if (((Icons) page().items.elementAt(i)).source.equals(url))
                page().select(i, -1);
        // Items and cache entries share indices, so the selected item gives the entry and its file
        // name.
        String file = (String) ((Object[]) cache.entries.elementAt(page().selectedItem()))[0];
        Emulator.command(Commands.REMOVE_ONE);
        assertFalse(new File(Emulator.root, "c/cache/" + file).exists());
        // A fresh cache reads the index from storage, so this checks that the removal was written;
        // the list no longer shows the address.
        assertFalse(reopen().contains(new Object[] { url, null }));
        assertFalse(text().contains(url));
    }

    /** A second cache over the same folder, as at the next start. */
    static ResourceCache reopen() throws Exception {
        // Waits until state is 0 before the entries of the new cache are read.
        ResourceCache other = new ResourceCache(1);
        Emulator.waitFor(() -> other.state == 0);
        return other;
    }

    @Test
    public void theCacheEvictsByCountKeepsItsIndexAndRebuildsACorruptOne() throws Exception {
        ResourceCache cache = Browser.instance.cache;
        // Mode 1 limits the cache by count; with a limit of 2, four loads leave two entries, the
        // newest, evict3, among them. The mode is put back in finally.
        AppConfig.cacheLimitMode = 1;
        AppConfig.cacheCountLimit = 2;
        try {
            for (int i = 0; i < 4; i++) {
                goTo(TestServer.url("/pages/evict" + i, "<title>E</title>" + i));
                Emulator.waitFor(() -> ResourceCache.isBrowserIdle());
                Thread.sleep(5);
            }
        } finally {
            AppConfig.cacheLimitMode = 0;
        }
        assertEquals(2, cache.entries.size());
        assertTrue(cache.contains(new Object[] { TestServer.url("/pages/evict3", "x"), null }));

        Vector names = new Vector();
        for (int i = 0; i < cache.entries.size(); i++)
            names.addElement(((Object[]) cache.entries.elementAt(i))[0]);
        // The entries survive a reopen in the same order, checked on the first file name.
        ResourceCache again = reopen();
        assertEquals(2, again.entries.size());
        assertEquals(names.elementAt(0), ((Object[]) again.entries.elementAt(0))[0]);

        // Overwrites dcache4.url with unreadable text; the next cache rebuilds one entry for each
        // .omc file of the folder and stays enabled.
        FileOutputStream out = new FileOutputStream(new File(Emulator.root, "c/cache/dcache4.url"));
        out.write("not an index".getBytes());
        out.close();
        ResourceCache rebuilt = reopen();
        assertEquals(new File(Emulator.root, "c/cache").list((d, n) -> n.endsWith(".omc")).length, rebuilt.entries.size());
        assertTrue(AppConfig.cacheEnabled);
    }
}
