/*
 * Keeps the download queue as static state shared across the program: `requests` holds
 * DownloadItem objects in queue order, and `pendingTasks` holds string arrays not yet turned into
 * items. Items enter through addTask, either directly or through runPendingTasks draining
 * `pendingTasks`. The number running is held to `threshold` by countActive and countReady, and
 * startNextTask launches the next waiting item. renumberTasks restores the items' 1-based
 * positions after each insert or removal. The writeTask/readTask and writeStrings/readStrings
 * pairs serialize field by field, so each pair must keep the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

public final class RequestQueue extends DownloadItem {
	/**
	 * loadSettings overwrites this from the last element of the settings array.
	 */
	public static int maxRetries = 2;
	public static boolean showImages = true;
	public static boolean pendingSync;
	public static boolean offlineMode;
	public static boolean autoSave = true;
	public static boolean dirty;
	public static boolean busy;
	public static boolean notifyEnabled = true;
	public static boolean paused;

	public static String lastUrl = "";
	public static String lastTitle;
	public static String pendingUrl = "";
	public static String lastReferer;
	
	public static long lastTime;
	public static boolean running;
	public static boolean loading;
	
	/**
	 * Ordered queue of DownloadItem. cursor.selectedIndex and removeTask's pos index into this
	 * vector directly, while `position` skips null entries. The counting and walking methods
	 * return zero or return early when it is null.
	 */
	public static Vector requests;
	/**
	 * String arrays queued by enqueueStrings, which creates the vector on first use, and drained
	 * by runPendingTasks.
	 */
	public static Vector pendingTasks;
	public static DownloadView cursor;
	/**
	 * runPendingTasks does nothing unless this is set, and stopAll clears it.
	 */
	public static boolean hasPending;
	public static long timeoutMs;
	public static boolean inDialog;
	public static boolean hasTimedItems;
	public static String homeUrl;
	public static boolean useProxy;
	
	/**
	 * notifyAlert acts only when its `when` argument equals this value.
	 */
	public static int alertAfter;
	public static boolean vibrateOn;
	public static int vibrateMs = 500;
	public static int soundMode;
	
	public static String alertTone = "90,500";
	public static String alertToneAlt = "90,500";
	
	public static String alertSequence = "FE01FD3F540457045704FF04540457045704FF0452045204540452045004";
	public static String alertSequenceAlt = "FE01FD3F540457045704FF04540457045704FF0452045204540452045004";
    
	public static String alertSoundFile;
	public static String alertSoundFileAlt;
	public static int alertVolume = 100;

	public static MediaScreen alarm;

	/**
	 * runPendingTasks passes this with 100 to AppConfig.waitOn before converting each pending
	 * entry.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Caps running items. addTask pauses a new item once countActive exceeds it, runPendingTasks
	 * stops once active plus waiting items reach it, and startNextTask stops once active items
	 * reach it.
	 */
	public static byte threshold = 3;
	public static boolean stopped;					// The user has stopped everything
	private static ProgressTask refreshTask;		// The timer-based task refreshing tasks
	private static Timer refreshTimer;				// The timer executing refreshTask
	private static boolean shortInterval;			// The timer runs at the short interval
	
	public static boolean initialized;

	/**
	 * Sets initialized and loading, then picks a storage root. It keeps a configured root, else
	 * takes the first name from the file API, else uses a default chosen from AppConfig.platform
	 * and storageType, with "/" when no branch matches. The result is persisted through
	 * AppConfig.saveState. Example: platform 3 with storageType 2 gives "0:/", and with
	 * storageType -1 the root stays "/".
	 */
	public static void resolveStorageRoot() {
		initialized = true;
	    loading = true;
	    
		String defaultRoot = "/";
		String[] fs;
		AppConfig.rootsScanned = false;
		// fs is assigned inside the condition, so getRootNames is called only when no root is
		// configured. A null or empty array leaves the root empty for the fallback below.
		if (AppConfig.isEmpty(AppConfig.storageRoot) && (fs = FileUtil.getFileApi(null).getRootNames()) != null && (fs.length > 0)) {
			AppConfig.storageRoot = fs[0];
		}
		if (AppConfig.isEmpty(AppConfig.storageRoot)) {
			// No root found: fall back to a default for the platform
			if ((AppConfig.platform == 1) || (AppConfig.platform == 5)) {
				defaultRoot = "a/";
			} else if (AppConfig.platform == 2) {
				defaultRoot = "0:/";
    		} else if (AppConfig.platform == 3) {
	    		if (AppConfig.storageType == 1) {
	    			defaultRoot = "c/";
	    		} else if (AppConfig.storageType == 2) {
	    			defaultRoot = "0:/";
	    		} else if (AppConfig.storageType != -1) {
	    			defaultRoot = "c:/";
	    		}
	    	} else if (AppConfig.platform == 4) {
	    		defaultRoot = "RMS:/";
		    }
			AppConfig.storageRoot = defaultRoot;
		}
		
		AppConfig.saveState();
	}
	
	/**
	 * <p>Creates contents of progress bar for waiting response</p>
	 * 
	 * 
	 * @param loaded - Total bytes loaded
	 * @param total - Total bytes expected
	 * @param waiting - Whether the request is still waiting
	 * @return the progress text, or null once everything is loaded
	 */
	protected static String formatProgress(long loaded, long total, boolean waiting) {
		StringBuffer information = new StringBuffer(0);
		
		if (loaded < total) {
			if ((AppConfig.platform != 4) && (!waiting) && (!AppConfig.simpleProgress)) {
			    information.append(AppConfig.getText(335)).append('\n')
			    	.append(AppConfig.getText(336)).append(loaded).append('\n')
			    	.append(AppConfig.getText(337)).append(total);
			} else {
				if ((AppConfig.platform == 4) || (AppConfig.simpleProgress)) {
				    information.append(AppConfig.getText(338)).append('\n')
				    	.append(AppConfig.getText(336)).append(loaded).append('\n')
				    	.append(AppConfig.getText(337)).append(total);
				} else {
				    information.append(AppConfig.getText(339)).append('\n')
				    	.append(AppConfig.getText(336)).append(loaded).append('\n')
				    	.append(AppConfig.getText(337)).append(total).append('\n')
				    	.append(AppConfig.getText(340));
				}
			}
		} else {
			// Reached whenever loaded is not below total, so loaded 0 with total 0 also yields
			// null rather than an empty string.
			return null;
		}
		return information.toString();
	}
	
	/**
	 * Returns null without a canvas or page. Otherwise it returns the page location after
	 * AppConfig.normalize, falling back to lastTitle when that is empty.
	 */
	public static String currentUrl() {
		if ((Browser.instance.canvas == null) || (Browser.instance.canvas.page == null)) {
			return null;
		}
		
		String address;
		if (!AppConfig.isEmpty((address = AppConfig.normalize(Browser.instance.canvas.page.location())))) {
			return address;
		}
		
		return lastTitle;
	}
	
	/**
	 * <p>Returns the pending URL if one is set, otherwise a path for the
	 * given name under the storage root. The pending URL is cleared.</p>
	 * 
	 * 
	 * @param base - Name to place under the storage root
	 * @return the pending URL or the built path
	 */
	public static String buildUrl(String base) {
		String clipboardUrl = pendingUrl;
		pendingUrl = "";
		
		// The name goes through FileUtil.nameOf and TextUtil.sanitize before being joined to
		// storageRoot.
		base = FileUtil.nameOf(base);
		String url = TextUtil.sanitize(base);
		url = AppConfig.concat(AppConfig.storageRoot, url);

		// The storage path is built even when a pending URL exists; in that case it is discarded.
		return AppConfig.isEmpty(clipboardUrl) ? url : clipboardUrl;
	}

	/**
	 * The canvas scroll reset and showCanvas happen before validation, so they run even when the
	 * array is rejected. The elements are positional and follow the 11-element layout from
	 * packSettings: 0 URL, 1 title, 2 referrer, 3 decoded into pendingUrl, 4 to 6 and 8 booleans,
	 * and 7 home URL. The last element feeds maxRetries, and element 9 is not read here.
	 */
	public static void loadSettings(String[] items) {
		Browser.instance.canvas.scrollLine = 0;
		
		Browser.instance.showCanvas(false, Browser.instance.canvas);
		if ((items == null) || (AppConfig.nonNull(items[0]).length() <= 0) || ("http://".equals(items[0]))) {
			return;
		}
		
		lastUrl = (items[0]);
		lastTitle = AppConfig.nonNull(items[1]);
		lastReferer = AppConfig.nonNull(items[2]);		// Referrer URL
		pendingUrl = TextUtil.decode(AppConfig.nonNull(items[3]));
		showImages = AppConfig.parseBoolean(items[4]);
		pendingSync = AppConfig.parseBoolean(items[5]);
		autoSave = AppConfig.parseBoolean(items[6]);
		homeUrl = items[7];
		useProxy = AppConfig.parseBoolean(items[8]);
		maxRetries = AppConfig.parseInt(items[items.length - 1], 2);
	}

	/**
	 * Wraps the string array in a DownloadItem and submits it to AppConfig.runningTasks in every
	 * case. Only with autolaunch does the item join `requests` with queueState 1. It is appended,
	 * or put at the front when AppConfig.queueOrder is non-zero and the queue is not empty; the
	 * queue is renumbered and `appended` is true when index is -1. Without autolaunch the item
	 * gets queueState 2 and stays out of the queue.
	 */
	public synchronized static boolean addTask(String[] item, boolean autolaunch, int index) {
		DownloadItem task = new DownloadItem(item, autolaunch);
		
		if (autolaunch) {
			task.queueState = 1;
			task.appended = index == -1;
			if (AppConfig.queueOrder == 0 || requests.isEmpty()) {
				requests.addElement(task);
			} else {
				requests.insertElementAt(task, 0);
			}
			renumberTasks();
			AppConfig.changed = true;
			long timer;
			// Only a time strictly after AppConfig.currentTime schedules the item. The false
			// argument selects the 60000 ms refresh interval.
			if ((timer = AppConfig.parseLong(item[9], -1L)) > AppConfig.currentTime()) {
				task.schedule(timer);
				startRefreshTimer(false);
			}

			// Simple limiter of active requests
			if (countActive() > threshold) {
				task.pause();
			}
		} else {
			task.queueState = 2;
		}
		
		AppConfig.submit(task, AppConfig.runningTasks);
		// Returns false while the item reports waiting after submission, which makes
		// runPendingTasks stop draining.
		if (!task.isWaiting()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Converts queued arrays into items while active plus waiting items stay below threshold. It
	 * skips all work when hasPending is unset, the vector is null or stopped is set.
	 */
	public static synchronized void runPendingTasks() {
		if (!hasPending || (pendingTasks == null) || stopped) {
			return;
		}

		for (int i = 0; i < pendingTasks.size() && countActive() + countReady() < threshold; i++) {
			AppConfig.waitOn(lock, 100);
			if (pendingTasks.elementAt(i) != null) {
				String[] pendingItem = (String[]) pendingTasks.elementAt(i);
				// Removing the entry shifts the next one into index i, so the i-- below combined
				// with the loop's i++ revisits the same index. Null entries are left in place and
				// skipped. i is never -1 here, so these items get appended false.
				pendingTasks.removeElementAt(i);
				pendingTasks.trimToSize();
				// Stops at the first item still waiting, leaving the remaining entries queued.
				if (!addTask(pendingItem, true, i)) {
					break;
				}
				i--;
			}
		}
	}
	
	/**
	 * Starts at most one item per call: the first in queue order that is waiting and has no
	 * positive timer. This happens only while active items are below threshold and stopped is
	 * unset.
	 */
	protected static void startNextTask() {
		if (stopped) {
			return;
		}
		for (int i = 0; (i < requests.size()) && (countActive() < threshold); i++) {
			DownloadItem task = (DownloadItem) requests.elementAt(i);
			if ((task != null) && task.isWaiting() && (task.timer <= 0)) {
				task.start();
				taskStarted = true;
				AppConfig.submit(task, AppConfig.runningTasks);
				break;
			}
		}
	}

	/**
	 * Builds a fresh non-detailed DownloadView on the browser canvas when there is no view, no
	 * canvas, or canvasState returns 0. Otherwise, when the state is 1, it clears the selection on
	 * a loaded page and queries canvasState again, ignoring the result. In both of these cases the
	 * view is then rebound to the current browser canvas.
	 */
	public static void updateCursorView() {
		// Create a new view unless the current one is still usable
		if (cursor == null || cursor.canvas == null || AppConfig.canvasState(cursor.canvas, false) == 0) {
			cursor = null;
			cursor = new DownloadView(Browser.instance.canvas);
			cursor.detailed = false;
		} else {
			if (AppConfig.canvasState(cursor.canvas, false) == 1) {
				if ((cursor.canvas.page != null) && (cursor.canvas.page.loaded)) {
					cursor.canvas.select(-1, -1);
				}
				AppConfig.canvasState(cursor.canvas, false);
			}
			cursor.canvas = Browser.instance.canvas;
		}
	}
	
	/**
	 * Dereferences cursor, so updateCursorView must have created it first.
	 */
	public static void resetCursorView() {
    	Browser.instance.canvas.scrollLine = 0;
    	cursor.canvas.select(-1, -1);
	}

	/**
	 * Only when `when` equals alertAfter does anything happen, and AppConfig.alert always runs
	 * then. With infinite set it stops there. Otherwise it vibrates for vibrateMs when vibrateOn
	 * is set and starts MediaScreen playback with done when soundMode is non-zero. Example:
	 * alertAfter 1, when 1, infinite false, vibrateOn true, soundMode 0 gives the alert plus a 500
	 * ms vibration with the default vibrateMs.
	 */
	protected static void notifyAlert(int when, boolean infinite, boolean done) {
		if (alertAfter == when) {
	    	AppConfig.alert();

			if (infinite) {
	    		return;
	    	}

			if (vibrateOn) {
				Browser.display.vibrate(vibrateMs);
			}
	    	
	    	if (soundMode != 0) {
				MediaScreen.startPlayback(done);
	    	}
	    }
	}

	/**
	 * Counts items that are active or in CONNECTING, holding the requests monitor so other
	 * synchronized walks over the vector do not interleave.
	 */
	public static int countActive() {
		int couter = 0;
		if (requests != null) {
			synchronized (requests) {
				for (int i = requests.size(); --i >= 0;) {
					Object task = requests.elementAt(i);
					if ((task != null) && ((((DownloadItem) task).isActive() || (((DownloadItem) task).state == DownloadItem.CONNECTING)))) {
						couter++;
					}
				}
			}
		}
		return couter;
	}
	
	/**
	 * Counts waiting items. runPendingTasks adds this to countActive when comparing against
	 * threshold.
	 */
	public static int countReady() {
		int couter = 0;
		if (requests != null) {
			synchronized (requests) {
				for (int i = requests.size(); --i >= 0;) {
					Object task = requests.elementAt(i);
					if ((task != null) && ((DownloadItem) task).isWaiting()) {
						couter++;
					}
				}
			}
		}
		return couter;
	}
	
	/**
	 * Positions are 1-based and count only non-null entries. For example, [A, null, B] gives A
	 * position 1 and B position 2 while B sits at index 2.
	 */
	protected static void renumberTasks() {
		if (requests == null) {
			return;
		}
		
		synchronized (requests) {
			short realPos = 0;
			for (int i = 0; i < requests.size(); i++) {
				DownloadItem task = (DownloadItem) requests.elementAt(i);
				if (task != null) {
					task.position = ++realPos;
				}
			}
		}
	}
	
	/**
	 * With pauseActive, active items are paused and other unfinished ones stopped; without it
	 * every unfinished item is stopped. hasPending is cleared first, and the final stopped flag
	 * makes runPendingTasks and startNextTask return at once.
	 */
	public static void stopAll(boolean pauseActive) {
		if (requests == null) {
			return;
		}
		
		hasPending = false;
		synchronized (requests) {
			for (int i = 0; i < requests.size(); i++) {
				DownloadItem task = (DownloadItem) requests.elementAt(i);
				if (task != null) {
					if (pauseActive && task.isActive()) {
						task.pause();
					} else if (!task.isDone()) {
						task.stop();
					}
				}
			}
		}
		stopped = true;
	}
	
	/**
	 * Uses cursor.selectedIndex as a vector index, so cursor must exist whenever requests does. An
	 * index outside the vector gives null.
	 */
	public static DownloadItem currentTask() {
		if ((requests != null) && (cursor.selectedIndex >= 0)
				&& (cursor.selectedIndex < requests.size())) {
			return (DownloadItem) requests.elementAt(cursor.selectedIndex);
		}
		return null;
	}
	
	/**
	 * Builds an 18-element snapshot, or null for a null task. Index 7 holds "start-end" with an
	 * empty end when rangeEnd is -1, so 0 and -1 give "0-". Indexes 13 and 15 are empty for zero
	 * values, and index 14 prefers a non-zero overrideId over id. This layout differs from the
	 * 11-element arrays used by writeStrings and readStrings.
	 */
	public static String[] taskToStrings(DownloadItem task) {
		if (task != null) {
		    String[] items = new String[18];
		    items[0] = task.url;
		    items[1] = task.fileName;
		    items[2] = task.fileSize;
		    items[3] = AppConfig.concat(task.directory, task.localName);
		    items[4] = String.valueOf(task.wakeup);
		    items[5] = String.valueOf(task.sound);
		    items[6] = String.valueOf(task.priority);
		    items[7] = AppConfig.concat3(String.valueOf(task.rangeStart), "-", (task.rangeEnd == -1) ? "" : String.valueOf(task.rangeEnd));
			items[8] = String.valueOf(task.imageMode);
		    
		    items[9] = String.valueOf(task.totalSize);
		    items[10] = String.valueOf(task.loadedSize);
		    items[11] = String.valueOf(task.position);
		    items[12] = String.valueOf(task.retries);
		    
		    items[13] = ((task.launchDate != 0) ? String.valueOf(task.launchDate) : "");
		    items[14] = String.valueOf((task.overrideId != 0) ? task.overrideId : task.id);
		    items[15] = (task.timer != 0) ? String.valueOf(task.timer) : "";
		    items[16] = AppConfig.concat6("s:e:t ", String.valueOf(task.state), ":", String.valueOf(task.errorCode), ":", task.errorText);

		    items[17] = String.valueOf(task.level);

		    return items;
		}
		return null;
	}

	/**
	 * pos -1 means the cursor's current item, and a pos at or beyond the size returns false.
	 * Without canceled the item is only reset and dropped from the queue, and renumbering follows
	 * the removal.
	 */
	public static boolean removeTask(int pos, boolean canceled) {
		DownloadItem task = null;
		
		if (pos == -1) {
			task = currentTask();
		} else {
			if (pos < requests.size()) {
				task = (DownloadItem) requests.elementAt(pos);
			}
		}
		
		if (task != null) {
			task.progress = 0;
			requests.removeElement(task);
			renumberTasks();
			if (canceled) {
				task.cancel();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Marks configuration as changed and returns true in every case.
	 */
	public static boolean enqueueStrings(String[] pending) {
		if (pendingTasks == null) {
			pendingTasks = new Vector(1);
		}
		pendingTasks.addElement(pending);
		AppConfig.changed = true;
		return true;
	}
	
	/**
	 * Expects pendingTasks to exist, since its size goes into the "text [n]" message.
	 */
	public static void showQueueSize() {
		Commands.showAlert(400, AppConfig.getText(556),
				AppConfig.concat4(AppConfig.getText(0), " [", String.valueOf(pendingTasks.size()), "]"));
	}

	/**
	 * The field order must mirror readTask exactly. Position is not written, because readTask
	 * takes it from its caller. Strings pass through AppConfig.nonNull before writeUTF, and level
	 * is written as text. hasTimedItems accumulates across calls until stopRefreshTimer(false)
	 * clears it.
	 */
	public static void writeTask(DataOutputStream buffer, DownloadItem task)
	throws IOException {
		buffer.writeUTF(AppConfig.nonNull(task.url));
		buffer.writeUTF(AppConfig.nonNull(task.fileName));
		buffer.writeUTF(AppConfig.nonNull(task.fileSize));
		buffer.writeUTF(AppConfig.nonNull(task.description));
		buffer.writeUTF(AppConfig.nonNull(task.localName));
		buffer.writeUTF(AppConfig.nonNull(task.directory));
		buffer.writeLong(task.rangeStart);
		buffer.writeLong(task.rangeEnd);
		buffer.writeBoolean(task.imageMode);
		buffer.writeBoolean(task.wakeup);
		buffer.writeBoolean(task.sound);
		buffer.writeBoolean(task.priority);
		buffer.writeBoolean(task.flagged);
		buffer.writeLong(task.launchDate);
		buffer.writeLong(task.id);
		buffer.writeLong(task.totalSize);
		buffer.writeLong(task.loadedSize);
		buffer.writeByte(task.state);
		buffer.writeByte(task.errorCode);
		buffer.writeLong(task.timer);
		hasTimedItems |= task.timer > 0;
		buffer.writeUTF(String.valueOf(task.level));
	}
	
	/**
	 * Writes exactly the first 11 elements, matching readStrings. A shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void writeStrings(DataOutputStream buffer, String[] pendingItem) throws IOException {
		buffer.writeUTF(AppConfig.nonNull(pendingItem[0]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[1]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[2]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[3]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[4]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[5]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[6]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[7]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[8]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[9]));
		buffer.writeUTF(AppConfig.nonNull(pendingItem[10]));
	}
	
	/**
	 * The position comes from the caller's sequence, not the stream, and level is parsed back from
	 * its text form.
	 */
	public static DownloadItem readTask(DataInputStream dataIn, short sequence) throws IOException {
		DownloadItem task = new DownloadItem();
		
		task.position = sequence;
		task.url = dataIn.readUTF();
		task.fileName = dataIn.readUTF();
		task.fileSize = dataIn.readUTF();
		task.description = dataIn.readUTF();
		task.localName = dataIn.readUTF();
		task.directory = dataIn.readUTF();
		task.rangeStart = dataIn.readLong();
		task.rangeEnd = dataIn.readLong();
		task.imageMode = dataIn.readBoolean();
		task.wakeup = dataIn.readBoolean();
		task.sound = dataIn.readBoolean();
		task.priority = dataIn.readBoolean();
		task.flagged = dataIn.readBoolean();
		task.launchDate = dataIn.readLong();
		task.id = dataIn.readLong();
		task.totalSize = dataIn.readLong();
		task.loadedSize = dataIn.readLong();
		task.state = dataIn.readByte();
		task.errorCode = dataIn.readByte();
		task.timer = dataIn.readLong();
		task.level = AppConfig.parseInt(dataIn.readUTF(), 2);
		
		return task;
	}
	
	/**
	 * Element 9 is the timer value that addTask parses when the array is later added.
	 */
	public static String[] readStrings(DataInputStream dataIn) throws IOException {
		String[] item = new String[11];

		item[0] = dataIn.readUTF();
		item[1] = dataIn.readUTF();
		item[2] = dataIn.readUTF();
		item[3] = dataIn.readUTF();
		item[4] = dataIn.readUTF();
		item[5] = dataIn.readUTF();
		item[6] = dataIn.readUTF();
		item[7] = dataIn.readUTF();
		item[8] = dataIn.readUTF();
		item[9] = dataIn.readUTF(); // Timer

		item[10] = dataIn.readUTF();

		return item;
	}
	
	/**
	 * Returns "active/total", so 2 active items out of 5 give "2/5". It returns an empty string
	 * when requests is null.
	 */
	public static String queueSummary() {
		return (requests != null)
			? AppConfig.concat3(String.valueOf(countActive()), "/", String.valueOf(requests.size())) : "";
	}

	/**
	 * <p>Starts the refresh timer</p>
	 * 
	 * 
	 * @param greedy - true for the short interval, false for the long one
	 */
	public static void startRefreshTimer(boolean greedy) {
		// Switching interval tears down the task and timer with restart true, which leaves
		// hasTimedItems intact. With the same interval and a live timer, the call changes nothing.
		if (shortInterval != greedy) {
			stopRefreshTimer(true);
			shortInterval = greedy;
		}
		
		// A cancelled TimerTask cannot be scheduled again, so a new ProgressTask is built after
		// every stop. The first run is immediate, then every 2000 ms or 60000 ms.
		if (refreshTask == null) {
			refreshTask = new ProgressTask(36);
		}
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0L, greedy ? 2000L : 60000L);
		}
	}

	/**
	 * With restart true it only tears down the timer. With false it also clears hasTimedItems and
	 * sets AppConfig.refreshPending.
	 */
	public static void stopRefreshTimer(boolean restart) {
		AppConfig.cancelTask(refreshTask);
		refreshTask = null;

		AppConfig.cancelTimer(refreshTimer);
		refreshTimer = null;
		
		if (restart) {
			return;
		}
		
		hasTimedItems = false;
		AppConfig.refreshPending = true;
	}
	
	/**
	 * Shows a date-time field set to AppConfig.currentTime in the default time zone. OK and Cancel
	 * report to Browser.instance from both the item and the form.
	 */
	public static void showDatePicker() {
		Form timeForm = new Form(AppConfig.getText(705));
        DateField alarmDate = new DateField(AppConfig.getText(64), DateField.DATE_TIME, TimeZone.getDefault());
        
        Date alarmTime = new Date();
        alarmTime.setTime(AppConfig.currentTime());
        alarmDate.setDate(alarmTime);
        timeForm.append(alarmDate);
        
        alarmDate.addCommand(Commands.all[Commands.OK]);
        alarmDate.addCommand(Commands.all[Commands.CANCEL]);
        alarmDate.setItemCommandListener(Browser.instance);
        // the emulator shows no item commands: the form carries them too
        timeForm.addCommand(Commands.all[Commands.OK]);
        timeForm.addCommand(Commands.all[Commands.CANCEL]);
        timeForm.setCommandListener(Browser.instance);
        AppConfig.show(timeForm);
	}

	/**
	 * The first commit runs only when requests exists. Then state and tasks are saved and
	 * committed again, with requests passed to saveTasks even when it is null.
	 */
	public static void saveAndClose() {
		if (requests != null) {
			AppConfig.commit();
		}

		AppConfig.saveState();

		AppConfig.saveTasks(requests);
		AppConfig.commit();
	}
	
	/**
	 * Builds the 11-element array that loadSettings reads. showImages, pendingSync and autoSave
	 * are taken from the current static fields rather than from parameters.
	 */
	public static String[] packSettings(String address, String lastAddress, String lastRef, String buffer,
			String defaultUrl, boolean async, String timerValue, int maxTries) {
		return new String[] {address, lastAddress, lastRef, buffer, String.valueOf(showImages),
				String.valueOf(pendingSync), String.valueOf(autoSave), defaultUrl, String.valueOf(async), timerValue, String.valueOf(maxTries)};
	}

	/**
	 * Returns true at the first scheduled item whose timer is above -1, walking the vector without
	 * holding its monitor.
	 */
	public static boolean hasTimedTask() {
		if (requests != null) {
			for (int i = 0; i < requests.size(); i++) {
				DownloadItem task = (DownloadItem) requests.elementAt(i);
				if ((task != null) && task.isScheduled() && (task.timer > -1)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
