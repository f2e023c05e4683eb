public final class WorkerThread extends Thread {
	public PageSession request;
	private Icons task;
	public boolean finished;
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
	
	public WorkerThread(PageSession request2) {
		mode = 4;
		finished = true;
		current = this;
		request = request2;
	}
	
	public WorkerThread() {
		mode = 5;
	}

	public final void run() {
		try {
			if (mode == 5) {
				Common.backgroundLoop();
				return;
			}
			
			if (mode == 4) {
				// Collect busy flags and wait until all of them are cleared
				Common.busyFlags = 0;
				if ((Common.firstWorker != null) && (Common.firstWorker.active)) {
					Common.busyFlags |= 1;
				}
				if ((Common.secondWorker != null) && (Common.secondWorker.active)) {
					Common.busyFlags |= 2;
				}
				if (Menus.isBusy()) {
					Common.busyFlags |= 4;
				}
				if (Common.confirmExit && (Browser.instance != null) && (Common.busyFlags > 0)) {
					Browser.instance.attach(request);
					finished = false;
					Browser.instance.showStatus(Common.message(531));
				} else {
					Common.busyFlags = 0;
				}
				while (Common.busyFlags != 0) {
					Common.waitOn(current, 500);
				}

				if (finished) {
					Menus.finish();
					current = null;
				} else {
					Browser.instance.attach(request);
				}
				return;
			}
			
			if (mode != 3) {
    			if (mode == 2) {
    				stringSink.setString(stringSink.render());
    				return;
    			}
    			
    			if (mode == 1) {
    				task.client.post(Common.action(60),
    						task.endpoint, "s=0");
    				return;
    			}

    			if (mode != -1) {
    				Browser.instance.attach(request);
    				
    				Storage.store(Menus.target(), url);
    				return;
    			}
    			
				if (Storage.fetch(task.client, url, task.options)) {
        			String s = url.substring(url.lastIndexOf('/') + 1);
    				task.client.post(Common.action(60),
    						task.endpoint, Common.concat("s=1&u=", s));
    			}

    			task.busy = false;
				return;
    		}
    		
			if (!Storage.baseKnown && Common.isLocalPath(url)) {
				Storage.baseDir = Storage.folderOf(url);
			}
			
			task.client.post(Common.action(60),
					task.endpoint, body);
		} finally {
			mode = 0xffffff;		// Back to the idle mode
		}
	}
}
