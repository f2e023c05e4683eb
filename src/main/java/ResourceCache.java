/*
 * Keeps a disk cache of content files named opmXXXX.omc under AppConfig.cacheDir, with an index
 * file, dcache4.url, that lists them. Public methods set state and slot and then start this object
 * on a new thread. run() does the work for that state and then resets to state 0 and slot -1,
 * which is the pair isBrowserIdle() checks for. entries mirrors the index file, which saveIndex()
 * rewrites after each change. history holds seven-field records built in writeEntry() and is
 * capped at AppConfig.historyLimit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class ResourceCache implements Runnable {
	private static final int DCACHE_PUSH = 8;

	/**
	 * Set when findEntry refreshes an entry's timestamp; cleared only by a successful saveIndex().
	 */
	boolean dirty;
	/**
	 * Five-field records: file name, two match strings, last-use time as a Long, and a fifth
	 * string; order matches the index file layout.
	 */
	Vector entries;
	public boolean hasQueued;
	/**
	 * Integer positions into entries; a position is present at most once because toggleQueued
	 * removes it when it is found.
	 */
	public Vector queue;

	private Object[] pendingRemoval;
	private Vector history;
	private Icons pendingImage;
	Connection entryConnection;
	/**
	 * Chooses the job run() performs: 1 opens the store, 5 deletes queued entries, 7 saves and
	 * then reopens, 8 writes pendingImage, 9 removes pendingRemoval; 0 means done.
	 */
	int state = 1;
	int slot;
	private FileApi store;

	public ResourceCache(int slot) {
		this.slot = slot;
		AppConfig.startThread(this);
	}

	public final void deleteQueued() {
		slot = 0;
		state = 5;
		AppConfig.startThread(this);
	}

	public final void scheduleRemove(Object[] o) {
		slot = 0;
		state = 9;
		pendingRemoval = o;
		AppConfig.startThread(this);
	}

	public final void run() {
		try {
			switch (state) {
			default:
				break;

			// Has no break, so it falls into case 1 and the store is opened again after saving.
			case 7:
				saveIndex();
				// after saving, the store is opened again as on start-up
			case 1:
				store = FileUtil.getFileApi(store);
				if (store == null) {
					AppConfig.cacheEnabled = false;
					// The Error is caught below, which leaves the cache disabled and resets state
					// to idle.
					throw new Error();
				}
				Connection connection = openIndex();
				boolean missing = !store.exists(connection);
				boolean corrupt = false;
				if (!missing) {
					// readHeader returns null on a read error, so an unreadable index counts as
					// corrupt.
					corrupt = !"db420.1".equals(readHeader(connection));
				}

				if (missing || corrupt) {
					if (corrupt) {
						store.delete(connection);
					}
					if (!AppConfig.cacheDirReady) {
						AppConfig.close(connection);
						String indexPath = AppConfig.concat(AppConfig.cacheDir, "dcache4.url");
						AppConfig.close(FileUtil.createParentDirs(store, indexPath));
						connection = openIndex();
					}
					store.create(connection);
					AppConfig.close(connection);
					// Rebuilds entries by scanning the cache directory; loadIndex also writes a
					// fresh index file, which readIndex reads back below.
					loadIndex();
				}

				AppConfig.close(connection);
				// New vectors are created here, so anything built by loadIndex is replaced by what
				// readIndex reads from the file.
				entries = new Vector(0);
				history = new Vector(0);
				queue = new Vector(0);
				readIndex();
				break;

			case 5:
				int size = queue.size();
				for (int m = 0; m < size; m++) {
					int index = ((Integer) queue.elementAt(m)).intValue();
					Object[] entry = (index >= 0 && index < entries.size() ? (Object[]) entries.elementAt(index) : null);
					if (entry != null) {
						String name = (String) entry[0];
						for (int n = 0; n < history.size(); n++) {
							String other = (String) ((Object[]) history.elementAt(n))[0];
							if (name.equals(other)) {
								history.removeElementAt(n);
								break;
							}
						}

						// Deleted entries are set to null rather than removed, so the positions
						// still waiting in queue keep pointing at the right records until the
						// nulls are removed after the loop.
						if (deleteFile(name)) {
							entries.setElementAt(null, index);
							queue.setElementAt(null, m);
						}
					}
				}

				AppConfig.compact(entries);
				AppConfig.compact(queue);
				saveIndex();
				break;

			case 9:
				String host = (String) pendingRemoval[0];
				String key = (String) pendingRemoval[4];
				removeEntry(host, key);
				pendingRemoval = null;
				break;

			case 8:
				addEntry(pendingImage);
				pendingImage = null;
				break;
			}
		} catch (Throwable ex) {
			AppConfig.cacheEnabled = false;
		}

		// Runs after every job, failed or not, so isBrowserIdle turns true once the thread ends.
		state = 0;
		slot = -1;
	}

	public static boolean isBrowserIdle() {
		if (Browser.instance.cache != null && Browser.instance.cache.state == 0
				&& Browser.instance.cache.slot == -1) {
			return true;
		}
		return false;
	}

	private Connection openIndex() throws IOException {
		String path = AppConfig.concat(AppConfig.cacheDir, "dcache4.url");
		store.setPath(path);
		return open(3);
	}

	private Connection openRoot() throws IOException {
		store.setPath(AppConfig.cacheDir);
		return open(1);
	}

	private Connection openPath(String suffix, int mode) throws IOException {
		String file = AppConfig.concat(AppConfig.cacheDir, suffix);
		store.setPath(file);
		return open(mode);
	}

	private Connection open(int mode) throws IOException {
		// Paths in the store are relative; the URL scheme is prefixed here on every open.
		String path = AppConfig.concat("file:///", store.getPath());
		return store.open(path, mode);
	}

	private String readHeader(Connection c) {
		String header = null;
		DataInputStream is = null;
		try {
			is = store.openDataInputStream(c);
			header = is.readUTF();
		} catch (IOException ex) {
		} finally {
			AppConfig.close(is);
		}
		return header;
	}

	/**
	 * File layout: a short length and the bytes of lastModified, the content type and encoding as
	 * UTF strings (each "null" when empty), then a 24-bit data length and the data.
	 */
	private synchronized boolean writeEntry(Icons img, String path) {
		boolean success = false;
		Connection c = null;
		DataOutputStream os = null;
		try {
			c = openPath(path, 3);
			boolean exists = store.exists(c);
			// The file is rewritten only when the image reports a change or no file exists; the
			// history record below is updated in both cases.
			if (img.isModified() || !exists) {
				img.prepare();
				String name = img.lastModified;
				if (AppConfig.isEmpty(name)) {
					name = "null";
				}
				byte[] contentBytes = AppConfig.toUtf8(name);
				String contentType = img.contentType;
				if (AppConfig.isEmpty(contentType)) {
					contentType = "null";
				}
				String contentEncoding = img.contentEncoding;
				if (AppConfig.isEmpty(contentEncoding)) {
					contentEncoding = "null";
				}
				if (exists) {
					// The old file is deleted first so that no bytes of a longer earlier version
					// remain after create.
					store.delete(c);
				}
				store.create(c);
				os = store.openDataOutputStream(c);
				os.writeShort(contentBytes.length);
				os.write(contentBytes);
				os.writeUTF(contentType);
				os.writeUTF(contentEncoding);
				// The length is split into one high byte and a low short: 70000 bytes gives byte 1
				// and short 4464, since 65536 + 4464 = 70000.
				os.writeByte(img.data.length >> 16);
				os.writeShort(img.data.length);
				if (AppConfig.platform == 6) {
					// this platform gets the data in chunks
					for (int offset = 0; offset < img.data.length; offset += 16384) {
						int count = img.data.length - offset;
						if (count > 16384) {
							count = 16384;
						}
						os.write(img.data, offset, count);
					}
				} else {
					os.write(img.data);
				}
				os.flush();
			}

			Object[] entry = new Object[]{ path, img.source, img.alt,
					new Integer(img.kind), img.properties,
					new Boolean(img.visible), new Boolean(img.loaded) };
			// Only one older record with the same path is dropped, so the new one replaces it.
			for (int n = 0; n < history.size(); n++) {
				Object[] old = (Object[]) history.elementAt(n);
				if (old != null && old[0].equals(path)) {
					history.removeElementAt(n);
					break;
				}
			}

			while (history.size() >= AppConfig.historyLimit) {
				history.removeElement(history.firstElement());
			}

			history.addElement(entry);
			success = true;
		} catch (Exception ex) {
		} finally {
			AppConfig.close(os);
			AppConfig.close(c);
		}
		return success;
	}

	private synchronized Object[] readEntry(Object[] node, boolean withStream) throws IOException {
		if (node == null) {
			return null;
		}
		DataInputStream is = null;
		Object[] ent = null;
		entryConnection = null;
		String target = (String) node[0];
		// Skips the lastModified bytes and the two UTF strings, leaving the stream at the
		// data-length byte; the connection stays open in entryConnection for the caller.
		if (withStream) {
			entryConnection = openPath(target, 1);
			try {
				is = store.openDataInputStream(entryConnection);
				int n = is.readShort();
				// On these platforms the bytes are read one at a time instead of using skip().
				if (AppConfig.vendor == 2 || AppConfig.platform == 2) {
					while (--n >= 0) {
						is.read();
					}

				} else {
					is.skip(n);
				}
				is.readUTF();
				is.readUTF();
			} catch (IOException e) {
				AppConfig.close(is);
				AppConfig.close(entryConnection);
				throw e;
			}
		}
		int idx = -1;
		int i = 0;
		for (int n = history.size(); i < n; i++) {
			Object[] tmp = (Object[]) history.elementAt(i);
			if (tmp[0].equals(target)) {
				ent = tmp;
				idx = i;
				break;
			}
		}

		if (idx == -1) {
			ent = null;
		}
		// Element 0 is the positioned stream or null; element 1 is the matching history record or
		// null.
		return new Object[] { is, ent };
	}

	private long getSize() {
		long size = -1L;
		Connection c = null;
		try {
			c = openRoot();
			// Shifting by 10 gives kilobytes: 5242880 bytes gives 5120. It returns -1 on failure,
			// which never exceeds a size limit, so no eviction happens then.
			size = store.directorySize(c) >> 10;
		} catch (Exception ex) {
		} finally {
			AppConfig.close(c);
		}
		return size;
	}

	private synchronized boolean evictOldest() {
		int entryCount = entries.size();
		// Starting at the current time means only entries with a strictly earlier timestamp can be
		// chosen.
		long tMin = System.currentTimeMillis();
		Object[] victim = null;
		for (int i = 0; i < entryCount; i++) {
			Object[] ent = (Object[]) entries.elementAt(i);
			if (ent == null) {
				continue;
			}
			long entryTime = ((Long) ent[3]).longValue();
			if (tMin > entryTime) {
				tMin = entryTime;
				victim = ent;
			}
		}

		if (victim != null) {
			String host = (String) victim[1];
			String key = (String) victim[2];
			// A false result ends the eviction loop in addEntry, so that loop cannot keep spinning
			// on an entry it can't remove.
			if (removeEntry(host, key)) {
				return true;
			}
		}

		return false;
	}

	public final boolean removeEntry(String host, String key) {
		boolean saved = false;
		Object[] entry = findEntry(host, key);
		if (entry != null) {
			// The file is deleted and the index saved only when the record was really in entries;
			// the return value shows whether the index was saved or a history record was dropped.
			if (entries.removeElement(entry)) {
				deleteFile((String) entry[0]);
				saved = saveIndex();
			}
			for (int i = 0; i < history.size(); i++) {
				String histUrl = (String) ((Object[]) history.elementAt(i))[0];
				if (histUrl.equals(entry[0])) {
					history.removeElementAt(i);
					saved = true;
				}
			}

		}
		return saved;
	}

	private synchronized boolean deleteFile(String path) {
		String fullPath = AppConfig.concat(AppConfig.cacheDir, path);
		return store.deleteFile(fullPath);
	}

	private void loadIndex() {
		if (entries == null) {
			entries = new Vector(0);
		}
		Connection c = null;
		Connection fileConn = null;
		DataInputStream dis = null;
		Object[] entry = null;
		try {
			c = openRoot();
			String[] fileList = FileUtil.toArray(store.list(c), "");
			AppConfig.close(c);
			for (int n = 0; n < fileList.length; n++) {
				String filename = fileList[n];
				// Only files matching the cache's own naming pattern are indexed; their timestamps
				// are set to now because the files carry none.
				if (FileUtil.isFile(filename) && filename.endsWith(".omc")
						&& filename.startsWith("opm")) {
					fileConn = openPath(filename, 1);
					dis = store.openDataInputStream(fileConn);
					String lastModified = AppConfig.readString(dis);
					String contentType = dis.readUTF();
					String contentEncoding = dis.readUTF();
					AppConfig.close(dis);
					AppConfig.close(fileConn);
					entry = new Object[5];
					entry[0] = filename;
					entry[1] = contentType;
					entry[2] = contentEncoding;
					entry[3] = new Long(System.currentTimeMillis());
					entry[4] = lastModified;
					entries.addElement(entry);
				}
			}

		} catch (Exception ex) {
		} finally {
			AppConfig.close(dis);
			AppConfig.close(c);
			AppConfig.close(fileConn);
		}

		saveIndex();
	}

	public final synchronized boolean saveIndex() {
		Connection c = null;
		DataOutputStream os = null;
		try {
			c = openIndex();
			os = store.openDataOutputStream(c);
			// The header written here is what run() compares against to decide whether the index
			// is corrupt.
			os.writeUTF("db420.1");
			int count = entries.size();
			os.writeInt(count);
			for (int i = 0; i < count; i++) {
				Object[] entry = (Object[]) entries.elementAt(i);
				// nonNull keeps writeUTF from getting a null field; readIndex reads the fields
				// back in the same order.
				os.writeUTF(AppConfig.nonNull((String) entry[0]));
				os.writeUTF(AppConfig.nonNull((String) entry[1]));
				os.writeUTF(AppConfig.nonNull((String) entry[2]));
				os.writeLong(((Long) entry[3]).longValue());
				os.writeUTF(AppConfig.nonNull((String) entry[4]));
			}

			dirty = false;
		} catch (Throwable ex) {
			return false;
		} finally {
			AppConfig.close(os);
			AppConfig.close(c);
		}
		return true;
	}

	private synchronized void readIndex() {
		Connection c = null;
		DataInputStream dis = null;
		try {
			c = openIndex();
			dis = store.openDataInputStream(c);
			if (dis == null) {
				return;
			}
			// The header was already checked in run(), so it is only skipped here.
			dis.readUTF();
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				Object[] entry = new Object[5];
				entry[0] = dis.readUTF();
				entry[1] = dis.readUTF();
				entry[2] = dis.readUTF();
				entry[3] = new Long(dis.readLong());
				entry[4] = dis.readUTF();
				entries.addElement(entry);
			}

		} catch (Throwable ex) {
		} finally {
			AppConfig.close(dis);
			AppConfig.close(c);
		}
	}

	public final void scheduleSave(Icons image) {
		pendingImage = image;
		// slot is set to -1 straight away, but isBrowserIdle stays false until run() sets state
		// back to 0.
		slot = -1;
		state = DCACHE_PUSH;
		AppConfig.startThread(this);
	}

	private boolean addEntry(Icons image) {
		boolean success = false;
		try {
			String contentType = image.contentType;
			String contentEncoding = image.contentEncoding;
			String lastModified = image.lastModified;
			// An existing match reuses its file name; otherwise a new file and index entry are
			// created.
			Object[] entry = findEntry(contentType, contentEncoding);
			String filePath = entry != null ? (String) entry[0] : null;
			if (filePath == null) {
				// first free file name of the form opmXXXX.omc
				StringBuffer sb = new StringBuffer();
				int index = 0;
				StringBuffer idx = new StringBuffer();
				boolean taken;
				do {
					idx.setLength(0);
					idx.append("000").append(Integer.toHexString(index).toLowerCase());
					// Keeps the last four characters of the zero-padded hex number: index 26 gives
					// "0001a", trimmed to "001a", giving opm001a.omc.
					idx = idx.delete(0, idx.length() - 4);
					sb.setLength(0);
					sb.append("opm").append(idx).append(".omc");
					taken = (findByKey(sb.toString()) != null);
				} while (taken && ++index < 65535);

				String freePath = sb.toString();
				if (writeEntry(image, freePath)) {
					filePath = freePath;
					Object[] created = new Object[5];
					created[0] = AppConfig.nonNull(filePath);
					created[1] = TextUtil.normalize(contentType);
					created[2] = TextUtil.normalize(contentEncoding);
					created[3] = new Long(System.currentTimeMillis());
					created[4] = AppConfig.nonNull(lastModified);
					entries.addElement(created);
					success = saveIndex();
				}
			} else {
				success = writeEntry(image, filePath);
			}

			// Evicts the least recently used entries one at a time while the cache is over its
			// limit: mode 0 compares kilobytes used with cacheSizeLimit and mode 1 compares the
			// entry count with cacheCountLimit.
			for (; ; ) {
				if ((AppConfig.cacheLimitMode == 0 && getSize() > AppConfig.cacheSizeLimit)
						|| (AppConfig.cacheLimitMode == 1
						&& (entries != null ? entries.size() : -1) > AppConfig.cacheCountLimit)) {
					if (evictOldest()) {
						continue;
					}
				}
				break;
			}

		} catch (Exception ex) {
		}
		return success;
	}

	public final Object[] getEntry(String host, String key, boolean withStream) {
		try {
			return readEntry(findEntry(host, key), withStream);
		} catch (Exception ex) {
			return null;
		}
	}

	public final boolean contains(Object[] obj) {
		// String.valueOf turns a null fifth element into "null", which findEntry treats as empty.
		return obj != null && findEntry((String) obj[0], obj.length > 4 ? String.valueOf(obj[4]) : null) != null;
	}

	private Object[] findEntry(String contentType, String contentEncoding) {
		// A null value and the string "null" both count as empty, matching what writeEntry stores
		// for absent values.
		if (contentType == null || "null".equals(contentType)) {
			contentType = "";
		}
		if (contentEncoding == null || "null".equals(contentEncoding)) {
			contentEncoding = "";
		}
		contentType = TextUtil.normalize(contentType);
		contentEncoding = TextUtil.normalize(contentEncoding);
		if (AppConfig.ignoreCase) {
			contentType = AppConfig.toLowerCase(contentType);
			contentEncoding = AppConfig.toLowerCase(contentEncoding);
		}
		Object[] fallback = null;
		int i = 0;
		for (int n = entries.size(); i < n; i++) {
			Object[] entry = (Object[]) entries.elementAt(i);
			String storedContentType = AppConfig.nonNull((String) entry[1]);
			String storedContentEncoding = AppConfig.nonNull((String) entry[2]);
			if (AppConfig.ignoreCase) {
				storedContentType = AppConfig.toLowerCase(storedContentType);
				storedContentEncoding = AppConfig.toLowerCase(storedContentEncoding);
			}
			// An exact match on the first string returns at once. Every match refreshes the
			// entry's timestamp, which is what evictOldest uses to find the least recently used
			// entry.
			if (storedContentType.equals(contentType)) {
				entry[3] = new Long(System.currentTimeMillis());
				entries.setElementAt(entry, i);
				dirty = true;
				return entry;
			}
			// Only the first entry with an empty first string and an equal second string becomes
			// the fallback; this matters only when the lookup's first string is not empty, since
			// an empty one already matches exactly above.
			if (fallback == null && storedContentType.length() == 0
					&& storedContentEncoding.equals(contentEncoding)) {
				entry[3] = new Long(System.currentTimeMillis());
				entries.setElementAt(entry, i);
				dirty = true;
				fallback = entry;
			}
		}

		return fallback;
	}

	/**
	 * Matches on the file name (field 0), which is how addEntry finds names that are already
	 * taken.
	 */
	private Object[] findByKey(String key) {
		if (entries != null && !entries.isEmpty()) {
			Object[] entry = null;
			String s = null;
			for (int i = 0, n = entries.size(); i < n; i++) {
				entry = (Object[]) entries.elementAt(i);
				s = (String) entry[0];
				if (s != null && s.equals(key)) {
					return entry;
				}
			}
		}
		return null;
	}

	public final int indexOfQueued(int idx) {
		// Searches from the end; every value is unique, so the order does not change the result.
		for (int i = queue.size(); --i >= 0;) {
			if (((Integer) queue.elementAt(i)).intValue() == idx) {
				return i;
			}
		}
		return -1;
	}

	public final void toggleQueued(int idx) {
		int pos = indexOfQueued(idx);
		if (pos != -1) {
			queue.removeElementAt(pos);
		} else {
			queue.addElement(new Integer(idx));
		}
		// Kept in step with queue after every toggle.
		hasQueued = !queue.isEmpty();
	}

	public final void queueAll() {
		// Toggles each position, so entries that were already queued become unqueued.
		for (int i = 0; i < entries.size(); i++) {
			toggleQueued(i);
		}
	}

	public final void trimHistory(int limit) {
		if (history != null) {
			// Removes the oldest records first until at most limit remain; a limit of zero or less
			// empties history.
			while (limit < history.size()) {
				history.removeElementAt(0);
			}
		}
	}
}
