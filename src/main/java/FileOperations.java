/*
 * Implements FileApi on top of the JSR-75 FileConnection API, and most methods just cast the given
 * Connection to FileConnection and delegate to it. When AppConfig.convertPaths is set, incoming
 * paths and URLs go through FileUtil.encodePath, so the path field holds the encoded form and
 * getPath decodes it again. Two pieces of state are kept: path, which open and setPath set and
 * close clears, and conn, a single read-write target connection that openTarget opens and every
 * target method then uses, so openTarget must be called first. copy walks folders recursively
 * through copyPathInternal, reporting progress and asking before overwriting an existing file.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Implementation of the {@link FileApi} interface which uses JSR-75
 * FileConnection standard to perform file/folder operations.
 */
public final class FileOperations implements FileApi {

  /**
   * Target connection used by all the target methods; it stays null until openTarget runs, and
   * those methods dereference it without checking.
   */
  private FileConnection conn;
  /**
   * Last path set by open or setPath, stored encoded when convertPaths is on; close resets it to
   * null.
   */
  private String path;

  public final String getPath() {
    // Decoding here lets callers read back the same unencoded name they passed to setPath.
    if (AppConfig.convertPaths) {
      return TextUtil.decode(path);
    } else {
      return path;
    }
  }

  public final void setPath(String name) {
    this.path = AppConfig.convertPaths ?
        FileUtil.encodePath(name) : name;
  }

  public final Connection open(String url) throws IOException {
    // The assignment inside the call replaces url, so the encoded URL is both the one passed to
    // toPath and the one opened; path changes even if Connector.open then throws.
    path = FileUtil.toPath(url = AppConfig.convertPaths ?
        FileUtil.encodePath(url) : url);
    return Connector.open(url);
  }

  public final Connection open(String url, int mode) throws IOException {
    path = FileUtil.toPath(url = AppConfig.convertPaths ?
        FileUtil.encodePath(url) : url);
    return Connector.open(url, mode);
  }

  public final Enumeration listRoots() {
    // On platform 2 the fixed names from getRootNames are wrapped; on other platforms the registry
    // enumeration is returned unfiltered, so the hidden-root filter in getRootNames does not apply
    // here.
    return AppConfig.platform == 2 ?
        new ArrayEnumeration(getRootNames()) :
        FileSystemRegistry.listRoots();
  }

  public final String[] getRootNames() {
    String[] res = null;
    // Platform 2 gets four fixed root names instead of a registry query.
    if (AppConfig.platform == 2) {
      res = new String[4];
      res[0] = "0:/";
      res[1] = "1:/";
      res[2] = "2:/";
      res[3] = "4:/";
    } else {
      Vector v = new Vector();
      Enumeration en = FileSystemRegistry.listRoots();
      while (en.hasMoreElements()) {
        v.addElement(en.nextElement());
      }
      res = new String[v.size()];
      // Example: registry roots "c:/", "e:/" and "system/" with showHidden off on platform 0;
      // "system/" has 7 characters and is dropped, cnt ends at 2, which is less than 3, so res is
      // trimmed to a 2-element array.
      if (AppConfig.platform == 0 && !AppConfig.showHidden) {
        // Keep only the roots shorter than 6 characters
        int cnt = 0;
        for (int i = 0; i < v.size(); i++) {
          final String s = (String) v.elementAt(i);
          // Null entries are skipped as well; kept entries are packed at the front of res, so only
          // the first cnt slots are valid.
          if (s != null && s.length() < 6) {
            res[cnt++] = s;
          }
        }
        if (cnt < v.size()) {
          String[] resFixed = new String[cnt];
          System.arraycopy(res, 0, resFixed, 0, cnt);
          res = resFixed;
        }
      } else {
        v.copyInto(res);
      }
    }
    return res;
  }

  /**
   * Recursive method for listing files in a directory and its subdirectories.
   * @param parent parent path.
   * @param fileList the list for appending the current folder and its
   * subdirectories recursively.
   */
  public final Vector collectFiles(String parent, Vector fileList) {
    // Depth-first walk in which only files are added and folders are descended into rather than
    // added. Any exception ends the walk, and whatever was collected so far is returned; this is
    // null if the very first open or list fails and the caller passed null.
    FileConnection fc = null;
    try {
      fc = (FileConnection)Connector.open(AppConfig.concat("file:///", parent), Connector.READ);
      String[] contents = FileUtil.toArray(fc.list("*", AppConfig.showHidden), parent);
      fc.close();
      // A new Vector is created only on the top-level call; recursive calls receive the same
      // Vector, so every file ends up in one list.
      if (fileList == null) {
        fileList = new Vector(contents.length);
      }
      for(int i = 0; i < contents.length; i++) {
        // The file test goes through FileUtil.isFile on the URL, not through tmpFc, and tmpFc is
        // closed in both branches before anything else happens.
        FileConnection tmpFc = (FileConnection)Connector.open(AppConfig.concat("file:///", contents[i]), Connector.READ);
        if (FileUtil.isFile(AppConfig.concat("file:///", contents[i]))) {
          // Close connection
          tmpFc.close();
          // Add the file into filelist
          fileList.addElement(contents[i]);
        } else {
          // Close connection
          tmpFc.close();
          collectFiles(contents[i], fileList);
        }
      }
      return fileList;
    } catch (Exception ex) {
      // fc may already have been closed after listing; closeQuietly absorbs a second close or a
      // null fc.
      closeQuietly(fc);
    }
    return fileList;
  }

  public final Enumeration list(Connection conn) throws IOException {
    // Uses the "*" pattern and follows the showHidden setting.
    return ((FileConnection)conn).list("*", AppConfig.showHidden);
  }

  public final Enumeration list(Connection conn, String patt, boolean hidden) throws IOException {
    return ((FileConnection)conn).list(patt, hidden);
  }

  public final boolean exists(Connection conn) {
    return ((FileConnection)conn).exists();
  }

  public final boolean create(Connection conn) throws IOException {
    ((FileConnection)conn).create();
    return true;
  }

  public final boolean delete(Connection conn) throws IOException {
    ((FileConnection)conn).delete();
    return true;
  }

  public final boolean mkdir(Connection conn) throws IOException {
    ((FileConnection)conn).mkdir();
    return true;
  }

  public final boolean rename(Connection conn, String toPath) throws IOException {
    ((FileConnection)conn).rename(AppConfig.convertPaths ?
        FileUtil.encodePath(toPath) : toPath);
    return true;
  }

  public final OutputStream openOutputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openOutputStream();
  }

  public final DataOutputStream openDataOutputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataOutputStream();
  }

  public final DataInputStream openDataInputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataInputStream();
  }

  public final InputStream openInputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataInputStream();
  }

  public final long directorySize(Connection conn) {
    long size = -1;
    try {
      // Any Throwable, including Errors, leaves the result at -1.
      size = ((FileConnection)conn).directorySize(true);
    } catch (Throwable t) {
    }
    return size;
  }

  public final long fileSize(Connection conn) throws IOException {
    return ((FileConnection)conn).fileSize();
  }

  public final long availableSize(Connection conn) {
    return ((FileConnection)conn).availableSize();
  }

  public final long totalSize(Connection conn) {
    return ((FileConnection)conn).totalSize();
  }

  public final long lastModified(Connection conn) {
    return ((FileConnection)conn).lastModified();
  }

  public final boolean isHidden(Connection conn) {
    return ((FileConnection)conn).isHidden();
  }

  public final boolean canRead(Connection conn) {
    return ((FileConnection)conn).canRead();
  }

  public final boolean canWrite(Connection conn) {
    return ((FileConnection)conn).canWrite();
  }

  public final void setHidden(Connection conn, boolean hide) throws IOException {
    ((FileConnection)conn).setHidden(hide);
  }

  public final void setReadable(Connection conn, boolean readable) throws IOException {
    ((FileConnection)conn).setReadable(readable);
  }

  public final void setWritable(Connection conn, boolean writable) throws IOException {
    ((FileConnection)conn).setWritable(writable);
  }

  public final void close(Connection conn) throws IOException {
    // path is cleared before closing, so it is null even if close throws.
    path = null;
    conn.close();
  }

  public final byte[] readAll(Connection conn) throws IOException {
    // The buffer is sized from fileSize cast to int; readFully then fills exactly that many bytes
    // or throws if the stream ends early, and the stream is closed in the finally block either
    // way.
    long len = fileSize(conn);
    DataInputStream is = openDataInputStream(conn);
    byte[] data = new byte[(int)len];
    try {
      is.readFully(data);
    } finally {
      is.close();
    }
    return data;
  }

  public final boolean write(Connection conn, byte[] bytes) throws IOException {
    return write(conn, bytes, bytes.length);
  }

  public final boolean write(Connection conn, byte[] bytes, int length) throws IOException {
    // Deleting and recreating replaces the file rather than writing over it, so no bytes of a
    // longer old file remain. Only the first length bytes are written, and the method returns true
    // or throws.
    if (exists(conn)) {
      delete(conn);
    }
    create(conn);
    OutputStream os = openOutputStream(conn);
    try {
      os.write(bytes, 0, length);
      os.flush();
    } finally {
      os.close();
    }
    return true;
  }

  public final int copy(String from, String to, boolean move) {
    // Both paths are encoded once here; copyPathInternal builds child paths from these
    // already-encoded strings and never encodes again.
    if (AppConfig.convertPaths) {
      from = FileUtil.encodePath(from);
      to = FileUtil.encodePath(to);
    }
    return copyPathInternal(from, to, move);
  }

  private int copyPathInternal(String from, String to, boolean move) {
    // Returns 0 - fail, 1 - success, 2 - skipped, due to existing file, 3 - canceled
    int res = 0;
    FileConnection fcFrom = null, fcTo = null;
    InputStream is = null;
    OutputStream os = null;
	try {
		// Progress is updated before the cancel check, so a cancelled entry is still shown once.
		FileUtil.progress.update(move ? AppConfig.getText(258) : AppConfig.getText(247), from);
		if (FileUtil.cancelled) {
			return 3;
		}
		fcFrom = (FileConnection)Connector.open(AppConfig.concat("file:///", from), Connector.READ);
		if (!fcFrom.exists()) {
			// A missing source is sent to the outer catch, which closes both connections and
			// returns 0.
			throw (new Exception());
		}
		if (!FileUtil.isFile(from)) {
			fcTo = (FileConnection)Connector.open(AppConfig.concat("file:///", to));
			if (fcTo.exists()) {
				if (FileUtil.isFile(to)) {
					// A file sitting where the folder should go is deleted only if askOverwrite
					// returns 1; any other answer is passed back unchanged.
					res = FileUtil.askOverwrite(from, fcFrom.fileSize(), to, fcTo.fileSize());
					if (res != 1) {
						closeQuietly(fcTo);
						closeQuietly(fcFrom);
						return res;
					}
					fcTo.delete();
				}
			}
			if (!fcTo.exists()) {
				try {
					// A failing mkdir is ignored; the child copies will then fail on their own.
					fcTo.mkdir();
				} catch (IOException ex) {}
			}
			closeQuietly(fcTo);
			closeQuietly(fcFrom);
			res = 0;
			try {
				FileConnection tmpFC = (FileConnection)Connector.open(AppConfig.concat("file:///", from), Connector.READ);
				// The listing includes hidden entries regardless of showHidden, so hidden files
				// are copied too.
				String[] names = FileUtil.toArray(tmpFC.list("*", true), "");
				tmpFC.close();
				// res starts at 1 so the loop runs, and an empty folder returns 1. Example:
				// children a, b and c where b returns 0; the loop stops before c and the folder
				// result is 0. A skip (2) lets the loop go on.
				res = 1;
				for (int j = 0; j < names.length && (res == 1 || res == 2) && !FileUtil.cancelled; j++) {
					res = copyPathInternal(AppConfig.concat(from, names[j]), AppConfig.concat(to, names[j]), move);
					if (move && res == 1) {
						// With move, each child is deleted only after it copied successfully;
						// skipped or failed children stay in place.
						deleteFile(AppConfig.concat(from, names[j]));
					}
				}
			} catch (Exception ex) {}
			if (move) {
				// Deleting the source folder is attempted even when children were skipped or
				// failed, and the result of deleteFile is ignored.
				deleteFile(from);
			}
			return res;
		}
	} catch (Exception e) {
		closeQuietly(fcTo);
		closeQuietly(fcFrom);
		return 0;
	}
	// Copying a single file
	try {
		// fcFrom is still open from the first block and is used here for the source size and
		// stream.
		fcTo = (FileConnection)Connector.open(AppConfig.concat("file:///", to));
		if (fcTo.exists() && FileUtil.isFile(to)) {
			res = FileUtil.askOverwrite(from, fcFrom.fileSize(), to, fcTo.fileSize());
			if (res != 1) {
				closeQuietly(fcTo);
				closeQuietly(fcFrom);
				return res;
			}
			res = 0;
			// An accepted overwrite truncates the existing target instead of recreating it; res
			// goes back to 0 so a later exception reports failure.
			fcTo.truncate(0);
		} else {
			// Any exception from opening, creating or streaming ends up in the catch and yields 0.
			fcTo.create();
		}
		is = fcFrom.openInputStream();
		os = fcTo.openOutputStream();
		FileUtil.copyStream(is, os, (int)fcFrom.fileSize());
		// The streams are closed inside the try so that a failing close counts as a failure; the
		// finally block closes them again to cover the exception path.
		os.close();
		is.close();
		res = 1;
	} catch (Exception e) {
		res = 0;
	} finally {
		AppConfig.close(os);
		AppConfig.close(is);
		closeQuietly(fcTo);
		closeQuietly(fcFrom);
		// The source is deleted only after every connection is closed and only when the copy
		// succeeded.
		if (move && res == 1) {
			deleteFile(from);
		}
	}

    return res;
  }

  public final boolean deleteFile(String path) {
    FileConnection conn = null;
    try {
      // If open throws, conn stays null and the finally block passes null to closeQuietly.
      conn = (FileConnection)Connector.open(AppConfig.concat("file:///", path));
      conn.delete();
    } catch (Exception e) {
      return false;
    } finally {
      closeQuietly(conn);
    }
    return true;
  }

  /**
   * Catching Exception also absorbs the NullPointerException when conn is null, which happens
   * whenever a caller's open failed before assignment.
   */
  private static void closeQuietly(Connection conn) {
    try {
      conn.close();
    } catch (Exception e) {
      // just ignore exceptions
    }
  }

  public final boolean openTarget(String url) throws IOException {
    url = AppConfig.convertPaths ?
        FileUtil.encodePath(url) : url;
    // Opens in read-write mode after the same path encoding as open, and stores the result in conn
    // for all the target methods.
    conn = ((FileConnection)Connector.open(url, Connector.READ_WRITE));
    if (conn != null) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean targetExists() {
    return conn.exists();
  }

  public final void deleteTarget() throws IOException {
    conn.delete();
  }

  public final void createTarget() throws IOException {
    conn.create();
  }

  public final long targetSize() throws IOException {
    return conn.fileSize();
  }

  public final long targetAvailableSize() {
    return conn.availableSize();
  }

  public final OutputStream openTargetOutputStream(long offset) throws IOException {
    // Writing starts at the given byte offset in the target file.
    return conn.openOutputStream(offset);
  }

  public final void closeTarget() throws IOException {
    conn.close();
  }

  public final void mkdirTarget() throws IOException {
    conn.mkdir();
  }

  public final String[] listTarget() throws IOException {
    // Uses list(conn), so the showHidden setting decides whether hidden entries appear.
    return FileUtil.toArray(list(conn), "");
  }

  public final InputStream openTargetInputStream() throws IOException {
    return conn.openInputStream();
  }
}
