/*
 * Submits HTML forms served by the test server and checks what the browser sends. The class setup
 * registers one handler for /forms/post. A request with a query there is an upload, whose body is
 * stored in uploaded; other posts get an "Answer" page echoing the body. Each test starts from the
 * View with FORM loaded. Items are picked by the start of their alt text, fired with FIRE and
 * edited through the text box or the colour picker. awaitPost then waits for the matching recorded
 * request.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest {
    /**
     * A text, a colour, a file, a hidden field and a submit button, all posting to /forms/post.
     */
    static final String FORM = "<title>Form</title><form action=\"/forms/post\">Name <input type=text name=name value=\"Bob\">"
            + "<input type=color name=col value=\"#ff0000\"><input type=file name=up><input type=hidden name=h value=1>"
            + "<input type=submit value=Send></form>";

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        TestServer.url("/forms/post", (e, body) -> {
            if (e.getRequestURI().getQuery() != null) {
                uploaded = body;
                TestServer.send(e, 200, new byte[0]);
            } else
                TestServer.send(e, 200, ("<title>Answer</title>got " + new String(body)).getBytes());
        });
    }

    static byte[] uploaded;

    @Before
    public void openTheForm() throws Exception {
        Emulator.showView();
        PagesTest.goTo(TestServer.url("/forms/form", FORM));
    }

    static PageSession page() {
        return Browser.instance.canvas;
    }

    static void select(String label) {
        // Every item whose alt text starts with the label is selected in turn, so the last match
        // stays selected.
        for (int i = 0; i < page().items.size(); i++)
            if (((Icons) page().items.elementAt(i)).alt.startsWith(label))
                page().select(i, -1);
    }

    static void fire() {
        Emulator.key(Browser.instance.getKeyCode(Canvas.FIRE));
    }

    static String[] awaitPost(String body) throws Exception {
        // Holds the recorded request whose path is /forms/post and whose body matches, which the
        // lambda alone could not return; a later match replaces an earlier one.
        String[][] found = new String[1][];
        Emulator.waitFor(() -> {
            for (String[] r : TestServer.requests)
                if (r[1].equals("/forms/post") && r[4].equals(body))
                    found[0] = r;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aTextAndAColourAreEditedAndThePostedAnswerShown() throws Exception {
        select("name");
        fire();
        Emulator.waitFor(() -> Emulator.current() instanceof BrowserState);
        ((BrowserState) Emulator.current()).setString("Ann & Co");
        Emulator.command(Commands.OK);
        Emulator.waitFor(() -> Emulator.current() == Browser.instance && page().link.alt.equals("name: Ann & Co"));
        select("col");
        fire();
        Emulator.waitFor(() -> Browser.instance.picker != null);
        Emulator.key(Browser.instance.getKeyCode(Canvas.RIGHT));
        Emulator.key(Browser.instance.getKeyCode(Canvas.RIGHT));
        Emulator.key(Browser.instance.getKeyCode(Canvas.UP));
        // After these keys the link query must carry 0xff1000, which is 16715776 in decimal.
        Emulator.waitFor(() -> page().link.query.equals("n=col&c=" + 0xff1000));
        // a tap in the middle of the blue slider sets blue alone
        java.lang.reflect.Field channels = MediaScreen.class.getDeclaredField("channelBounds");
        channels.setAccessible(true);
        Emulator.waitFor(() -> channels.get(Browser.instance.picker) != null);
        // The picker's channel bounds are read by reflection; entry 2 is the blue slider, given as
        // x, y and width.
        int[] blue = (int[]) ((Object[]) channels.get(Browser.instance.picker))[2];
        Browser.instance.pointerPressed(blue[0] + blue[2] / 2, blue[1]);
        Browser.instance.pointerReleased(blue[0] + blue[2] / 2, blue[1]);
        // The expected blue is half the slider as a fraction of 255; e.g. a width of 100 gives 50
        // * 255 * 100 / 100 / 100 = 127, so "FF107F".
        String colour = String.format("FF10%02X", blue[2] / 2 * 255 * 100 / blue[2] / 100);
        Emulator.waitFor(() -> page().link.query.equals("n=col&c=" + Integer.parseInt(colour, 16)));
        fire();
        Emulator.waitFor(() -> Browser.instance.picker == null && page().link.alt.equals("col: #" + colour));
        select("[Send]");
        fire();
        // The body carries the text, the colour with "#" as %23 and the hidden field, but neither
        // the unchosen file field nor the submit button.
        assertEquals("POST", awaitPost("name=Ann%20%26%20Co&col=%23" + colour + "&h=1")[0]);
        Emulator.waitFor(() -> page().title.equals("Answer") && !page().active);
    }

    @Test
    public void backAfterAPostReturnsToTheFormPage() throws Exception {
        // Opening another page first puts one page in history before the form.
        PagesTest.goTo(TestServer.url("/forms/before", "<title>Before</title>"));
        openTheForm();
        select("[Send]");
        fire();
        Emulator.waitFor(() -> page().title.equals("Answer") && !page().active);
        Emulator.command(Commands.BACK);
        Emulator.waitFor(() -> page().title.equals("Form") && !page().active);
    }

    static final String FORMS = "<title>Forms</title><form action=\"/forms/post\"><input name=a value=1><input type=submit value=One></form>"
            + "<form action=\"/forms/post\"><input name=b value=2><input type=hidden name=h value=3><input type=submit value=Two></form>"
            + "<form method=\"GET\" action=\"/forms/get\"><input name=g value=\"two words\"><input type=submit value=Get></form>";

    @Test
    public void aSubmitSendsOnlyTheFieldsOfItsOwnForm() throws Exception {
        PagesTest.goTo(TestServer.url("/forms/forms", FORMS));
        select("[Two]");
        fire();
        // Only b and its hidden h from the second form are posted, nothing from the first.
        awaitPost("b=2&h=3");
    }

    @Test
    public void aGetFormRequestsItsActionWithTheFieldsAsTheQuery() throws Exception {
        TestServer.url("/forms/get", "<title>Got</title>");
        PagesTest.goTo(TestServer.url("/forms/forms", FORMS));
        select("[Get]");
        fire();
        // The GET form puts its field in the query with the space as %20.
        Emulator.waitFor(() -> TestServer.last("/forms/get?g=two%20words") != null);
        assertEquals("GET", TestServer.last("/forms/get")[0]);
    }

    /** The file manager has listed the roots for the file field. */
    static void awaitChooser() throws Exception {
        java.lang.reflect.Field screen = FileUtil.class.getDeclaredField("screen");
        screen.setAccessible(true);
        // The chooser is up once FileUtil.current has a screen and the page URL is the localized
        // FILES text.
        Emulator.waitFor(() -> FileUtil.current != null && screen.get(FileUtil.current) != null
                && page().url.equals(AppConfig.getText(PageSession.FILES)));
    }

    @Test
    public void aFileFieldUploadsTheChosenFileOrTellsThatNoneWasChosen() throws Exception {
        byte[] data = new byte[5000];
        new java.util.Random(3).nextBytes(data);
        Files.write(new File(Emulator.root, "c/upload.bin").toPath(), data);
        select("up");
        fire();
        awaitChooser();
        // Entry 0 of the roots is opened, then upload.bin in its listing.
        FileUtil.current.open(0);
        Emulator.waitFor(() -> ((FileListScreen) page().attributes.get("list")).items.contains("upload.bin"));
        FileUtil.current.open(((FileListScreen) page().attributes.get("list")).items.indexOf("upload.bin"));
        // Picking the file posts s=1 with its name, and the file bytes go to
        // /forms/post?upload=up.
        awaitPost("s=1&u=upload.bin");
        assertArrayEquals(data, uploaded);
        assertEquals("/forms/post?upload=up", TestServer.last("/forms/post?")[1]);

        openTheForm();
        select("up");
        fire();
        awaitChooser();
        // Leaving the chooser with BACK posts s=0, telling that no file was chosen.
        Emulator.command(Commands.BACK);
        awaitPost("s=0");
    }

    @Test
    public void savePageWritesThePageIntoTheStorageRoot() throws Exception {
        Emulator.command(Commands.SAVE_PAGE);
        File saved = new File(Emulator.root, "c/form");
        Emulator.waitFor(() -> saved.exists() && Commands.alert != null);
        // The file named after the page must hold the FORM source exactly.
        assertEquals(FORM, new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void exitWaitsForARunningDownloadThenCloses() throws Exception {
        boolean[] release = { false };
        // The server sends 5 of the 10 announced bytes and then blocks until release is set, so
        // the download stays running.
        Browser.instance.download(TestServer.url("/forms/slow.bin", (e, body) -> {
            e.sendResponseHeaders(200, 10);
            OutputStream out = e.getResponseBody();
            out.write(new byte[5]);
            out.flush();
            while (!release[0])
                Thread.sleep(20);
            out.write(new byte[5]);
            out.close();
        }));
        Emulator.waitFor(() -> AppConfig.transfer != null);
        View view = Browser.instance;
        Emulator.command(Commands.EXIT);
        // Exit must wait on a worker thread with the View busy while the download is still open.
        Emulator.waitFor(() -> WorkerThread.current != null && !WorkerThread.current.finished && view.busy);
        WorkerThread exit = WorkerThread.current;
        release[0] = true;
        Emulator.waitFor(() -> !exit.isAlive());
        // Once the blocked download ends, the exit thread finishes and clears Browser.instance;
        // Emulator.start then brings the MIDlet back for later tests.
        assertEquals(null, Browser.instance);
        Emulator.start();
    }
}
