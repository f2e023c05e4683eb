/*
 * Runs the MIDlet's download queue end to end against a local test server. Each test starts
 * downloads through Browser.instance and polls with Emulator.waitFor until the DownloadItem
 * entries in RequestQueue.requests reach the wanted state. It then compares the file saved under
 * the emulator's storage root with DATA. The queue keeps its state in static fields, so the
 * per-test setup clears them before each test. file() answers Range requests and pauses between
 * slices, which lets a test stop a transfer partway and check how it resumes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadsTest {
    /**
     * 300000 bytes is ten of file()'s 30000-byte slices. With a 100 ms pause the transfer lasts
     * about a second, which leaves time to stop it once 60000 bytes have arrived.
     */
    static final byte[] DATA = new byte[300000];

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // A fixed seed gives the same content on every run.
        new Random(1).nextBytes(DATA);
    }

    @Before
    public void emptyQueue() throws Exception {
        Emulator.showView();
        // Requests, pending tasks and the threshold are static and outlive a test; the threshold
        // goes back to 3 because one test lowers it to 1.
        RequestQueue.requests.removeAllElements();
        RequestQueue.pendingTasks = null;
        RequestQueue.threshold = 3;
    }

    /** Serves DATA from the Range offset on, in slices with a pause after each. */
    static String file(String path, int pauseMs) throws Exception {
        return TestServer.url(path, (e, body) -> {
            String range = e.getRequestHeaders().getFirst("Range");
            // A header such as "bytes=60000-" is cut after the six characters of "bytes=" up to
            // the dash, giving from = 60000.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            // A ranged request is answered with 206 and only the rest of the data, e.g. 300000 -
            // 60000 = 240000 bytes.
            e.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            OutputStream out = e.getResponseBody();
            // Starting at 60000 the loop writes eight slices of 30000. Each slice is flushed so
            // the client sees progress before the pause.
            for (int i = from; i < DATA.length; i += 30000) {
                out.write(DATA, i, Math.min(30000, DATA.length - i));
                out.flush();
                Thread.sleep(pauseMs);
            }
            out.close();
        });
    }

    /** The task is done and its thread has closed the file. */
    static boolean ended(int i) {
        // isDone() alone can turn true while the task is still in AppConfig.runningTasks. Both
        // checks are needed before saved() reads the file.
        return task(i).isDone() && !AppConfig.runningTasks.contains(task(i));
    }

    static DownloadItem task(int i) {
        return (DownloadItem) RequestQueue.requests.elementAt(i);
    }

    static byte[] saved(String name) throws Exception {
        // Downloads land in the "c" folder that Emulator.start creates under the root.
        return Files.readAllBytes(new File(Emulator.root, "c/" + name).toPath());
    }

    @Test
    public void aLinkIsDownloadedIntoTheStorageRootByteForByteAndListed() throws Exception {
        Browser.instance.download(file("/downloads/whole.bin", 0));
        Emulator.waitFor(() -> ended(0));
        assertArrayEquals(DATA, saved("whole.bin"));
        assertEquals(DATA.length, task(0).getBytesTotal());
        // When a download ends, the canvas shows the downloads page, whose URL is the localized
        // DOWNLOADS text.
        assertEquals(AppConfig.getText(PageSession.DOWNLOADS), Browser.instance.canvas.url);
        assertTrue(RequestQueue.cursor.getLog().contains("whole.bin: done"));
    }

    @Test
    public void aStoppedTaskResumesWithARangeRequest() throws Exception {
        Browser.instance.download(file("/downloads/resumed.bin", 100));
        // Stopping only after two slices makes the resume start in the middle of the data.
        Emulator.waitFor(() -> task(0).getBytesDone() >= 60000);
        task(0).stop();
        // The done count is read only after the transfer has been released, so it can no longer
        // grow.
        Emulator.waitFor(() -> AppConfig.transfer == null);
        long done = task(0).getBytesDone();
        assertTrue(done < DATA.length);
        task(0).resume();
        Emulator.waitFor(() -> ended(0));
        // The resumed request must ask for exactly the bytes not yet kept; the fourth field of the
        // last recorded request is compared with that Range value.
        assertEquals("bytes=" + done + "-", TestServer.last("/downloads/resumed.bin")[3]);
        assertArrayEquals(DATA, saved("resumed.bin"));
    }

    @Test
    public void aStoppedTasksTimeStandsAtItsStop() throws Exception {
        Browser.instance.download(file("/downloads/halted.bin", 100));
        Emulator.waitFor(() -> task(0).getBytesDone() >= 60000);
        // The stop is bracketed by two clock readings, which bound the end time it may record.
        long before = System.currentTimeMillis();
        task(0).stop();
        long after = System.currentTimeMillis();
        Emulator.waitFor(() -> AppConfig.transfer == null);
        AppConfig.selection = task(0);
        RequestQueue.cursor.detailed = true;
        // The ProgressTask with id 38 runs on the test thread for the selected task in detailed
        // mode, so the cursor's endTime is set before the check.
        new ProgressTask(38).run();
        long end = RequestQueue.cursor.endTime;
        // The end time must lie inside the stop window, not follow the clock after the stop.
        assertTrue(end >= before && end <= after);
    }

    @Test
    public void aFailingStatusFailsTheTask() throws Exception {
        // The server answers 404 with an empty body.
        Browser.instance.download(TestServer.url("/downloads/missing.bin", (e, body) -> TestServer.send(e, 404, new byte[0])));
        Emulator.waitFor(() -> task(0).isFailed() && !AppConfig.runningTasks.contains(task(0)));
        // A non-2xx status gives error code 2 and the text "HTTP 404".
        assertEquals(2, task(0).getErrorCode());
        assertEquals("HTTP 404", task(0).errorText);
    }

    @Test
    public void aTransferCutShortFailsAndItsTimeStands() throws Exception {
        // The server announces the full length but sends only 1000 bytes before closing, so the
        // transfer is cut short.
        Browser.instance.download(TestServer.url("/downloads/cut.bin", (e, body) -> {
            e.sendResponseHeaders(200, DATA.length);
            e.getResponseBody().write(DATA, 0, 1000);
            e.close();
        }));
        Emulator.waitFor(() -> task(0).isFailed() && !AppConfig.runningTasks.contains(task(0)));
        // The byte count keeps what actually arrived.
        assertEquals(1000, task(0).getBytesDone());
        long end = task(0).finishedAt;
        assertTrue(end >= task(0).startedAt && end <= System.currentTimeMillis());
    }

    @Test
    public void requestsBeyondTheThresholdWaitAndStartWhenATaskEnds() throws Exception {
        // With a threshold of 1, a second download cannot start while the first one runs.
        RequestQueue.threshold = 1;
        Browser.instance.download(file("/downloads/first.bin", 50));
        Browser.instance.download(file("/downloads/second.bin", 0));
        assertEquals(1, RequestQueue.requests.size());
        // Right after the second call it is parked in pendingTasks rather than listed.
        assertEquals(1, RequestQueue.pendingTasks.size());
        // The slower first file (50 ms per slice) ends first, and then the parked one is listed at
        // index 1 and runs.
        Emulator.waitFor(() -> RequestQueue.requests.size() == 2 && ended(1));
        assertTrue(task(0).isDone());
        assertArrayEquals(DATA, saved("second.bin"));
    }

    @Test
    public void aTaskScheduledThroughTheFormsCommandsStartsWhenDue() throws Exception {
        Browser.instance.download(file("/downloads/later.bin", 0));
        Emulator.waitFor(() -> ended(0));
        RequestQueue.cursor.selectedIndex = 0;
        // Clears the byte count of the finished task before it is scheduled.
        task(0).loadedSize = 0;
        Emulator.command(Commands.SCHEDULE);
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        Form form = (Form) Emulator.current();
        assertTrue(Emulator.hasCommand(form, Commands.OK) && Emulator.hasCommand(form, Commands.CANCEL));
        // Cancel must lead back to the View, and the next SCHEDULE must build a new Form.
        Emulator.command(Commands.CANCEL);
        Emulator.waitFor(() -> Emulator.current() == Browser.instance);
        Emulator.command(Commands.SCHEDULE);
        Emulator.waitFor(() -> Emulator.current() instanceof Form && Emulator.current() != form);
        long due = System.currentTimeMillis() + 2000;
        ((DateField) ((Form) Emulator.current()).get(0)).setDate(new Date(due));
        Emulator.command(Commands.OK);
        // Right after OK the task is both scheduled and waiting, not yet running.
        assertTrue(task(0).isScheduled() && task(0).isWaiting());
        Emulator.waitFor(() -> {
            // The ProgressTask with id 36 runs on each poll so the due check happens on the test
            // thread; the task may start only once the due time has passed.
            new ProgressTask(36).run();
            return ended(0);
        });
        assertTrue(task(0).startedAt >= due);
    }

    @Test
    public void removingAFinishedTaskKeepsItsFileAlsoAfterAnExit() throws Exception {
        Browser.instance.download(file("/downloads/kept.bin", 0));
        Emulator.waitFor(() -> ended(0));
        // stopAll(true) is the same call the exit makes; clearing stopped afterwards makes the
        // queue usable again for REMOVE.
        RequestQueue.stopAll(true); // as the exit does
        RequestQueue.stopped = false;
        RequestQueue.cursor.selectedIndex = 0;
        Emulator.command(Commands.REMOVE);
        Emulator.waitFor(() -> RequestQueue.requests.isEmpty());
        assertArrayEquals(DATA, saved("kept.bin"));
    }

    @Test
    public void anAddressTypedWithoutSchemeIsDownloaded() throws Exception {
        String url = file("/downloads/typed.bin", 0);
        Emulator.command(Commands.DOWNLOAD_ADDRESS);
        Emulator.waitFor(() -> Emulator.current() instanceof BrowserState);
        ((BrowserState) Emulator.current()).setString(url.substring("http://".length()));
        Emulator.command(Commands.OK);
        Emulator.waitFor(() -> RequestQueue.requests.size() == 1 && ended(0));
        assertArrayEquals(DATA, saved("typed.bin"));
    }

    static void listFiveStoppedTasks() {
        for (int i = 0; i < 5; i++) {
            // Only the URL is filled among the eleven fields. Each task is stopped so none starts,
            // then DOWNLOADS shows the list.
            DownloadItem task = new DownloadItem(new String[] { "http://h/" + i, "", "", "", "", "", "", "", "", "", "" }, false);
            task.stop();
            RequestQueue.requests.addElement(task);
        }
        Emulator.command(Commands.DOWNLOADS);
    }

    @Test
    public void fireAndDetailsOnAnEmptyListLeaveTheList() throws Exception {
        Emulator.command(Commands.DOWNLOADS);
        // Neither FIRE nor DETAILS on an empty list may switch it into detailed mode.
        Emulator.key(Browser.instance.getKeyCode(Canvas.FIRE));
        Emulator.idle();
        assertFalse(RequestQueue.cursor.detailed);
        Emulator.command(Commands.DETAILS);
        Emulator.idle();
        assertFalse(RequestQueue.cursor.detailed);
    }

    @Test
    public void theSelectionScrollsToEachOfFiveTasksAndBack() throws Exception {
        listFiveStoppedTasks();
        RequestQueue.cursor.selectedIndex = 0;
        // The first four presses are DOWN (0 to 4) and the last four are UP (back to 0); each step
        // waits until the new row is both selected and visible.
        int[] path = { 1, 2, 3, 4, 3, 2, 1, 0 };
        for (int i = 0; i < path.length; i++) {
            int selected = path[i];
            Emulator.key(Browser.instance.getKeyCode(i < 4 ? Canvas.DOWN : Canvas.UP));
            Emulator.waitFor(() -> RequestQueue.cursor.selectedIndex == selected && RequestQueue.cursor.isSelectionVisible());
        }
    }

    @Test
    public void aNewDownloadKeepsTheSelectedRowInView() throws Exception {
        listFiveStoppedTasks();
        // The last of five rows is selected. Adding a sixth task at index 5 must keep index 4
        // selected and in view.
        RequestQueue.cursor.selectedIndex = 4;
        Browser.instance.download(file("/downloads/sixth.bin", 0));
        Emulator.waitFor(() -> ended(5) && RequestQueue.cursor.isSelectionVisible());
        assertEquals(4, RequestQueue.cursor.selectedIndex);
    }

    @Test
    public void tasksAreWrittenAndReadBackWithTheirStateBytesAndLabel() throws Exception {
        // A task with a URL, a "c/f.bin" path and other saved fields, stopped with 1234 of 5000
        // bytes.
        DownloadItem task = new DownloadItem(new String[] { "http://h/f.bin", "f.bin", "", "c/f.bin", "true", "false",
                "false", "", "false", "", "2" }, false);
        task.stop();
        task.loadedSize = 1234;
        task.totalSize = 5000;
        RequestQueue.requests.addElement(task);
        // A second entry is added through enqueueStrings, beside the listed task.
        RequestQueue.enqueueStrings(new String[] { "http://h/g", "", "", "", "", "", "", "", "", "", "" });
        AppConfig.saveTasks(RequestQueue.requests);
        AppConfig.loadTasks();
        // After save and load, only the stopped task is listed, with its URL, path as label,
        // stopped state, image mode and byte counts. The queued entry comes back as one pending
        // task.
        assertEquals(1, RequestQueue.requests.size());
        DownloadItem back = task(0);
        assertEquals("http://h/f.bin", back.url);
        assertEquals("c/f.bin", back.getNameLabel());
        assertEquals("c/f.bin", back.label);
        assertTrue(back.isStopped() && back.imageMode);
        assertEquals(1234, back.getBytesDone());
        assertEquals(5000, back.getBytesTotal());
        assertEquals(1, RequestQueue.pendingTasks.size());
    }
}
