/*
 * Drives the emulated browser through its bookmarks features and checks both what it shows and
 * what AppConfig holds. The emulator is started once per class, and emptyLists resets the static
 * lists before each test so that no test sees another's entries. Helpers build raw entry arrays,
 * find rendered items by label suffix and press fire on them. The tests cover the bookmarks page,
 * SyncTree operations and HTML export and import through the file manager.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarksTest {
    /**
     * Stored as the icon of a bookmark and of a speeddial by fill, then compared byte for byte
     * after import in every icon mode.
     */
    static final byte[] ICON = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5, 6 };

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void emptyLists() throws Exception {
        // AppConfig is static and shared by all tests, so this clears bookmarks, speeddials and
        // searchers, returns the tree to path "/" and drops any selection; fill relies on
        // speeddials having a slot 0 after resetLists.
        Emulator.showView();
        AppConfig.bookmarks.entries().removeAllElements();
        AppConfig.bookmarks.cachePath("/", true, -1);
        AppConfig.bookmarks.clearSelection(true);
        AppConfig.speeddials.removeAllElements();
        AppConfig.resetLists();
        AppConfig.searchers.removeAllElements();
    }

    static PageSession page() {
        return Browser.instance.canvas;
    }

    static Object[] entry(String url, String name, int kind, String path) {
        // Slot 0 holds the URL, 1 the name, 3 the boxed kind and 9 the folder path; updateHash
        // runs last so whatever it derives reflects these values.
        Object[] e = AppConfig.newEntry(true, true);
        e[0] = url;
        e[1] = name;
        e[3] = new Integer(kind);
        e[9] = path;
        AppConfig.updateHash(e);
        return e;
    }

    /**
     * The textChars array of the page seen by the last pick; pick compares it by reference to
     * detect that a newer page has been built.
     */
    static char[] picked;

    /** Selects the item of a page built since the last pick whose label ends with the text, and presses fire. */
    static void pick(String label) throws Exception {
        // Reference inequality keeps a pick from acting twice on the same page, and the label
        // check waits until the wanted item has been rendered.
        Emulator.waitFor(() -> page().textChars != picked && index(label) != -1);
        // a listing selects its entry after its text is set, on the event thread
        Emulator.idle();
        // Recorded before firing, so the next pick waits for the page this fire produces.
        picked = page().textChars;
        page().select(index(label), -1);
        Emulator.key(Browser.instance.getKeyCode(Canvas.FIRE));
    }

    static int index(String label) {
        // Returns the first item whose alt text ends with the label, so "Page A" matches a
        // decorated label; every item is cast to Icons, and -1 means no match.
        for (int i = 0; i < page().items.size(); i++)
            if (((Icons) page().items.elementAt(i)).alt.endsWith(label))
                return i;
        return -1;
    }

    @Test
    public void theBookmarksPageAddsOpensSelectsAndDeletes() throws Exception {
        // ADD_PAGE later stores the page named by these fields, which is how "Page A" and then
        // "Page B" get bookmarked.
        RequestQueue.lastUrl = "http://127.0.0.1/a";
        RequestQueue.lastTitle = "Page A";
        Emulator.command(Commands.BOOKMARKS);
        Emulator.waitFor(() -> page().url.equals(AppConfig.getText(PageSession.BOOKMARKS)));
        Emulator.command(Commands.ADD_FOLDER);
        Emulator.waitFor(() -> Emulator.current() instanceof BrowserState);
        ((BrowserState) Emulator.current()).setString("Work");
        Emulator.command(Commands.OK);
        // Opens the new folder; the wait on the next line holds until entry 0 has been moved under
        // "/Work/".
        pick("+ Work");
        Emulator.waitFor(() -> page().textChars != picked && AppConfig.bookmarks.pathOf(0).equals("/Work/"));
        Emulator.command(Commands.ADD_PAGE);
        RequestQueue.lastUrl = "http://127.0.0.1/b";
        RequestQueue.lastTitle = "Page B";
        Emulator.command(Commands.ADD_PAGE);
        // Page B is the third rendered item inside the folder.
        assertEquals(3, index("Page B") + 1);
        // Reads the persisted list rather than the in-memory one, proving that the additions were
        // saved: the folder plus both pages, the last one under "/Work/".
        Vector stored = AppConfig.loadList(true, "bookmarks", 0);
        assertEquals(3, stored.size());
        assertEquals("/Work/", ((Object[]) stored.elementAt(2))[9]);

        page().select(index("Page A"), -1);
        Emulator.command(Commands.MARK);
        assertTrue(AppConfig.bookmarks.hasSelection);
        Emulator.command(Commands.DELETE);
        assertEquals(-1, index("Page A"));
        Emulator.command(Commands.STATUS);
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        assertTrue(((Alert) Emulator.current()).getString().indexOf("\n[807]1") != -1);

        // The status Alert replaced the view, so the page is shown again before picking "..".
        Emulator.showView();
        pick("..");
        Emulator.waitFor(() -> page().textChars != picked && AppConfig.bookmarks.pathOf(0).equals("/"));
        page().select(index("+ Work"), -1);
        // Deleting the folder also removes the page left inside it, which leaves the tree empty.
        Emulator.command(Commands.DELETE);
        assertEquals(0, AppConfig.bookmarks.entries().size());
    }

    @Test
    public void theTreeDeletesSubtreesNamesFoldersUniquelyAndAddsMissingParents() {
        SyncTree tree = AppConfig.bookmarks;
        Vector v = tree.entries();
        // No entry exists for folder "/a/b/", so normalizeEntries must add "b/" under "/a/" and
        // report a change by returning true.
        v.addElement(entry(AppConfig.getText(903), "a/", 12, "/"));
        v.addElement(entry("http://x/1", "one", 8, "/a/"));
        v.addElement(entry("http://x/2", "two", 8, "/a/b/"));
        v.addElement(entry("http://x/3", "three", 8, "/"));
        assertTrue(SyncTree.normalizeEntries(v, true));
        assertTrue(SyncTree.containsEntry(v, "b/", "/a/"));
        // "a/" is already taken at "/", so the unique name gets a "[1]" suffix before the slash.
        assertEquals("a[1]/", tree.uniqueName("a/", "/"));
        // Removes the folder at index 0 together with its whole subtree (one, two and the added
        // b/), so only the root page "three" remains.
        tree.applySelected(0, 0, true);
        assertEquals(1, v.size());
        assertEquals("three", ((Object[]) v.elementAt(0))[1]);
    }

    @Test
    public void selectAllAfterAMarkSelectsEveryRow() throws Exception {
        SyncTree tree = AppConfig.bookmarks;
        Vector v = tree.entries();
        v.addElement(entry(AppConfig.getText(903), "a/", 12, "/"));
        v.addElement(entry("http://x/1", "one", 8, "/a/"));
        v.addElement(entry("http://x/2", "two", 8, "/"));
        Emulator.command(Commands.BOOKMARKS);
        Emulator.waitFor(() -> index("two") != -1);
        page().select(index("two"), -1);
        Emulator.command(Commands.MARK);
        // Only the folder and "two" are listed at root, so selecting all after one mark yields 2
        // rows.
        Emulator.command(Commands.SELECT_ALL);
        assertEquals(2, tree.selection.size());
    }

    static File dir() {
        return new File(Emulator.root, "c/bm");
    }

    /** Exports through the file manager into c/bm/ with the icon mode. */
    static void export(int iconMode) throws Exception {
        // The folder must exist before the file manager can list it; "./" then picks the folder
        // itself as the export target.
        dir().mkdirs();
        Emulator.command(Commands.BOOKMARKS);
        Emulator.command(Commands.EXPORT);
        pick("c/");
        pick("bm/");
        pick("./");
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        Form f = (Form) Emulator.current();
        ((TextField) f.get(0)).setString("out.htm");
        ((ChoiceGroup) f.get(2)).setSelectedIndex(iconMode, true);
        Emulator.command(Commands.OK);
        // the folder is listed again for the file manager, with the new file and without "./"
        Emulator.waitFor(() -> index("out.htm") != -1 && index("./") == -1 && Emulator.current() == Browser.instance);
    }

    /** Imports c/bm/out.htm, merging or replacing, and returns the statistics. */
    static String importFile(boolean merge) throws Exception {
        Emulator.command(Commands.BOOKMARKS);
        Emulator.command(Commands.IMPORT);
        pick("c/");
        pick("bm/");
        pick("out.htm");
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        ((ChoiceGroup) ((Form) Emulator.current()).get(0)).setSelectedIndex(merge ? 0 : 1, true);
        Emulator.command(Commands.OK);
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        return ((Alert) Emulator.current()).getString();
    }

    static void fill() {
        Vector v = AppConfig.bookmarks.entries();
        v.addElement(entry(AppConfig.getText(903), "Work/", 12, "/"));
        Object[] a = entry("http://127.0.0.1/a", "Page A", 8, "/Work/");
        a[2] = ICON;
        v.addElement(a);
        v.addElement(entry("http://127.0.0.1/b", "Page B", 8, "/"));
        Object[] dial = AppConfig.newEntry(false, true);
        dial[0] = "http://dial/";
        dial[1] = "Dial";
        dial[2] = ICON;
        // Replaces the existing slot 0 instead of appending, so speeddial positions stay fixed.
        AppConfig.speeddials.setElementAt(dial, 0);
        Object[] searcher = AppConfig.newEntry(false, true);
        searcher[0] = "http://find/?q=";
        searcher[1] = "Find";
        searcher[3] = new Integer(4);
        AppConfig.searchers.addElement(searcher);
    }

    @Test
    public void exportThenImportInReplaceModeGivesTheSameListsWithIconsInBothModes() throws Exception {
        for (int mode = 1; mode <= 2; mode++) {
            // Each mode starts from the same filled lists, because export and import both change
            // the static lists.
            emptyLists();
            fill();
            export(mode);
            String html = new String(Files.readAllBytes(new File(dir(), "out.htm").toPath()), "UTF-8");
            assertTrue(html.contains("<H1>Speeddial</H1>") && html.contains("op:bkmfolder"));
            // Only mode 1 leaves PNG files; mode 2 still restores icons below, so they must be
            // carried inside the HTML.
            assertEquals(mode == 1, new File(dir(), "2.png").exists() || new File(dir(), "1.png").exists());
            emptyLists();
            String stats = importFile(false);
            // Replace mode imports all three bookmarks as new; merge mode later reports the two
            // counts the other way round.
            assertTrue(stats, stats.startsWith("[7]:\n [932]3\n [933]0"));
            Vector v = AppConfig.bookmarks.entries();
            assertEquals(3, v.size());
            Object[] a = null;
            for (int i = 0; i < v.size(); i++)
                if ("Page A".equals(((Object[]) v.elementAt(i))[1]))
                    a = (Object[]) v.elementAt(i);
            assertEquals("/Work/", a[9]);
            assertArrayEquals(ICON, (byte[]) a[2]);
            assertEquals("Dial", ((Object[]) AppConfig.speeddials.elementAt(0))[1]);
            assertArrayEquals(ICON, (byte[]) ((Object[]) AppConfig.speeddials.elementAt(0))[2]);
            assertEquals("http://find/?q=", ((Object[]) AppConfig.searchers.elementAt(0))[0]);
            // Mode 1's files are removed so that mode 2's check for absent PNG files is not fooled
            // by leftovers.
            new File(dir(), "1.png").delete();
            new File(dir(), "2.png").delete();
        }
    }

    @Test
    public void theListingLeftAfterAnExportOpensFolders() throws Exception {
        // After export the file manager listing stays open, and its entries must still navigate.
        export(0);
        pick("..");
        pick("bm/");
        Emulator.waitFor(() -> index("out.htm") != -1);
    }

    @Test
    public void mergeModeAddsBelowTheCurrentFolderAndSkipsDuplicates() throws Exception {
        fill();
        export(0);
        String stats = importFile(true);
        // Every imported entry matches an existing one, so nothing is added and the count stays at
        // 3.
        assertTrue(stats, stats.startsWith("[7]:\n [932]0\n [933]3"));
        assertEquals(3, AppConfig.bookmarks.entries().size());
        // The bookmarks page is still the current page after the import Alert.
        assertFalse(page().url.equals(""));
    }
}
