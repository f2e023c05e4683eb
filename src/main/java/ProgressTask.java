/*
 * Runs one of three timer jobs, chosen by the action number fixed at construction, against static
 * state in RequestQueue and AppConfig. Job 36 releases scheduled downloads whose time has passed
 * and starts the next task. It stops the refresh timer once no task is still scheduled. Job 38
 * copies the selected task's times and byte counts into the detailed status view and repaints. Job
 * 46 clears a MediaScreen's tap count.
 */
import java.util.TimerTask;

/** A timer job by number: 36 refreshes the download queue, 38 the status page, 46 ends a double tap. */
public final class ProgressTask extends TimerTask {
    private final int action;
    public long lastTick;
    public boolean showProgress;
    public MediaScreen target;

    public ProgressTask(int action) {
        this.action = action;
    }

    public ProgressTask(View view, int action, int delay) {
        this(action);
        // lastTick starts delay milliseconds after construction, and job 38 resets it to the
        // current time on each run.
        lastTick = System.currentTimeMillis() + delay;
    }

    public final void run() {
        switch (action) {
        case 36:
            // scheduled tasks whose time has come join the queue
            boolean timed = false;
            for (int i = 0; RequestQueue.requests != null && i < RequestQueue.requests.size(); i++) {
                DownloadItem task = (DownloadItem) RequestQueue.requests.elementAt(i);
                if (task.isScheduled() && task.timer <= AppConfig.currentTime())
                    task.timer = 0;
                // The check runs after a due task's timer is cleared, so only tasks still
                // scheduled keep the timer alive.
                timed |= task.isScheduled();
            }
            RequestQueue.startNextTask();
            if (!timed)
                RequestQueue.stopRefreshTimer(false);
            break;
        case 38:
            DownloadItem task = AppConfig.selection;
            DownloadView status = RequestQueue.cursor;
            if (task != null && status != null && status.detailed) {
                status.startTime = task.startedAt;
                // A running task gets end time 0. The first argument is true only while the total
                // size is zero or less and the task isn't done.
                status.endTime = task.isActive() ? 0 : task.finishedAt;
                status.updateProgress(task.getBytesTotal() <= 0 && !task.isDone(), task.startedAt, task.getBytesTotal(),
                        task.getBytesDone(), false, task.errorText);
            }
            lastTick = System.currentTimeMillis();
            View.refresh();
            break;
        case 46:
            if (target != null)
                target.tapCount = 0;
            break;
        }
    }
}
