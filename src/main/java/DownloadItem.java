/*
 * Holds one queued download and carries it out. run opens the address over HTTP, asking with a
 * Range header for the bytes past loadedSize when some are already on disk, and writes the body to
 * directory plus localName through the FileApi target calls. The state byte is shared with the
 * control methods, which other threads call. run checks it before each block, so pause or stop
 * ends a transfer after one more read. When run ends it logs the result, may raise the queue
 * alert, passes AppConfig.transfer to another running task and asks RequestQueue to start the next
 * one.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One download: fetches its address over HTTP, resuming with a Range request,
 * and writes the file into the storage root through the FileApi.
 */
public class DownloadItem implements Runnable {
    /** States: connecting, waiting in the queue, stopped, running, done, failed. */
    public static final byte CONNECTING = -1, WAITING = 0, STOPPED = 1, RUNNING = 2, DONE = 3, FAILED = 4;

    /** Set when the queue has started a waiting task. */
    public static boolean taskStarted;

    public String url;
    public String fileName;
    public String fileSize = "";
    public String description;
    public String localName;
    public String directory;
    public String label;
    public String errorText = "";
    /**
     * Byte offset the current transfer began writing at: loadedSize when the server answered 206,
     * otherwise 0.
     */
    public long rangeStart;
    /**
     * Set to loadedSize when a transfer completes; it stays -1 until then.
     */
    public long rangeEnd = -1;
    public boolean imageMode;
    public boolean wakeup;
    public boolean sound;
    public boolean priority;
    public boolean flagged;
    public long launchDate;
    public long startedAt;
    public long finishedAt;
    public long id;
    public long overrideId;
    /**
     * -1 while the server sent no length; otherwise rangeStart plus the body length.
     */
    public long totalSize = -1;
    /**
     * Bytes on disk so far; a nonzero value makes the next run send a Range request.
     */
    public long loadedSize;
    /**
     * A value above 0 marks the task as scheduled; stop clears it.
     */
    public long timer;
    public byte state;
    public byte errorCode;
    public int level = 2;
    public int retries;
    public int progress;
    public int queueState;
    public short position;
    public boolean appended;

    public DownloadItem() {
    }

    /** A task from a request: address, name, referring page, target path, and its options. */
    public DownloadItem(String[] item, boolean autolaunch) {
        url = item[0];
        // Reads slots 0 to 6, 8 and 10 of the request. A blank name falls back to the last part of
        // the address, and a blank path to RequestQueue.buildUrl of that name.
        fileName = AppConfig.hasText(item[1]) ? item[1] : FileUtil.nameOf(url);
        description = AppConfig.nonNull(item[2]);
        String path = AppConfig.hasText(item[3]) ? item[3] : RequestQueue.buildUrl(fileName);
        // directory keeps its trailing '/', so getNameLabel can rebuild the path by concatenation:
        // "e/dl/a.zip" gives "e/dl/" and "a.zip".
        directory = FileUtil.folderOf(path);
        localName = path.substring(path.lastIndexOf('/') + 1);
        label = path;
        imageMode = AppConfig.parseBoolean(item[4]);
        wakeup = AppConfig.parseBoolean(item[5]);
        sound = AppConfig.parseBoolean(item[6]);
        priority = AppConfig.parseBoolean(item[8]);
        level = AppConfig.parseInt(item[10], RequestQueue.maxRetries);
        // The creation time in milliseconds serves as both the id and the launch date.
        id = System.currentTimeMillis();
        launchDate = id;
        state = autolaunch ? CONNECTING : WAITING;
    }

    //------------------------------------------------------------------
    // state
    //------------------------------------------------------------------

    public final boolean isWaiting() {
        return state == WAITING;
    }

    public final boolean isActive() {
        return state == RUNNING;
    }

    public final boolean isScheduled() {
        return timer > 0;
    }

    public final boolean isQueued() {
        return state == WAITING || state == CONNECTING;
    }

    public final boolean isDone() {
        return state == DONE;
    }

    public final boolean isFailed() {
        return state == FAILED;
    }

    public final boolean isStopped() {
        return state == STOPPED;
    }

    /** Running without a known size. */
    public final boolean isIndeterminate() {
        return state == RUNNING && totalSize <= 0;
    }

    /** The transfer's direction and end for the status page: 3 receiving, 4 received. */
    public final int getState() {
        // Waiting, stopped and failed tasks give 0.
        return state == RUNNING || state == CONNECTING ? 3 : state == DONE ? 4 : 0;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    /** Percent done; while the size is unknown, a step that turns with the bytes. */
    public final int getPercent() {
        // With a known size the result is a true percent: 500 of 2000 bytes gives 25. Without one,
        // a running task shows the KiB count modulo 100 plus 1, so 5120 bytes give 6.
        if (totalSize > 0)
            return (int) (loadedSize * 100 / totalSize);
        return state == RUNNING ? (int) (loadedSize >> 10) % 100 + 1 : 0;
    }

    public final long getBytesTotal() {
        return totalSize;
    }

    public final long getBytesDone() {
        return loadedSize;
    }

    public final boolean hasIcon() {
        return flagged;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getTitleText() {
        return AppConfig.concat3(String.valueOf(position), ". ", fileName);
    }

    public final String getSizeLabel() {
        return AppConfig.concat3(AppConfig.formatSize(loadedSize), " / ", totalSize > 0 ? AppConfig.formatSize(totalSize) : "?");
    }

    public final String getNameLabel() {
        return AppConfig.concat(directory, localName);
    }

    public final String getDetailLabel() {
        // A failed task, or a stopped one with an error code, shows its error text; every other
        // task shows its address.
        return state == FAILED || state == STOPPED && errorCode != 0 ? errorText : url;
    }

    //------------------------------------------------------------------
    // control
    //------------------------------------------------------------------

    /** Marks the task to run; the queue then submits it to run. */
    public final void start() {
        state = CONNECTING;
    }

    /** Back to the queue: the transfer ends and the task waits for a free slot. */
    public final void pause() {
        state = WAITING;
    }

    public final void stop() {
        state = STOPPED;
        finishedAt = System.currentTimeMillis();
        timer = 0;
        AppConfig.changed = true;
    }

    /** A stopped or failed task goes back to the queue and goes on where it stopped. */
    public final void resume() {
        // Clears the error so that getDetailLabel shows the address again. It also lifts the
        // queue's stopped flag before starting the next task, so this task can start at once.
        state = WAITING;
        errorCode = 0;
        errorText = "";
        RequestQueue.stopped = false;
        RequestQueue.startNextTask();
    }

    /** Stops the task and deletes its partial file. */
    public final void cancel() {
        stop();
        FileUtil.getFileApi(null).deleteFile(getNameLabel());
    }

    public final void schedule(long time) {
        timer = time;
        state = WAITING;
        AppConfig.changed = true;
    }

    /** Adds a line about this task to the log of the status page. */
    private void log(String text) {
        // Lines are added only while the status page's cursor exists.
        if (RequestQueue.cursor != null)
            RequestQueue.cursor.appendLog(AppConfig.concat(fileName, ": "), text);
    }

    //------------------------------------------------------------------
    // the transfer
    //------------------------------------------------------------------

    public void run() {
        // Only a task marked by start is transferred; a task that was paused or stopped before its
        // turn returns here without doing anything.
        if (state != CONNECTING)
            return;
        state = RUNNING;
        label = getNameLabel();
        AppConfig.transfer = this;
        startedAt = System.currentTimeMillis();
        HttpConnection http = null;
        InputStream in = null;
        OutputStream out = null;
        FileApi fs = FileUtil.getFileApi(null);
        try {
            http = (HttpConnection) Connector.open(url);
            // A task with 1000 bytes on disk asks for "bytes=1000-".
            if (loadedSize > 0)
                http.setRequestProperty("Range", AppConfig.concat3("bytes=", String.valueOf(loadedSize), "-"));
            int code = http.getResponseCode();
            log(AppConfig.concat3(String.valueOf(code), " ", http.getHeaderField("Content-Range") != null ? "resumed" : ""));
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL)
                throw new IoFailureException(AppConfig.concat("HTTP ", String.valueOf(code)));
            // A 206 reply continues from loadedSize. A 200 reply means the server sent the whole
            // file, so the count starts again at 0. Example: with 1000 bytes on disk, a 206 reply
            // with length 3000 gives totalSize 4000.
            rangeStart = code == HttpConnection.HTTP_PARTIAL ? loadedSize : 0;
            loadedSize = rangeStart;
            long length = http.getLength();
            totalSize = length < 0 ? -1 : rangeStart + length;
            fileSize = totalSize < 0 ? "" : String.valueOf(totalSize);
            fs.openTarget(AppConfig.concat("file:///", getNameLabel()));
            // A transfer from byte 0 replaces any existing file; a resumed one keeps the file and
            // writes from rangeStart.
            if (fs.targetExists() && rangeStart == 0)
                fs.deleteTarget();
            if (!fs.targetExists())
                fs.createTarget();
            out = fs.openTargetOutputStream(rangeStart);
            in = http.openInputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Testing state before each read lets pause or stop from another thread end the loop
            // without marking the task done.
            while (state == RUNNING && (n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                loadedSize += n;
            }
            // A known size that was not reached counts as a failure, so a closed connection is not
            // reported as a finished file.
            if (state == RUNNING && totalSize > 0 && loadedSize < totalSize)
                throw new java.io.EOFException(); // the connection closed before the whole file came
            if (state == RUNNING) {
                state = DONE;
                rangeEnd = loadedSize;
                finishedAt = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // A task that was paused or stopped meanwhile keeps that state, so the exception from
            // its closed transfer is not recorded as a failure.
            if (state == RUNNING) {
                state = FAILED;
                finishedAt = System.currentTimeMillis();
                // Code 2 marks an HTTP status failure; code 1 marks any other error.
                errorCode = (byte) (e instanceof IoFailureException ? 2 : 1);
                errorText = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        } finally {
            AppConfig.close(out);
            AppConfig.close(in);
            AppConfig.close(http);
            try {
                fs.closeTarget();
            } catch (Exception e) {
            }
            // If this task was the shown transfer, the loop passes that role to the last running
            // task in the queue, or leaves it null.
            if (AppConfig.transfer == this) {
                AppConfig.transfer = null;
                for (int i = 0; i < RequestQueue.requests.size(); i++)
                    if (((DownloadItem) RequestQueue.requests.elementAt(i)).isActive())
                        AppConfig.transfer = (DownloadItem) RequestQueue.requests.elementAt(i);
            }
            // With no transfer left running, the download work is reported as ended.
            if (AppConfig.transfer == null)
                AppConfig.workDone(4);
            AppConfig.changed = true;
        }
        log(state == DONE ? "done" : state == FAILED ? errorText : "stopped");
        // The alert gets alertAfter only when no task is active or ready, otherwise 0. The last
        // argument tells whether this task succeeded.
        if (state == DONE || state == FAILED)
            RequestQueue.notifyAlert(RequestQueue.countActive() + RequestQueue.countReady() == 0 ? RequestQueue.alertAfter : 0, false, state == DONE);
        // Frees this task's slot for the next one in the queue, whatever the outcome.
        RequestQueue.startNextTask();
        View.refresh();
    }
}
