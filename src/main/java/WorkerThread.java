/**
 * Runs one background job per instance, chosen through mode by the constructor used. Mode 5 runs
 * AppConfig.backgroundLoop, and mode 4 waits until page loading, posting and bookmark sync are
 * idle. Mode 2 refreshes a BrowserState's string, modes 1 and 3 post to the Icons client's
 * endpoint, and -1 fetches a file and posts its name. The default mode stores Commands.target to
 * the given file. run resets mode in its finally block.
 */
public final class WorkerThread extends Thread {
	public PageSession request;
	private Icons task;
	public boolean finished;
	/**
	 * 0xffffff marks the default store path, used by the PageSession-and-file constructor.
	 */
	private int mode = 0xffffff;
	private String url;
	private BrowserState stringSink;
	private String body;

	public static WorkerThread current;
	
	public WorkerThread(PageSession request, String file) {
		this.request = request;
		url = file;
	}
	
	public WorkerThread(Icons task, String file) {
		mode = -1;
		this.task = task;
		url = file;
	}

	public WorkerThread(Icons task) {
		mode = 1;
		this.task = task;
	}
	
	public WorkerThread(Icons task, String address, String content) {
		mode = 3;
		this.task = task;
		url = address;
		if (content != null) {
			body = content;
		}
	}

	public WorkerThread(BrowserState buffer) {
		mode = 2;
		stringSink = buffer;
	}
	
	public WorkerThread(PageSession request) {
		mode = 4;
		finished = true;
		current = this;
		this.request = request;
	}
	
	public WorkerThread() {
		mode = 5;
	}

	public final void run() {
		try {
			if (mode == 5) {
				AppConfig.backgroundLoop();
				return;
			}
			
			if (mode == 4) {
				// Collect busy flags and wait until all of them are cleared
				AppConfig.busyFlags = 0;
				if ((AppConfig.loadingPage != null) && (AppConfig.loadingPage.active)) {
					AppConfig.busyFlags |= 1;
				}
				if ((AppConfig.postingPage != null) && (AppConfig.postingPage.active)) {
					AppConfig.busyFlags |= 2;
				}
				if (BookmarkSyncTask.isBusy()) {
					AppConfig.busyFlags |= 4;
				}
				// Only with confirmExit set and a browser present does it attach the request, mark
				// the job unfinished and show a status. The flag bits are 1 for page loading, 2
				// for posting and 4 for sync, so both pages active gives 3. Otherwise the flags
				// are zeroed so the wait below is skipped.
				if (AppConfig.confirmExit && (Browser.instance != null) && (AppConfig.busyFlags > 0)) {
					Browser.instance.attach(request);
					finished = false;
					Browser.instance.showStatus(AppConfig.getText(531));
				} else {
					AppConfig.busyFlags = 0;
				}
				// Spins until other code zeroes busyFlags, passing current and 500 to
				// AppConfig.waitOn on each pass.
				while (AppConfig.busyFlags != 0) {
					AppConfig.waitOn(current, 500);
				}

				if (finished) {
					Commands.finish();
					current = null;
				} else {
					Browser.instance.attach(request);
				}
				return;
			}
			
			if (mode != 3) {
    			if (mode == 2) {
    				stringSink.setString(stringSink.getFormattedText());
    				return;
    			}
    			
    			if (mode == 1) {
    				task.client.post(AppConfig.getText(60),
    						task.endpoint, "s=0");
    				return;
    			}

    			if (mode != -1) {
    				Browser.instance.attach(request);
    				
    				FileUtil.store(Commands.target(), url);
    				return;
    			}
    			
				if (FileUtil.fetch(task.client, url, task.uploadUrl)) {
        			// Takes the text after the last '/', so "a/b/c.txt" gives "c.txt". A url
        			// without '/' is used whole, since -1 + 1 is 0.
        			String s = url.substring(url.lastIndexOf('/') + 1);
    				task.client.post(AppConfig.getText(60),
    						task.endpoint, AppConfig.concat("s=1&u=", s));
    			}

    			task.busy = false;
				return;
    		}
    		
			// Records the folder of a local url as the base directory only while none is known
			// yet.
			if (!FileUtil.baseKnown && AppConfig.isLocalPath(url)) {
				FileUtil.baseDir = FileUtil.folderOf(url);
			}
			
			task.client.post(AppConfig.getText(60),
					task.endpoint, body);
		} finally {
			mode = 0xffffff;		// Back to the idle mode
		}
	}
}
